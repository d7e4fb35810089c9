/*
 * Fixed codes 300 to 306, each paired with a short English message; getCode and getMessage hand
 * back the pair for one failure of the connection, command, protocol, file work or request.
 */
package com.solvador.r2client;

/**
 * Errors sent to the R2 tool in error frames and shown as "Error Code : n".
 */
public enum R2ClientErrors {
	R2_CONNECTION_ERROR(300, "R2 connection error"),
	R2_COMMAND_ERROR(301, "Unknown R2 command"),
	R2_PROTOCOL_ERROR(302, "R2 protocol error"),
	R2_FILE_WRITE_ERROR(303, "File write error"),
	R2_FILE_REMOVE_ERROR(304, "File remove error"),
	R2_INTERNAL_ERROR(305, "R2 internal error"),
	R2_CANCEL_ERROR(306, "R2 request canceled");

	private final int code;
	private final String message;

	R2ClientErrors(int code, String message) {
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
