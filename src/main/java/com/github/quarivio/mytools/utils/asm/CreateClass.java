/*
 * Starts a generated class on the given visitor and adds fields to it, with optional getter and
 * setter methods. The constructor writes the class header (Java 6 format, public, superclass
 * Object, the given interfaces) and a public no-argument constructor that calls Object's. It then
 * records the class name that field instructions refer to. Each created field is recorded with its
 * class in fieldVeriable, so the inherited CreateFunction methods can later read or write it by
 * name.
 */
package com.github.quarivio.mytools.utils.asm;

import com.github.quarivio.mytools.utils.CommonUtils;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.util.TraceClassVisitor;

import java.util.HashMap;

public class CreateClass extends CreateFunction {
	
	
	GeneratorAdapter ga = null;

	/**
	 * @param tcvisitor
	 * @param name 类名
	 */
	public CreateClass(TraceClassVisitor tcvisitor, String name) {
		this(tcvisitor, name, null);
	}
	
	/**
	 * 
	 * @param tcvisitor
	 * @param name 类名
	 * @param interfaces 接口名
	 */
	public CreateClass(TraceClassVisitor tcvisitor, String name, String[] interfaces) {
		this.tcvisitor = tcvisitor;
		createConstructor(name, interfaces);
		className = name;
	}

	private void createConstructor(String name, String[] interfaces) {
		createConstructor(name, "java/lang/Object", interfaces);
	}

	private void createConstructor(String name,String superName, String[] interfaces) {
		// Each new class starts with an empty field record.
		fieldVeriable = new HashMap<String, Class<?>>();
		
		
		// Interface names are in internal slash form; null means none.
		tcvisitor.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, name, null, superName,
				interfaces);
		Method m = Method.getMethod("void <init>()");

		// The constructor body loads this, calls Object.<init> and returns.
		GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC, m, null, null, tcvisitor);
		ga.loadThis();
		ga.invokeConstructor(Type.getType(Object.class), m);
		ga.returnValue();
		ga.endMethod();
	}
	

	public void createSerialVersionUID() {
		// Adds serialVersionUID as a private static final long with the constant value 1L, and no
		// accessors.
		tcvisitor.visitField(Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_PRIVATE,
				"serialVersionUID", Type.getType(long.class).getDescriptor(), null, 1L).visitEnd();
	}
	
	
	public void createPrivateField(String name, Class<?> clazz) {
		createField(Opcodes.ACC_PRIVATE, name ,clazz , null ,true);
	}

	public void createPrivateFinalField(String name, Class<?> clazz, Object value) {
		createField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, name ,clazz ,value ,true);
	}

	public void createField(int access, String name, Class<?> clazz, Object value, boolean isGetSet) {
		tcvisitor.visitField(access,
				name , Type.getType(clazz).getDescriptor(), null, value).visitEnd();
		fieldVeriable.put(name, clazz);

		if (isGetSet) {
			// Accessors are named "get" or "set" followed by CommonUtils.camelUpperName(name).
			String fName = CommonUtils.camelUpperName(name);
			// getTypeName gives source-style names such as "int" or "java.lang.String[]", which
			// Method.getMethod parses. With true, unqualified names resolve in java.lang.
			String ftype = clazz.getTypeName();

			GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC,
					Method.getMethod(ftype + " get" + fName + "()", true), null, null, tcvisitor);
			ga.loadThis();
			ga.getField(Type.getObjectType(className), name, Type.getType(clazz));
			
			// For array fields the getter returns a clone, so callers cannot change the stored
			// array through it. The checkcast is needed because clone returns Object.
			if(ftype.endsWith("[]")) {
				ga.invokeVirtual(Type.getType(clazz), Method.getMethod("Object clone()"));
				ga.checkCast(Type.getType(clazz));
			}
			
			ga.returnValue();
			ga.endMethod();


			// The setter copies argument 0 into the field and returns void.
			ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC,
					Method.getMethod("void set" + fName + "(" + ftype + ")", true), null, null, tcvisitor);
			ga.loadThis();
			ga.loadArg(0);
			ga.putField(Type.getObjectType(className), name, Type.getType(clazz));
			ga.returnValue();
			ga.endMethod();
		}
	}

	/**
	 * A public field gets no accessors.
	 */
	public void createPublieField(String name, Class<?> clazz) {
		createField(Opcodes.ACC_PUBLIC, name ,clazz ,null ,false);
	}

	public void createProtectedField(String name, Class<?> clazz, boolean isGetSet) {
		createField(Opcodes.ACC_PROTECTED, name ,clazz ,null, isGetSet);
	}

}
