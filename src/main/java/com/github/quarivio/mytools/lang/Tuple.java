/*
 * Builds Python-style tuples by generating a Serializable class at runtime through AsmUtils, with
 * one private field per value, and storing each value in an instance of it through reflective
 * setter calls; getters read the values back. Unnamed tuples use fields arg0, arg1 and so on, and
 * share one generated class per sequence of value class names, kept in CACHE. Named tuples get one
 * class per name declared through Named, with field names in FIELD_CACHE and generation tracked in
 * ISCREATE. toString and fromString convert to and from a text form, and equality, hashing and
 * ordering work element by element.
 */
package com.github.quarivio.mytools.lang;

import com.github.quarivio.mytools.exception.CodeRuntimeException;
import com.github.quarivio.mytools.utils.CodeRuntimeClassLoader;
import com.github.quarivio.mytools.utils.CommonUtils;
import com.github.quarivio.mytools.utils.SerializationUtils;
import com.github.quarivio.mytools.utils.asm.AsmUtils;
import com.github.quarivio.mytools.utils.asm.CreateClass;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 一款类似于Python的元组工具，用于在Java中实现类似于Python的元组的特性。采用 ASM
 * 实现字节码生成。
 * </p>
 */
public class Tuple implements Iterable<Object>, Serializable, Comparable<Tuple> {
	/**
	 * 序列化UID 
	 */
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(Tuple.class);

	/**
	 * Shared template returned by every Named call, and each call overwrites its className. Call
	 * build on it before the next Named call, or the build uses the newer name.
	 */
	private static Tuple NAMED_INSTANCE;

	/**
	 * 当前实例化内部类
	 */
	private Class<?> clazz;

	/**
	 * 当前实例化对象
	 */
	private Object instance;

	/**
	 * Named-tuple name, used as the key into FIELD_CACHE and ISCREATE and as the generated class's
	 * simple name; null for unnamed tuples.
	 */
	private String className;

	/**
	 * 内部类缓存，键为类型签名，值为字节码内部类名称
	 */
	private final static ConcurrentMap<String, String> CACHE = new ConcurrentHashMap<String, String>();

	/**
	 * Maps a named-tuple name to its field names in order, so element i of a named tuple is the
	 * field at index i.
	 */
	private final static ConcurrentMap<String, String[]> FIELD_CACHE = new ConcurrentHashMap<String, String[]>();

	/**
	 * False from Named until the first build generates the class for that name, then true; later
	 * builds load the existing class.
	 */
	private final static ConcurrentMap<String, Boolean> ISCREATE = new ConcurrentHashMap<String, Boolean>();

	/**
	 * 生成类存放的包
	 */
	public static final String PACKAGE = "com/github/quarivio/tuple";

	/**
	 * Element count, set while the tuple is filled; stays 0 for a tuple made by the no-argument
	 * constructor, which has no instance.
	 */
	private long length = 0;

	/**
	 * 是否启用具名的元组功能
	 */
	private boolean isNamed = false;

	/**
	 * Makes an empty tuple and, like the value constructor, sets the current thread's context
	 * class loader to the CodeRuntimeClassLoader instance.
	 */
	public Tuple() {
		Thread.currentThread().setContextClassLoader(CodeRuntimeClassLoader.getInstace());
	}

	/**
	 * 按给定的具名设置创建空元组
	 */
	private Tuple(boolean isNamed, String className) {
		// Leaves the context class loader untouched and length at 0; build fills the tuple
		// afterwards.
		this.isNamed = isNamed;
		this.className = className;
	}

	/**
	 * Builds an unnamed tuple from at least one value. A null value throws NullPointerException,
	 * because each value's class becomes its field type.
	 */
	public Tuple(Object arg, Object... objects) {

		Thread.currentThread().setContextClassLoader(CodeRuntimeClassLoader.getInstace());

		this.createTuple(arg, objects);
	}

	/**
	 * Unnamed tuples call the generated getArgN getter. Named tuples turn the index into a field
	 * name through FIELD_CACHE and read by name.
	 */
	public Object get(int i) {
		// Any other index without a generated getter, such as a negative one, ends in the catch
		// below and yields null.
		if (i >= this.length) {
			throw new ArrayIndexOutOfBoundsException(i);
		}
		try {
			if (this.isNamed == false) {
				return clazz.getMethod(String.format("getArg%d", i)).invoke(instance);
			} else {
				String[] fields = FIELD_CACHE.get(className);
				return this.get(fields[i]);
			}
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			LOG.debug(e.getMessage(), e.fillInStackTrace());
		}
		return null;
	}

