/*
 * Describes the one refusal answer a call gets when its permission is not granted: code 900 with
 * the denied message.
 */
package com.solvador.permission;

import com.solvador.util.MessageResources;

/**
 * The answer to a call whose permission was refused.
 */
public enum PermissionError {
    /**
     * The message is looked up once, when the enum is first used.
     */
    error(900, MessageResources.getInstance().getString("mxp_permission_msg_denied"));

    private final int code;
    private final String message;

    PermissionError(int code, String message) {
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
