/*
 * Exercises Tuple as a value type: access by position and by type, equality, ordering and hashing,
 * parsing from text, named tuples, and copying into beans. Tuples with the same element types
 * share one generated class, yet each keeps its own values. Named tuples reuse their class for
 * each name. The nested Op class gives toBean a target that has a static field and Character and
 * Integer fields.
 */
package com.github.quarivio.mytools.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.github.quarivio.mytools.coderuntime.entity.Code;
import com.github.quarivio.mytools.coderuntime.entity.CodeBean;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TupleTest {

	@Test
	public void tuplesHoldMixedValues() {
		// create keeps the argument order, and getType lists the simple class name of each
		// element.
		Tuple t = Tuple.create(4, "pear", 1.5);
		assertEquals("(4,\"pear\",1.5)", t.toString());
		assertEquals("pear", t.get(1));
		assertEquals(Double.valueOf(1.5), t.get(2, Double.class));
		assertEquals(3, t.length());
		assertEquals(Arrays.asList("Integer", "String", "Double"), t.getType());
		assertEquals(Arrays.asList(4, "pear", 1.5), t.toList());
		List<Object> seen = new ArrayList<Object>();
		// Iteration yields the same elements, in the same order, as toList.
		for (Object o : t) {
			seen.add(o);
		}
		assertEquals(t.toList(), seen);
		// The constructor and create give equal tuples with equal hash codes.
		assertEquals(t, new Tuple(4, "pear", 1.5));
		assertEquals(0, t.compareTo(new Tuple(4, "pear", 1.5)));
		assertNotEquals(t, Tuple.create(4, "plum", 1.5));
		assertEquals(t.hashCode(), new Tuple(4, "pear", 1.5).hashCode());
		// ordered element by element, then by length
		assertTrue(t.compareTo(Tuple.create(4, "plum", 1.5)) < 0);
		// Reversing the operands flips the sign, since "pear" sorts before "plum" at index 1.
		assertTrue(Tuple.create(4, "plum", 1.5).compareTo(t) > 0);
		// A tuple that is a prefix of another sorts before it: (4,"pear") < (4,"pear",1.5).
		assertTrue(Tuple.create(4, "pear").compareTo(t) < 0);
		// fromTuple builds a tuple from a List holding the same elements.
		assertEquals(t, Tuple.fromTuple(new ArrayList<Object>(Arrays.asList(4, "pear", 1.5))));
	}

	@Test
	public void tuplesOfSameTypesShareOneClassAndStaySeparate() {
		Tuple a = Tuple.create(1, "a");
		Tuple b = Tuple.create(2, "b");
		// Both (Integer, String) tuples share one holder class, yet get still reads each tuple's
		// own values.
		assertSame(a.getObject().getClass(), b.getObject().getClass());
		assertEquals(1, a.get(0));
		assertEquals("b", b.get(1));
	}

	@Test
	public void parsesNestedTextAndRefusesUnbalancedText() throws Exception {
		// Nested parentheses become a Tuple and brackets become a List, while a one-letter quoted
		// string is parsed as a Character, as index 5 shows.
		Tuple t = Tuple.fromString("(12,\"ab\",3.25,(1,2),[5,6],\"z\")");
		assertEquals(12, t.get(0));
		assertEquals("ab", t.get(1));
		assertEquals(3.25, t.get(2));
		assertEquals(Tuple.create(1, 2), t.get(3));
		assertEquals(Arrays.asList(5, 6), t.get(4));
		assertEquals('z', t.get(5));
		// The toString output parses back to an equal tuple.
		assertEquals(t, Tuple.fromString(t.toString()));
		// A leading minus sign is kept as part of the number.
		assertEquals(Tuple.create(-3, 2), Tuple.fromString("(-3,2)"));
		try {
			// An unclosed parenthesis makes the parser run out of input and throw EOFException.
			Tuple.fromString("((1,2)");
			throw new AssertionError("unbalanced text was parsed");
		} catch (EOFException e) {
			// expected
		}
	}

	@Test
	public void namedTuplesReadByFieldName() {
		// Named declares the tuple name and its field names, and build fills those fields in
		// order.
		Tuple p = Tuple.Named("Pt", "x", "y").build(3, 4);
		assertEquals(3, p.get("x"));
		assertEquals(4, p.get(1));
		assertEquals("Pt", p.getTupleName());
		// An unknown field name gives null instead of throwing.
		assertNull(p.get("z"));
		// the second build reuses the class and keeps its own values
		Tuple q = Tuple.Named("Pt", "x", "y").build(5, 6);
		assertSame(p.getObject().getClass(), q.getObject().getClass());
		assertEquals(3, p.get("x"));
		assertEquals(5, q.get("x"));
		// values of other classes, or more values than names, are refused
		for (Object[] values : new Object[][] { { 1.5, 6 }, { 5, 6, 7 } }) {
			try {
				// The first value goes in as the first parameter and the rest as varargs. 1.5 is
				// of another class than the Integer x of the earlier builds, and (5, 6, 7) has
				// three values for two names.
				Tuple.Named("Pt", "x", "y").build(values[0], Arrays.copyOfRange(values, 1, values.length));
				throw new AssertionError("built " + Arrays.toString(values));
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void namedTupleClassMapsNamesToPositions() {
		// This constructor takes its field names as one comma-separated string.
		NamedTuple c = (NamedTuple) new NamedTuple("Coord", "lat,lon").build(51, 7);
		assertEquals(7, c.get("lon"));
		// The typed get returns the looked-up value as the given class.
		assertEquals(Integer.valueOf(51), c.get("lat", Integer.class));
		assertEquals("Coord", c.getName());
		assertNull(c.get("alt"));
	}

	@Test
	public void toBeanFillsFieldsInOrder() throws Exception {
		// "+" is parsed as a Character and reaches the String field op as its text
		Tuple t = Tuple.fromString("(\"+\",2,(\"args\",0))");
		// toBean assigns the elements to the bean's fields in declaration order.
		CodeBean bean = t.toBean(CodeBean.class);
		assertEquals("+", bean.getOp());
		assertEquals(2, bean.getArg1());
		assertEquals(Tuple.create("args", 0), bean.getArg2());
		Code code = t.toBean(Code.class);
		assertEquals("+", code.getOp());
		// Code keeps the nested tuple as its arg2, equal to element 2.
		assertEquals(t.get(2), code.getArg2());

		// static fields are passed over, and a String reaches a Character field as its letter
		Op op = Tuple.create("+", 2).toBean(Op.class);
		assertEquals(Character.valueOf('+'), op.sign);
		assertEquals(Integer.valueOf(2), op.count);
	}

	/**
	 * A target bean with private fields and no accessors, so toBean has to set the fields
	 * directly.
	 */
	public static class Op {
		private static final long serialVersionUID = 1L;
		private Character sign;
		private Integer count;
	}
}