	/**
	 * Reads a named tuple's field through the getter named get plus
	 * CommonUtils.camelUpperName(field). Unnamed tuples give null, and so does a missing getter,
	 * after a debug log.
	 */
	public Object get(String field) {
		if (this.isNamed == true) {
			try {
				String methodName = CommonUtils.camelUpperName(field);
				return clazz.getMethod(String.format("get%s", methodName)).invoke(instance);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
					| SecurityException e) {
				LOG.debug(e.getMessage(), e.fillInStackTrace());
			}
		}
		return null;
	}

	/**
	 * Casts through Class.cast, so a null element passes as null and a wrong type throws
	 * ClassCastException.
	 */
	public <T> T get(int i, Class<T> clazz) {
		return clazz.cast(this.get(i));
	}

	public <T> T get(String field, Class<T> clazz) {
		return clazz.cast(this.get(field));
	}

	/**
	 * 定义具名元组的名称及字段名称
	 *
	 * @param className
	 * @param strings
	 * @return
	 */
	public static Tuple Named(String className, String... strings) {
		// Field names are stored only the first time a name is seen, so a later call with the same
		// name but other field names keeps the first list. The array is cloned, so the caller's
		// later changes to it are not seen.
		if (NAMED_INSTANCE == null) {
			NAMED_INSTANCE = new Tuple();
			NAMED_INSTANCE.isNamed = true;
		}
		NAMED_INSTANCE.className = className;
		if (FIELD_CACHE.containsKey(className) == false) {
			ISCREATE.put(className, false);
			FIELD_CACHE.put(className, strings.clone());
		}
		return NAMED_INSTANCE;
	}

	/**
	 * 取具名元组名称
	 *
	 * @return
	 */
	public String getTupleName() {
		return this.className;
	}

	/**
	 * 按当前元组的定义建立新的元组对象
	 *
	 * @param arg
	 * @param objects
	 * @return
	 */
	public Tuple build(Object arg, Object... objects) {
		// Uses the private constructor, so the new tuple takes this template's name and kind. For
		// example, Named("Point","x","y").build(1, 2) gives a named tuple whose x is 1 and y is 2.
		Tuple temp = new Tuple(isNamed, className);
		if (temp.isNamed == true) {
			temp.createNamedTuple(temp.className, arg, objects);
		} else {
			temp.createTuple(arg, objects);
		}
		return temp;
	}

	/**
	 * 创建元组
	 *
	 * @param arg
	 * @param objects
	 * @return
	 */
	public static Tuple create(Object arg, Object... objects) {
		return new Tuple(arg, objects);
	}

	/**
	 * 简单的遍历器
	 */
	@Override
	public Iterator<Object> iterator() {
		// Walks get(0) to get(length - 1); next past the end returns null instead of throwing
		// NoSuchElementException.
		return new Iterator<Object>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < length;
			}

