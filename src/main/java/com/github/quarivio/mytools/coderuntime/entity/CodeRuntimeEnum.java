/*
 * String constants for the code runtime; all are public static final, so no instance is needed.
 */
package com.github.quarivio.mytools.coderuntime.entity;

/**
 * 系統常量
 */
public final class CodeRuntimeEnum {
	/**
	 * 运算结果固定的ID
	 */
	public final static String CR_CALC_RESULT = "cr_calc_result_cr";
	public final static String CR_VAR = "var";
	public final static String CR_FUNCTION_ARGS = "cr_function_args";
}
