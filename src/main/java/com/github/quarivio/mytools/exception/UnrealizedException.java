/*
 * Checked subtype of CodeRuntimeException, so catching the parent also catches it. Constructors
 * forward to the parent, and the no-argument one leaves message and cause null.
 */
package com.github.quarivio.mytools.exception;

public class UnrealizedException extends CodeRuntimeException {

	private static final long serialVersionUID = 1L;

	public UnrealizedException() {
	}

	public UnrealizedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public UnrealizedException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnrealizedException(String message) {
		super(message);
	}

	public UnrealizedException(Throwable cause) {
		super(cause);
	}

}
