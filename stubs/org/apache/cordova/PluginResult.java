/*
 * Stand-in for Apache Cordova's PluginResult, written from this project's callers: the status and
 * message of one plugin answer, as handed to CallbackContext.sendPluginResult.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
    public enum Status {
        NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
    }

    private final int status;
    private final String encodedMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        // Cordova's one-argument constructor gives every status, OK and NO_RESULT included, its
        // fixed status text as a string message, while here OK and NO_RESULT carry none and the
        // others carry their quoted enum name.
        this(status, status == Status.NO_RESULT || status == Status.OK ? null : JSONObject.quote(status.name()), true);
    }

    public PluginResult(Status status, String message) {
        this(status, JSONObject.quote(message == null ? "" : message), true);
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, String.valueOf(message), true);
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, String.valueOf(message), true);
    }

    public PluginResult(Status status, int i) {
        this(status, String.valueOf(i), true);
    }

    private PluginResult(Status status, String encodedMessage, boolean encoded) {
        this.status = status.ordinal();
        this.encodedMessage = encodedMessage;
    }

    public void setKeepCallback(boolean b) {
        this.keepCallback = b;
    }

    public int getStatus() {
        return status;
    }

    /** The message as a JavaScript literal ("null" when there is none). */
    public String getMessage() {
        return encodedMessage == null ? "null" : encodedMessage;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public String getJSONString() {
        return "{\"status\":" + status + ",\"message\":" + getMessage() + ",\"keepCallback\":" + keepCallback + "}";
    }

    public String toSuccessCallbackString(String callbackId) {
        return "cordova.callbackSuccess(" + JSONObject.quote(callbackId) + "," + getJSONString() + ");";
    }

    public String toErrorCallbackString(String callbackId) {
        return "cordova.callbackError(" + JSONObject.quote(callbackId) + "," + getJSONString() + ");";
    }
}
