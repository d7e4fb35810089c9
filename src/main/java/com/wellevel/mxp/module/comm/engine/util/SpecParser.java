/*
 * Turns a JSON command specification into a map from command name to attribute byte ranges, then
 * uses that map to pull named fields out of raw message bytes. The map is the only shared state,
 * so parse must run before fillFromBytes can find anything. Input looks like
 * {"spec":[{"command":..., "attributes":[{"key","length","index"}]}]}.
 */
package com.wellevel.mxp.module.comm.engine.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.wellevel.mxp.module.comm.engine.search.ByteSearch;

/**
 * Command Specification Parser
 * 
 */
public final class SpecParser {

	// SPEC JSON PARSER
	private static String specKey = "spec";
	private static String commandKey = "command";
	private static String attributesKey = "attributes";
	private static String keyKey = "key";
	private static String lengthKey = "length";
	private static String indexKey = "index";

	/**
	 * Filled by parse and putAttributes, read by fillFromBytes; keyed by command string.
	 */
	private HashMap<String, ArrayList<ByteSearch>> attributesByCommand = new HashMap<String, ArrayList<ByteSearch>>();

	public SpecParser() {

	}

	/**
	 * Parse Command Specifications
	 * 
	 * @param jobj
	 *            the JSONObject
	 * @throws JSONException
	 */
	public final void parse(JSONObject jobj) throws JSONException {
		// Throws if "spec" is missing or not an array; entries stored before a later bad entry
		// stay in the map.
		JSONArray specifications = jobj.getJSONArray(specKey);

		int numberOfSpecs = specifications.length();
		for (int i = 0; i < numberOfSpecs; i++) {

			JSONObject commandSpec = specifications.getJSONObject(i);
			String command = commandSpec.getString(commandKey);
			JSONArray attributes = commandSpec.getJSONArray(attributesKey);

			ArrayList<ByteSearch> specs = new ArrayList<ByteSearch>();

			int numberOfAttributes = attributes.length();
			for (int j = 0; j < numberOfAttributes; j++) {

				JSONObject attrs = attributes.getJSONObject(j);
				String key = attrs.getString(keyKey);
				int length = attrs.getInt(lengthKey);
				int index = attrs.getInt(indexKey);

				// The constructor takes the index before the length, the reverse of the order they
				// are read above.
				specs.add(new ByteSearch(key, index, length));
			}

			// A command that appears twice keeps only its last attribute list.
			this.attributesByCommand.put(command, specs);
		}
	}

	/**
	 * Set Attributes for a Command
	 * 
	 * @param command
	 *            the Command
	 * @param attributesSpec
	 *            the Attributes Specification
	 * @throws JSONException
	 */
	private void putAttributes(String command, JSONArray attributesSpec) throws JSONException {
		// Builds a command's attribute list the same way as parse's inner loop.
		ArrayList<ByteSearch> specs = new ArrayList<ByteSearch>();

		int numberOfAttributes = attributesSpec.length();
		for (int j = 0; j < numberOfAttributes; j++) {
			JSONObject attrs = attributesSpec.getJSONObject(j);
			String key = attrs.getString(keyKey);
			int length = attrs.getInt(lengthKey);
			int index = attrs.getInt(indexKey);
			specs.add(new ByteSearch(key, index, length));
		}
		this.attributesByCommand.put(command, specs);
	}

	/**
	 * Fill and find attributes from Bytes
	 * 
	 * @param bytes
	 *            the Attribute Bytes
	 * @param param
	 *            the JSONObject to handle result
	 * @throws UnsupportedEncodingException
	 * @throws JSONException
	 */
	private void fillFromBytes(byte[] bytes, JSONObject param) throws UnsupportedEncodingException,
			JSONException {
		// The first three bytes name the command, so input shorter than three bytes throws; they
		// are turned into text with the platform default charset.
		byte[] basecmd = new byte[3];
		System.arraycopy(bytes, 0, basecmd, 0, 3);
		String base = new String(basecmd);
		ArrayList<ByteSearch> searchers = this.attributesByCommand.get(base);
		// Bytes whose command is not in the map leave param unchanged.
		if (null != searchers) {
			for (ByteSearch searchBytes : searchers) {
				String text = searchBytes.getText();
				int start = searchBytes.getStart();
				int end = searchBytes.getEnd();
				// The end value is used as a byte count, not an end offset: with start 3 and end
				// 4, bytes 3 to 6 are copied. The copy throws if start plus end runs past the
				// input.
				byte[] attrBytes = new byte[end];
				System.arraycopy(bytes, start, attrBytes, 0, end);

				// A key repeated in the spec overwrites the earlier value in param.
				param.put(text, ByteCodec.decode(attrBytes, null));
			}
		}
	}
}
