/*
 * Writes method bodies into the class being built, one method at a time, through the ga adapter. A
 * FuncBegin call opens a method and clears the named-local map. The local, field, invoke, push,
 * label and appendCode calls then add instructions in the order they are called, and FuncEnd adds
 * the return and closes the method. Fields are tracked by name in fieldVeriable, which is shared
 * with CreateClass, and locals in localStoreVeriable. The caller must keep the operand stack
 * consistent, e.g. leave a value for setLocalStore(key, clazz) and a return value before FuncEnd.
 */
package com.github.quarivio.mytools.utils.asm;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.util.TraceClassVisitor;

import java.util.HashMap;
import java.util.Map;

public class CreateFunction {
	
	/**
	 * Null until the first FuncBegin, and replaced by each later one.
	 */
	private GeneratorAdapter ga;
	/**
	 * Slot 0 is this, then the parameters. FuncBegin raises this counter past them but never lowers
	 * it, and because of the pre-increment the first setLocalStore uses at least slot 2.
	 */
	private Integer localStoreNumber = 1;
	private Map<String, Integer> localStoreVeriable = null;
	
	protected TraceClassVisitor tcvisitor = null;
	protected Map<String, Class<?>> fieldVeriable = null;
	
	protected String className;
	
	public CreateFunction FuncBegin(String method, int defaultScope, boolean defaultPackage) {
		localStoreVeriable = new HashMap<String, Integer>();
		Method method2 = Method.getMethod(method, defaultPackage);
		// The upper bits of getArgumentsAndReturnSizes hold the argument slot count including a
		// this slot, even for static methods. For "void f(int, long)" that is 1+1+2=4, so the
		// counter becomes at least 3 and the first new local lands in slot 4.
		localStoreNumber = Math.max(localStoreNumber, (Type.getArgumentsAndReturnSizes(method2.getDescriptor()) >> 2) - 1);
		ga = new GeneratorAdapter(defaultScope, method2, null, null, tcvisitor);
		return this;
	}
	
	public CreateFunction FuncBegin(String method, int defaultScope) {
		localStoreVeriable = new HashMap<String, Integer>();
		ga = new GeneratorAdapter(defaultScope, Method.getMethod(method), null, null, tcvisitor);
		// Without defaultPackage, Method.getMethod needs fully qualified class names in the
		// signature.
		localStoreNumber = Math.max(localStoreNumber, (Type.getArgumentsAndReturnSizes(Method.getMethod(method).getDescriptor()) >> 2) - 1);
		return this;
	}
	
	public CreateFunction FuncPublicBegin(String method, boolean defaultPackage) {
		return FuncBegin(method, Opcodes.ACC_PUBLIC, defaultPackage);
	}
	
	public CreateFunction FuncPublicBegin(String method) {
		return FuncBegin(method, Opcodes.ACC_PUBLIC);
	}
	
	public CreateFunction FuncStaticBegin(String method) {
		return FuncBegin(method, Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC);
	}
	
	public CreateFunction FuncPrivateBegin(String method) {
		return FuncBegin(method, Opcodes.ACC_PRIVATE);
	}
	
	public CreateFunction FuncProtectedBegin(String method) {
		return FuncBegin(method, Opcodes.ACC_PROTECTED);
	}
	
	/**
	 * An unknown key gives a null index, and unboxing it throws NullPointerException.
	 */
	public CreateFunction getLocalStore(String key, Class<?> clazz) {
		Integer index = localStoreVeriable.get(key);
		ga.loadLocal(index,  Type.getType(clazz));
		return this;
	}
	
	public <T> CreateFunction setLocalStore(String key, Class<T> clazz, T val) {
		// The counter advances even when key already exists. An existing key keeps its first slot,
		// and a new long or double takes two.
		Integer index = ++localStoreNumber;
		if(localStoreVeriable.containsKey(key)) {
			index = localStoreVeriable.get(key);
		}else {
			localStoreVeriable.put(key, index);
			// For example, with the counter at 3 a new int key takes slot 4 and leaves the counter
			// at 4. A new long key then takes slot 5 and moves the counter to 6.
			localStoreNumber += Type.getType(clazz).getSize() - 1;
		}
		// The value is pushed first, then stored into the chosen slot.
		storeValue(clazz, val);
		ga.storeLocal(index, Type.getType(clazz));
		
		return this;
	}
	
	public <T> CreateFunction setLocalStore(String key, Class<T> clazz) {
		// This overload stores whatever value the caller has already left on top of the stack.
		Integer index = ++localStoreNumber;
		if(localStoreVeriable.containsKey(key)) {
			index = localStoreVeriable.get(key);
		}else {
			localStoreVeriable.put(key, index);
			localStoreNumber += Type.getType(clazz).getSize() - 1;
		}
		ga.storeLocal(index, Type.getType(clazz));
		
		return this;
	}
	
	
	public CreateFunction invoke(String method) {
		// this is pushed just before the invokevirtual, so the call fits methods of the generated
		// class that take no parameters.
		ga.loadThis();
		ga.invokeVirtual(Type.getObjectType(className), Method.getMethod(method));
		return this;
	}
	
