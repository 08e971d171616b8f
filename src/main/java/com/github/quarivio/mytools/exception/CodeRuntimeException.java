/*
 * Checked exception for code-runtime errors. Each constructor passes its arguments straight to
 * Exception, so message, cause, suppression and writable stack trace behave as the standard
 * library defines them.
 */
package com.github.quarivio.mytools.exception;

public class CodeRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodeRuntimeException() {
		super();
	}

	public CodeRuntimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public CodeRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public CodeRuntimeException(String message) {
		super(message);
	}

	public CodeRuntimeException(Throwable cause) {
		super(cause);
	}

}
