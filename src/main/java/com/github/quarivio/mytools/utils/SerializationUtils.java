/*
 * Deep-copies serializable objects by writing them to an in-memory byte array and reading them
 * back. Reading resolves classes through the shared CodeRuntimeClassLoader, so objects whose
 * classes were generated and registered there can be restored too. clone chains serialize then
 * deserialize, and returns null for null input.
 */
package com.github.quarivio.mytools.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

/**
 * 序列化工具，反序列化时通过 CodeRuntimeClassLoader 加载类。
 */
public class SerializationUtils {
	
    public static <T extends Serializable> T clone(T object) throws ClassNotFoundException, IOException {
        if (object == null) {
            return null;
        }
        byte[] objectData = serialize(object);
        // Unchecked cast; the result is a new object graph read back from the bytes.
        return (T) deserialize(objectData);
    }
    
	public static Object deserialize(byte[] objectData) throws ClassNotFoundException, IOException {
		 ByteArrayInputStream bis = new ByteArrayInputStream(objectData);
		 // ClassLoaderObjectInputStream resolves each class in the stream with the given loader.
		 try (ClassLoaderObjectInputStream in = new ClassLoaderObjectInputStream(
				 CodeRuntimeClassLoader.getInstace(), bis)) {
             return in.readObject();
         } catch (ClassNotFoundException ex) {
        	 // The rethrown exception carries neither the message nor the cause of the original.
        	 throw new ClassNotFoundException();
         } catch (IOException ex) {
        	 // The original IOException is kept as the cause.
        	 throw new IOException(ex);
         }
	}
	
	
    private static byte[] serialize(Object object) throws IOException {
        if (object == null) {
            return null;
        }
        // 512 is only the starting capacity; the buffer grows as the object is written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(object);
        } catch (IOException ex) {
        	throw new IOException(ex);
        }
        return baos.toByteArray();
    }

}
