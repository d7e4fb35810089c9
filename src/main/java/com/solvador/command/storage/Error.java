/*
 * Storage picker errors as enum constants, each a fixed code and message, built into a new
 * JSONObject on every getError call.
 */
package com.solvador.command.storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The errors of the storage picker plugin, answered as {code, message}.
 */
public enum Error {
    NOT_SUPPORT(1, "Not supported on this Android version"),
    INVALID_PARAM(2, "Invalid parameter"),
    APP_NOT_FOUND(3, "No application handles the request"),
    NULL_URI(4, "No URI was returned"),
    CANCEL(5, "Canceled");

    private final int code;
    private final String message;

    Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public JSONObject getError() {
        // Without a detail, the message is sent alone.
        return getError(null);
    }

    /** The error, with the detail after its message when there is one. */
    public JSONObject getError(String detail) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            // NULL_URI with detail "empty" gives {code: 4, message: "No URI was returned: empty"}.
            error.put("message", detail == null ? message : message + ": " + detail);
        } catch (JSONException e) {
            // not reached: the keys are plain strings
        }
        return error;
    }
}
