/*
 * Builds one class in memory with ASM and creates an instance of it. createClass starts the class
 * on a TraceClassVisitor that feeds a ClassWriter, the caller adds members through the returned
 * CreateClass, and newInstance then ends the class, registers its bytes and loads it. Class names
 * are in slash form, e.g. "pkg/Gen".
 */
package com.github.quarivio.mytools.utils.asm;

import com.github.quarivio.mytools.utils.CodeRuntimeClassLoader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.TraceClassVisitor;

import java.io.PrintWriter;

public class AsmUtils {

	/**
	 * COMPUTE_MAXS makes the writer work out max stack and max locals for every method.
	 */
	private ClassWriter cwriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
	private TraceClassVisitor tcvisitor;
	private String className;
	
	public AsmUtils() {
		this(false);
	}
	
	public AsmUtils(boolean isDebug) {
		PrintWriter pw = null;
		if (isDebug) {
			// In debug mode a text trace of the generated bytecode goes to standard error; with a
			// null writer no trace is printed.
			pw = new PrintWriter(System.err);
		}
		tcvisitor = new TraceClassVisitor(cwriter, pw);
	}
	
	
	public CreateClass createClass(String name) {
		return createClass(name, null);
	}
	
	public CreateClass createClass(String name, String[] interfaces) {
		className = name;
		return new CreateClass(tcvisitor, name, interfaces);
	}
	
	public Object newInstance()
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		tcvisitor.visitEnd();
		byte[] bytes = cwriter.toByteArray();

		CodeRuntimeClassLoader.set(className, bytes);
		// The current thread keeps this context loader after the method returns.
		Thread.currentThread().setContextClassLoader(CodeRuntimeClassLoader.getInstace());

		// newInstance needs the public no-argument constructor that CreateClass always emits.
		return Thread.currentThread().getContextClassLoader()
				.loadClass(className.replace("/", ".")).newInstance();
	}
}
