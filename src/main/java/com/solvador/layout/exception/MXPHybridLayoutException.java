/*
 * Checked exception that wraps the underlying failure and adds an integer code that tells callers
 * which kind of layout failure occurred.
 */
package com.solvador.layout.exception;

/**
 * A hybrid layout that cannot be built. Code 1: the app has no hybridlayout.xml; any other code: the
 * file is not valid.
 */
public class MXPHybridLayoutException extends Exception {
	private final int errorCode;

	public MXPHybridLayoutException(Throwable cause, int errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