	/**
	 * Copies parameter index (0-based, not counting this) into field thisName. If the name is
	 * unknown, or recorded with a different class, a protected field is declared first and
	 * recorded.
	 */
	public <T> CreateFunction argsToThis(int index, String thisName, Class<T> clazz) {
		ga.loadThis();
		ga.loadArg(index);
		if(fieldVeriable.containsKey(thisName) && fieldVeriable.get(thisName).equals(clazz)) {
			ga.putField(Type.getObjectType(className), thisName, Type.getType(clazz));
		}else {
			tcvisitor.visitField(Opcodes.ACC_PROTECTED, 
					thisName, Type.getType(clazz).getDescriptor(), null, null).visitEnd();
			fieldVeriable.put(thisName, clazz);
			
			ga.putField(Type.getObjectType(className), thisName, Type.getType(clazz));
		}
		
		return this;
	}
	
	public <T> CreateFunction setThis(String name, Class<T> clazz, T val) {
		ga.loadThis();
		// this must be below the value on the stack for putfield, hence loadThis first.
		storeValue(clazz, val);
		if(fieldVeriable.containsKey(name) && fieldVeriable.get(name).equals(clazz)) {
			ga.putField(Type.getObjectType(className), name, Type.getType(clazz));
		}else {
			tcvisitor.visitField(Opcodes.ACC_PROTECTED, 
					name, Type.getType(clazz).getDescriptor(), null, null).visitEnd();
			fieldVeriable.put(name, clazz);
			
			ga.putField(Type.getObjectType(className), name, Type.getType(clazz));
		}
		return this;
	}
	
	/**
	 * The field must be recorded in fieldVeriable. For an unknown name, clazz is null and
	 * Type.getType throws.
	 */
	public CreateFunction getThis(String name) {
		ga.loadThis(); 
		Class<?> clazz = fieldVeriable.get(name);
		ga.getField(Type.getObjectType(className), name, Type.getType(clazz));
		return this;
	}
	
	/**
	 * Integer, Long, Character, Double, Float and Boolean are boxed with valueOf, and their primitive
	 * classes are pushed unboxed. String is pushed as it is. Any other class pushes nothing.
	 */
	public <T> void storeValue(Class<T> clazz, T val) {
		// A null val for any handled class fails on unboxing when it is pushed.
		if(clazz.equals(Integer.TYPE) || clazz.equals(Integer.class)) { 
			ga.push((Integer)val);
			if(!clazz.isPrimitive())
				ga.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
		}else if(clazz.equals(Long.TYPE) || clazz.equals(Long.class)) {
			ga.push((Long)val);
			if(!clazz.isPrimitive())
				ga.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
		}else if(clazz.equals(Character.TYPE) || clazz.equals(Character.class)) {
			ga.push((Character)val);
			if(!clazz.isPrimitive())
				ga.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;", false);
		}else if(clazz.equals(Double.TYPE) || clazz.equals(Double.class)) {
			ga.push((Double)val);
			if(!clazz.isPrimitive())
				ga.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
		}else if(clazz.equals(Float.TYPE) || clazz.equals(Float.class)) {
			ga.push((Float)val);
			if(!clazz.isPrimitive())
				ga.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false);
		}else if(clazz.equals(Boolean.TYPE) || clazz.equals(Boolean.class)) {
			ga.push((Boolean)val);
			if(!clazz.isPrimitive())
				ga.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false);
		}else if(clazz.equals(String.class)) {
			ga.push((String)val);
		}
	}
	
	/**
	 * Only Integer, Long, Character and Double values are pushed; anything else, null included,
	 * adds no instruction.
	 */
	public void push(Object val) {
		if(val instanceof Integer) 
			ga.push((Integer)val);
		else if(val instanceof Long) 
			ga.push((Long)val);
		else if(val instanceof Character) 
			ga.push((Character)val);
		else if(val instanceof Double) 
			ga.push((Double)val);
	}
	
	
	/**
	 * Labels are created here, placed with setLabel and targeted with setGoto or custom code.
	 */
	public Label newLabel() {
		return ga.newLabel();
	}
	
	public void setLabel(Label label) {
		ga.visitLabel(label);
	}
	
	public void setGoto(Label label) {
		ga.goTo(label);
	}
	
	/**
	 * Lets the caller add any instruction sequence to the open method through its adapter.
	 */
	public CreateFunction appendCode(ICode code) {
		code.code(ga);
		return this;
	}
	
	public void FuncEnd() {
		// returnValue emits the return opcode for the method's declared return type, so a non-void
		// method needs its value on the stack.
		ga.returnValue();
		ga.endMethod();
	}

	public Integer getLocalStoreNumber() {
		return localStoreNumber;
	}

	/**
	 * Lets a caller reset the slot counter, which FuncBegin only ever raises.
	 */
	public void setLocalStoreNumber(Integer localStoreNumber) {
		this.localStoreNumber = localStoreNumber;
	}
	
	
}
