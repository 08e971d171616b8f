/*
 * Checks that tuples copy deeply. clone gives an equal but separate tuple whose nested tuple is
 * also a separate copy. getObject returns a fresh copy of the holder on each call, and a tuple
 * written with Java serialization reads back equal.
 */
package com.github.quarivio.mytools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.github.quarivio.mytools.lang.Tuple;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class SerializationUtilsTest {

	@Test
	public void copiesAreEqualAndSeparate() throws Exception {
		Tuple t = Tuple.create(1, Tuple.create("a", 2));
		Tuple copy = t.clone();
		assertEquals(t, copy);
		assertNotSame(t, copy);
		assertNotSame(t.get(1), copy.get(1));
		assertEquals(t.get(1), copy.get(1));

		// getObject gives a copy of the generated instance that holds the values
		Object instance = t.getObject();
		// The holder exposes a getter for each element, named getArg0 for the first.
		assertEquals(1, instance.getClass().getMethod("getArg0").invoke(instance));
		assertNotSame(instance, t.getObject());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(t);
		}
		Tuple read = (Tuple) SerializationUtils.deserialize(bytes.toByteArray());
		assertEquals(t, read);
		assertNotSame(t, read);
	}
}
