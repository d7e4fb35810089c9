/*
 * Thin subclass of Cordova's PluginResult exposing the status-only, string and JSON object
 * constructors under the engine's package.
 */
package com.solvador.api;

import org.json.JSONObject;

/**
 * The engine's plugin result, sent to the page like Cordova's.
 */
public class PluginResult extends org.apache.cordova.PluginResult {

	public PluginResult(Status status) {
		super(status);
	}

	public PluginResult(Status status, String message) {
		super(status, message);
	}

	public PluginResult(Status status, JSONObject message) {
		super(status, message);
	}
}
