/*
 * Fixed error codes and texts of the multi-webview plugin; each constant pairs a numeric code with
 * a message read through the getters.
 */
package com.solvador.command.multiwebview;

/**
 * Errors the multi-webview plugin answers the page with.
 */
public enum MMultiError {
	INVALID_PARAMETER(1, "Invalid parameter"),
	NOT_FOUND_WEBVIEW(2, "Webview not found");

	private final int code;
	private final String message;

	MMultiError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final int getCode() {
		return code;
	}

	public final String getMessage() {
		return message;
	}
}
