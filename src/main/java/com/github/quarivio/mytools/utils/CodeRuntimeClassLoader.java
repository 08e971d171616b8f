/*
 * Keeps generated class bytes in a static map keyed by slash-separated name and defines them on
 * request through one shared loader. Bytes must be registered with set before the class is first
 * looked up.
 */
package com.github.quarivio.mytools.utils;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 代码运行时类加载器
 */
public final class CodeRuntimeClassLoader extends ClassLoader {

	private static final CodeRuntimeClassLoader INSTANCE = new CodeRuntimeClassLoader();
	private static final ConcurrentMap<String, byte[]> CLASSES = new ConcurrentSkipListMap<>();

	private CodeRuntimeClassLoader() {
	}

	public static CodeRuntimeClassLoader getInstace() {
		return INSTANCE;
	}

	public static void set(String name, byte[] classBytes) {
		CLASSES.put(name, classBytes);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// Dotted names are turned into the slash form used as keys, e.g. "pkg.Gen" becomes
		// "pkg/Gen".
		String className = name.replace(".", "/");
		if (CLASSES.containsKey(className)) {
			byte[] bytes = CLASSES.get(className);
			return defineClass(name, bytes, 0, bytes.length);
		}

		// ClassLoader's own findClass throws ClassNotFoundException, so unregistered names fail
		// here.
		return super.findClass(name);
	}
}
