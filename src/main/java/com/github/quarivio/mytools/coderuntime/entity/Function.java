/*
 * Holds a function name with two Tuples, its arguments and a context. The two-argument constructor
 * leaves the arguments null until setArgs is called, and every field can be replaced through its
 * setter.
 */
package com.github.quarivio.mytools.coderuntime.entity;

import com.github.quarivio.mytools.lang.Tuple;

/**
 * 函數封裝
 *
 */
public final class Function {
	private String name;
	private Tuple args;
	private Tuple context;

	public Function(String name, Tuple context) {
		this(name, null, context);
	}

	public Function(String name, Tuple args, Tuple context) {
		this.name = name;
		this.args = args;
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Tuple getArgs() {
		return args;
	}

	public void setArgs(Tuple args) {
		this.args = args;
	}

	public Tuple getContext() {
		return context;
	}

	public void setContext(Tuple context) {
		this.context = context;
	}

}
