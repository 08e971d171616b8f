/*
 * Builds classes at run time with AsmUtils and checks them by reflection. createClass starts a
 * class and createPrivateField adds a field with get/set accessors. FuncPublicBegin opens a method
 * from a Java-like signature and FuncEnd closes it, after which newInstance creates an object.
 * Method bodies mix helper calls with raw GeneratorAdapter code in ICode callbacks, so the value
 * the method returns must be the one left on the stack.
 */
package com.github.quarivio.mytools.utils.asm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

public class AsmUtilsTest {

	@Test
	public void buildsClassWithAccessorsAndMethod() throws Exception {
		AsmUtils asm = new AsmUtils();
		CreateClass cc = asm.createClass("com/github/quarivio/test/Person");
		cc.createPrivateField("name", String.class);
		cc.createPrivateField("age", Integer.class);

		// String stage(): "minor" below the local limit of 18, else the name
		CreateFunction f = cc.FuncPublicBegin("String stage()");
		// Stores 18 in a new local named limit, kept boxed as an Integer.
		f.setLocalStore("limit", Integer.class, 18);
		final Label adult = f.newLabel();
		Label end = f.newLabel();
		// getThis and getLocalStore push Integer objects, while ifICmp needs two ints, so each
		// value is unboxed before the compare.
		ICode unboxInt = new ICode() {
			@Override
			public void code(GeneratorAdapter ga) {
				ga.unbox(Type.INT_TYPE);
			}
		};
		f.getThis("age");
		f.appendCode(unboxInt);
		f.getLocalStore("limit", Integer.class);
		f.appendCode(unboxInt).appendCode(new ICode() {
			@Override
			public void code(GeneratorAdapter ga) {
				// Jumps to adult when age >= 18; otherwise it falls through and pushes "minor".
				ga.ifICmp(GeneratorAdapter.GE, adult);
			}
		});
		f.storeValue(String.class, "minor");
		// Skips the load of name, so only one String is on the stack when end is reached.
		f.setGoto(end);
		f.setLabel(adult);
		f.getThis("name");
		f.setLabel(end);
		f.FuncEnd();

		Object person = asm.newInstance();
		Class<?> clazz = person.getClass();
		clazz.getMethod("setName", String.class).invoke(person, "Ann");
		clazz.getMethod("setAge", Integer.class).invoke(person, 30);
		assertEquals("Ann", clazz.getMethod("getName").invoke(person));
		assertEquals(30, clazz.getMethod("getAge").invoke(person));
		// Age 30 takes the adult branch and returns the name; age 12 then gives "minor".
		assertEquals("Ann", clazz.getMethod("stage").invoke(person));
		clazz.getMethod("setAge", Integer.class).invoke(person, 12);
		assertEquals("minor", clazz.getMethod("stage").invoke(person));
	}

	@Test
	public void localsTakeTheirOwnSlotsAndTypes() throws Exception {
		AsmUtils asm = new AsmUtils();
		CreateClass cc = asm.createClass("com/github/quarivio/test/Slots");
		// after two parameters: a two-slot long, then a primitive int and a boxed Long
		CreateFunction f = cc.FuncPublicBegin("long keep(String,String)");
		// Slots 0 to 2 hold this and the two String parameters, so big takes slots 3 and 4 as a
		// long, and one must start at slot 5.
		f.setLocalStore("big", long.class, 7000000000L);
		f.setLocalStore("one", int.class, 1);
		f.setLocalStore("boxed", Long.class, 5L);
		f.getLocalStore("big", long.class);
		f.FuncEnd();

		Object slots = asm.newInstance();
		// 7000000000 is beyond the int range, so it comes back whole only if it was stored and
		// loaded as a long.
		assertEquals(7000000000L, slots.getClass().getMethod("keep", String.class, String.class).invoke(slots, "a", "b"));
	}
}
