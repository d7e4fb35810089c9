/*
 * Carries one engine message: a numeric code plus optional JSON parameters, a raw byte payload and
 * a list of values. Fields default to 0 and null. The setters replace the held references
 * directly, and the fields are package-private, so other classes in this package can also read or
 * change them without the accessors.
 */
package com.wellevel.mxp.module.comm.engine.util;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Engine Message
 * 
 */
public final class Message {

	int code = 0;
	JSONObject json = null;
	byte[] payload = null;
	ArrayList<Object> values = null;

	private Message(int code, JSONObject params, byte[] payload, ArrayList<Object> values) {
		this.code = code;
		this.json = params;
		this.payload = payload;
		this.values = values;
	}

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final JSONObject getJson() {
		return json;
	}

	public final void setJson(JSONObject json) {
		this.json = json;
	}

	public final byte[] getPayload() {
		return payload;
	}

	public final void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public final ArrayList<Object> getValues() {
		return values;
	}

	public final void setValues(ArrayList<Object> values) {
		this.values = values;
	}
}
