package com.github.quarivio.mytools.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用工具
 */
public final class CommonUtils {

	/**
	 * Whether the classes that tuples generate are traced to System.err. Off by default.
	 */
	public static boolean isDedug = false;

	/**
	 * Upper-cases the first letter, so "arg0" gives "Arg0": the suffix of the generated get/set
	 * accessors.
	 */
	public static String camelUpperName(String name) {
		return StringUtils.capitalize(name);
	}
}
