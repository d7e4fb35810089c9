/*
 * A plain holder whose public fields are set and read directly by the code that uses it.
 */
package com.wellevel.mxp.module.security;

import org.json.JSONArray;

/**
 * The outcome of an MSecurity call: whether it worked, the data or the list of hex strings it
 * produced, and the encrypted key that goes with them.
 */
public class MCryptoData {
	public boolean result;
	public byte[] data;
	public JSONArray datas;
	public String key;
}