			@Override
			public Object next() {
				if (index < length) {
					return get(index++);
				}
				return null;
			}
		};
	}

	/**
	 * The class is generated once per name, with field types taken from the first build's values.
	 * Later builds must pass values of exactly those classes, because the setters are found by the
	 * value's own class; other classes, or more values than names, throw IllegalArgumentException.
	 */
	private void createNamedTuple(String className, Object arg0, Object... args) {
		try {
			// A name never registered by Named fails containsKey and falls to the else branch,
			// where loading fails and ends as IllegalArgumentException.
			if (FIELD_CACHE.containsKey(className) && ISCREATE.get(className) == false) {
				// 字节码类方式
				String name = String.format("%s/%s", PACKAGE, className);
				AsmUtils autils = new AsmUtils(CommonUtils.isDedug);
				CreateClass cc = autils.createClass(name, new String[] { "java/io/Serializable" });

				// 创建序列化ID
				cc.createSerialVersionUID();

				String[] fields = FIELD_CACHE.get(className);
				// 第一个参数创建字段
				cc.createPrivateField(fields[0], arg0.getClass());
				length = 1;

				for (int i = 0; i < args.length; i++) {
					@SuppressWarnings("rawtypes")
					Class clazz = args[i].getClass();
					// More values than field names throws ArrayIndexOutOfBoundsException.
					cc.createPrivateField(fields[i + 1], clazz);
				}
				length += args.length;
				instance = autils.newInstance();
				ISCREATE.put(className, true);
			} else {
				String name = String.format("%s/%s", PACKAGE, className);
				// Later builds load the class by binary name, with slashes turned to dots, through
				// the runtime class loader without initializing it, and take length from the value
				// count.
				instance = Class.forName(name.replace("/", "."), false, CodeRuntimeClassLoader.getInstace())
						.newInstance();
				length = args.length + 1;
			}
			// Values are set only after clazz points at the generated class, since set looks up
			// the setters on it.
			clazz = instance.getClass();
			// 得字段名称缓存
			String[] fields = FIELD_CACHE.get(className);

			// 第一个参数赋值
			this.set(fields[0], arg0);
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				this.set(fields[i + 1], arg);
			}
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException
				| ArrayIndexOutOfBoundsException | IllegalArgumentException | SecurityException
				| InvocationTargetException | NoSuchMethodException e) {
			// Every reflection or index failure is rethrown as IllegalArgumentException with the
			// tuple name as message.
			throw new IllegalArgumentException(className, e);
		}
	}

	private void createTuple(Object arg, Object... objects) {
		// Key is the class names joined by commas. For example, (1, "a") gives
		// "java.lang.Integer,java.lang.String", and all tuples with that type sequence share one
		// generated class.
		List<String> types = new ArrayList<String>();
		// A null value throws NullPointerException here, before any class is generated.
		types.add(arg.getClass().getName());
		for (int i = 0; i < objects.length; i++) {
			types.add(objects[i].getClass().getName());
		}
		String key = StringUtils.join(types, ",");
		this.create(key, arg, objects);
	}

	/**
	 * The first time a type key is seen, generates a class named Tuple plus a dash-free random
	 * UUID and records its internal name in CACHE; later tuples with the same key load that class.
	 * Unlike the named path, failures are only logged at debug level.
	 */
	private void create(String key, Object arg0, Object... args) {
		try {
			if (CACHE.containsKey(key) == false) {
				// 字节码类方式
				String name = String.format("%s/Tuple%s", PACKAGE, UUID.randomUUID().toString().replace("-", ""));

				AsmUtils autils = new AsmUtils(CommonUtils.isDedug);
				CreateClass cc = autils.createClass(name, new String[] { "java/io/Serializable" });

				// 创建序列化ID
				cc.createSerialVersionUID();

				cc.createPrivateField("arg0", arg0.getClass());
				length = 1;

				for (int i = 0; i < args.length; i++) {
					@SuppressWarnings("rawtypes")
					Class clazz = args[i].getClass();
					cc.createPrivateField(String.format("arg%d", i + 1), clazz);
				}
				length += args.length;
				instance = autils.newInstance();
				CACHE.put(key, name);
			} else {
				// CACHE holds slash-separated internal names, so slashes become dots for
				// Class.forName.
				instance = Class.forName(CACHE.get(key).replace("/", "."), false, CodeRuntimeClassLoader.getInstace())
						.newInstance();
				length = args.length + 1;
			}
			clazz = instance.getClass();

			// 第一个参数赋值
			this.set(0, arg0);
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				this.set(i + 1, arg);
			}
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException
				| ArrayIndexOutOfBoundsException | IllegalArgumentException | SecurityException
				| InvocationTargetException | NoSuchMethodException e) {
			LOG.debug(e.getMessage(), e.fillInStackTrace());
		}
	}

	/**
	 * Allows i up to length. The setArgN setter is found by the value's exact runtime class, which
	 * matches the generated field because the type key was built from the same classes.
	 */
	private void set(int i, Object arg) throws ArrayIndexOutOfBoundsException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if (i > length) {
			throw new ArrayIndexOutOfBoundsException(i);
		}
		clazz.getMethod(String.format("setArg%d", i), arg.getClass()).invoke(instance, arg);
	}

	/**
	 * Named counterpart of set(int): the setter name is set plus
	 * CommonUtils.camelUpperName(field), matched by the value's exact runtime class.
	 */
	private void set(String field, Object arg) throws ArrayIndexOutOfBoundsException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		clazz.getMethod(String.format("set%s", CommonUtils.camelUpperName(field)), arg.getClass()).invoke(instance,
				arg);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines length, the generated class and the element list, so two equal tuples with the
		// same generated class hash alike.
		result = prime * result + (int) (length ^ (length >>> 32));
		result = prime * result + ((clazz == null) ? 0 : clazz.hashCode());
		// The generated class keeps Object's hashCode, so the values are hashed instead.
		result = prime * result + toList().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only length and the elements in order with equals, not names or generated
		// classes.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tuple other = (Tuple) obj;
		if (length != other.length)
			return false;
		for (int i = 0; i < length; i++) {
			if (!this.get(i).equals(other.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * return tuple element count;
	 * 
	 * @return
	 */
	public long length() {
		return length;
	}

	public List<String> getType() {
		// Gives simple class names in order; for example, (1, "a") gives [Integer, String].
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < length; i++) {
			Object arg = this.get(i);
			types.add(arg.getClass().getSimpleName());
		}
		return types;
	}

	@Override
	public String toString() {
		List<Object> objlist = new ArrayList<Object>();
		for (int i = 0; i < length; i++) {
			Object value = this.get(i);
			if (value instanceof String || value instanceof Character) {
				// String and Character values are quoted. For example, 1, "ab", 2.5 prints as
				// (1,"ab",2.5), which fromString reads back.
				objlist.add(String.format("\"%s\"", value));
			} else {
				objlist.add(value);
			}
		}
		return String.format("(%s)", StringUtils.join(objlist.toArray(), ","));
	}

	/**
	 * Reads the text one character at a time with a stack. Opening brackets are pushed as markers,
	 * and numbers and quoted strings are pushed as values. Each closing bracket pops back to its
	 * marker and builds a Tuple for ')' or a Vector for ']'. Characters no branch matches, such as
	 * spaces, are skipped. For example, (1,[2,"x"]) gives a tuple of 1 and a list holding 2 and
	 * the Character x.
	 */
	public static Tuple fromString(String value) throws EOFException, CodeRuntimeException {
		Stack<Object> tempStack = new Stack<Object>();
		// An empty input splits into one empty string, so charAt(0) below throws
		// StringIndexOutOfBoundsException.
		String[] values = value.split("");

		for (int i = 0; i < values.length; i++) {
			String val = values[i];

			if (val.equals("(")) {
				tempStack.push("(");
				continue;
			}

			if (val.equals("[")) {
				tempStack.push("[");
				continue;
			}

			// Collects characters up to the next comma or closing bracket and leaves the comma
			// unread, so the comma falls through and is skipped. A dot makes a Double ("2.5" gives
			// 2.5); otherwise the text must parse as an Integer. A minus sign may lead a number.
			if (Character.isDigit(val.charAt(0))
					|| (val.equals("-") && i + 1 < values.length && Character.isDigit(values[i + 1].charAt(0)))) {
				StringBuffer temp = new StringBuffer(val);
				while ((i + 1) < values.length && values[i + 1].equals(",") == false
						&& values[i + 1].equals(")") == false && values[i + 1].equals("]") == false) {
					i++;
					temp.append(values[i]);
				}
				String newVal = temp.toString();
				if (newVal.contains(".")) {
					tempStack.push(Double.parseDouble(newVal.trim()));
				} else {
					// Numbers outside int range without a dot throw NumberFormatException.
					tempStack.push(Integer.parseInt(newVal.trim()));
				}
				continue;
			}

			if (val.equals("\"")) {
				StringBuffer temp = new StringBuffer();
				while ((i + 1) < values.length && values[i + 1].equals("\"") == false) {
					i++;
					temp.append(values[i]);
				}
				i++;
				if (values[i].equals(",")) {
					i++;
				}
				// 单个字符按Character处理，其余按String处理
				tempStack.push(temp.toString().length() != 1 ? temp.toString() : temp.toString().charAt(0));
				continue;
			}

			if (values[i].equals("]")) {
				// A ']' with no matching '[' empties the stack and throws EmptyStackException.
				Object oval = tempStack.pop();
				List<Object> l = new Vector<Object>();
				while (true) {
					if (oval instanceof String) {
						if (oval.equals("[")) {
							// Items were popped last-first, so they are reversed back into text
							// order.
							Object[] templ = l.toArray();
							ArrayUtils.reverse(templ);
							l.clear();
							for (Object o : templ) {
								l.add(o);
							}
							tempStack.push(l);
							break;
						} else {
							l.add(oval);
						}
					} else {
						l.add(oval);
					}
					oval = tempStack.pop();
				}
			}

			if (values[i].equals(")")) {
				Object oval = tempStack.pop();
				List<Object> l = new Vector<Object>();
				while (true) {
					if (oval instanceof String) {
						if (oval.equals("(")) {
							Object[] templ = l.toArray();
							ArrayUtils.reverse(templ);
							l.clear();
							for (Object o : templ) {
								l.add(o);
							}
							// An empty pair "()" gives null from fromTuple, which is pushed in
							// place of a tuple.
							tempStack.push(fromTuple(l));
							break;
						} else {
							l.add(oval);
						}
					} else {
						l.add(oval);
					}
					oval = tempStack.pop();
				}
			}
		}

		// Exactly one item must remain, and it must be a Tuple or the cast below throws
		// ClassCastException. For example, "5" leaves an Integer, and text with no values leaves
		// nothing to pop.
		if (tempStack.size() > 1) {
			throw new EOFException("格式错误: " + tempStack.toString());
		}
		return (Tuple) tempStack.pop();
	}

	public static Tuple fromTuple(List<Object> data) {
		// Takes the first item as the first value and the rest as further values. The first item
		// is removed from the given list, so the caller's list shrinks by one. Null or empty input
		// gives null.
		if (data != null && data.size() > 0) {
			Object arg0 = data.get(0);
			data.remove(0);

			if (data.size() > 0) {
				Object[] args = data.toArray();
				return new Tuple(arg0, args);
			} else {
				return new Tuple(arg0);
			}

		}
		return null;
	}

	public List<Object> toList() {
		// Builds a new Vector on each call, so changing the list leaves the tuple's values
		// unchanged.
		List<Object> values = new Vector<Object>();
		for (int j = 0; j < length; j++) {
			values.add(this.get(j));
		}
		return values;
	}

	/**
	 * Tuple bean实例化
	 * 
	 * @param clazz
	 * @return
	 */
	public <T> T toBean(Class<T> clazz) {
		// Element j goes to the j-th declared instance field, so the bean needs at least length of
		// them; static fields such as serialVersionUID are passed over. The platform does not fix
		// the order of getDeclaredFields.
		try {
			List<Field> fields = new ArrayList<Field>();
			for (Field f : clazz.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					fields.add(f);
				}
			}
			T dest = clazz.newInstance();
			for (int j = 0; j < length; j++) {
				Field f = fields.get(j);
				f.setAccessible(true);
				Object value = this.get(j);
				// A String value in a Character field becomes its first character through
				// CharUtils. Any value in a String field is stored through String.valueOf, so 5
				// becomes "5".
				if (f.getType().equals(Character.class) && value instanceof String) {
					f.set(dest, CharUtils.toCharacterObject((String) value));
				} else if (f.getType().equals(String.class)) {
					f.set(dest, String.valueOf(value));
				} else {
					f.set(dest, value);
				}
			}
			return dest;
		} catch (InstantiationException | IllegalAccessException e) {
			LOG.debug(e.getMessage(), e.fillInStackTrace());
		}
		return null;
	}

	/**
	 * 克隆一个Tuple实例化对象
	 *
	 * @return
	 */
	@Override
	public Tuple clone() {
		try {
			// Copies through SerializationUtils.clone, which relies on the generated class
			// implementing Serializable as declared above; failures are logged and give null.
			return SerializationUtils.clone(this);
		} catch (ClassNotFoundException | IOException e) {
			LOG.debug(e.getMessage(), e.fillInStackTrace());
		}
		return null;
	}

	/**
	 * get internal class instance
	 *
	 * @return
	 */
	public Object getObject() {
		try {
			// Returns the instance held by the Tuple that SerializationUtils.clone yields, not
			// this tuple's own field; failures give null.
			Tuple t = SerializationUtils.clone(this);
			return t.instance;
		} catch (ClassNotFoundException | IOException e) {
			LOG.debug(e.getMessage(), e.fillInStackTrace());
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int compareTo(Tuple o) {
		// Equal tuples return 0 before any element is cast, so equal elements that are not
		// Comparable still compare.
		if (this.equals(o)) {
			return 0;
		}
		// Element by element, as Python orders tuples; a shorter tuple that agrees comes first.
		// Elements that are not Comparable to each other throw ClassCastException.
		for (int i = 0; i < length && i < o.length; i++) {
			int c = ((Comparable<Object>) this.get(i)).compareTo(o.get(i));
			if (c != 0) {
				return c;
			}
		}
		// For example, (1,2) against (1,2,0) returns a negative value.
		return Long.compare(length, o.length);
	}

}
