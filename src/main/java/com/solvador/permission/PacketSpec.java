/*
 * Builds a packet data spec from nested JSON, and also carries one packet's type, JSON, binary and
 * object data. parseSpec walks an array of groups, each an array of config objects. Configs whose
 * packetType is "attributes" go to one SpecParser, every other config becomes a ViewState, and
 * each group ends up as one ViewState array in dataSpecs. The packet fields are independent of the
 * spec and are set through the private four-argument constructor or the setters.
 */
package com.solvador.permission;

import com.wellevel.mxp.module.comm.engine.util.AnimationHelper;
import com.wellevel.mxp.module.comm.engine.util.SpecParser;
import com.wellevel.mxp.module.comm.engine.util.ViewState;
import com.solvador.command.multiwebview.MultiWebviewController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketSpec {

	private static int ID_KEY = 119900;
	/**
	 * These name constants are the JSON keys parseSpec reads from each config and from its
	 * compressed object.
	 */
	private static String KEY_NAME = "key";
	private static int ID_LENGTH = 119901;
	private static String LENGTH_NAME = "length";
	private static int ID_LENGTH_INDEX_REF = 119902;
	private static String LENGTH_INDEX_REF_NAME = "length-index-ref";
	private static int ID_PACKET_TYPE = 119903;
	private static String PACKET_TYPE_NAME = "packetType";
	private static int ID_COMMAND = 119904;
	private static String COMMAND_NAME = "command";
	private static int ID_COMPRESSED = 119905;
	private static String COMPRESSED_NAME = "compressed";
	private static int ID_INDEX_REF = 119906;
	private static String INDEX_REF_NAME = "index-ref";
	private static int ID_TYPE = 119907;
	private static String TYPE_NAME = "type";
	private static int ID_MASK = 119908;
	private static String MASK_NAME = "mask";
	private static int ID_INT = 119909;
	private static String INT_NAME = "int";
	private static int ID_CHAR = 119910;
	private static String CHAR_NAME = "char";
	private static int ID_BYTE_ARRAY = 119911;
	private static String BYTE_ARRAY_NAME = "byte[]";
	private static int ID_ATTRIBUTES = 119912;
	private static String ATTRIBUTES_NAME = "attributes";

	private static int RESERVED_ID_1 = 119913;
	private static int RESERVED_ID_2 = 119915;
	private static int RESERVED_ID_3 = 119916;

    private static int STORAGE_REQUEST_CODE = 119917;
	
	/**
	 * Holds one ViewState array per group of the parsed spec, in spec order; it stays null until
	 * parseSpec runs.
	 */
	private ArrayList<ViewState[]> dataSpecs;
	private SpecParser attributeSpec;

	private MultiWebviewController handler;
	
	private PacketSpec(MultiWebviewController handler) {
	}
	
	public PacketSpec() {
		this.dataSpecs = null;
		this.attributeSpec = null;
	}
	
	/**
	 * Replaces any earlier result, since both fields are recreated on each call. A config must
	 * have packetType and key, and a length above zero becomes the priority; otherwise
	 * length-index-ref must be present. For example, {"packetType":"int","key":"id","length":4}
	 * yields label "id", tag "int" and priority 4.
	 */
	public void parseSpec(JSONArray spec) throws JSONException {
		this.attributeSpec = new SpecParser();
		this.dataSpecs = new ArrayList<ViewState[]>();
		JSONArray configs, lengths;
		JSONObject config, compressed;
		ArrayList<ViewState> dataSpec;
		ViewState viewState;
		String packetType;
		int length, indexRef, mask;
		int[] bounds;
		AnimationHelper ah;
		
		for (int i=0, n=spec.length(); i<n; i++) {
			configs = spec.getJSONArray(i);
			dataSpec = new ArrayList<ViewState>();
			for (int j=0, m=configs.length(); j<m; j++) {
				config = configs.getJSONObject(j);
				packetType = config.getString(PACKET_TYPE_NAME); 
				if (ATTRIBUTES_NAME.equals(packetType)) {
					this.attributeSpec.parse(config);
				}
				else {
					viewState = new ViewState();
					viewState.setLabel(config.getString(KEY_NAME));
					viewState.setTag(packetType);
					length= config.optInt(LENGTH_NAME);
					// A zero, negative or missing length falls through to the index-reference
					// list; with {"length-index-ref":[1,2]} the bounds become {1, 2}.
					if (length > 0) {
						viewState.setPriority(length);
					} else {
						lengths = config.optJSONArray(LENGTH_INDEX_REF_NAME);
						if (lengths == null) {
							// The reported index is the position within the current group, not the
							// group number.
							throw new JSONException("Invalid data spec [index = " + j + "] : invalid length");
						}
						bounds = new int[lengths.length()];
						for (int k=0; k<bounds.length; k++) {
							bounds[k] = lengths.getInt(k);
						}
						viewState.setBounds(bounds);
					}
					compressed = config.optJSONObject(COMPRESSED_NAME);
					// The optional compressed object supplies index-ref, type and mask, each
					// defaulting to 0 or an empty string when missing.
					if (compressed != null) {
						indexRef = compressed.optInt(INDEX_REF_NAME);
						packetType = compressed.optString(TYPE_NAME);
						mask = compressed.optInt(MASK_NAME);
						ah = new AnimationHelper(indexRef, packetType, mask);
						
						viewState.setAnimation(ah);
					}
					viewState.setHint(config.optString(COMMAND_NAME));
					
					dataSpec.add(viewState);
				}
			}
			// A group holding only attributes configs still adds an empty array, so dataSpecs has
			// one entry per group.
			this.dataSpecs.add(dataSpec.toArray(new ViewState[dataSpec.size()]));
		}
	}
	
	/**
	 * Requires parseSpec to have run first, because the public constructor leaves dataSpecs null;
	 * an empty spec array gives false.
	 */
	public boolean hasSpec() {
		return this.dataSpecs.size() > 0;
	}

	/** packet 종류 */
	private int type = 0;

	/** json data */
	private JSONObject jsonData = null;

	/** binary data */
	private byte[] binaryData = null;

	/** 객체 배열 */
	private ArrayList<Object> objectList = null;

    private PacketSpec(final int type, final JSONObject jsonData, final byte[] binaryData,
            final ArrayList<Object> objectList) {
	    this.type = type;
        this.jsonData = jsonData;
        this.binaryData = binaryData;
        this.objectList = objectList;

	}


	/**
     * @return type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type Set type
     */
    public void setType(final int type) {
        this.type = type;
    }

    /**
     * @return jsonData
     */
    public JSONObject getJsonData() {
        return jsonData;
    }

    /**
     * @param jsonData Set jsonData
     */
    public void setJsonData(final JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * @return binaryData
     */
    public byte[] getBinaryData() {
        return binaryData;
    }

    /**
     * @param binaryData Set binaryData
     */
    public void setBinaryData(final byte[] binaryData) {
        this.binaryData = binaryData;
    }

    /**
     * @return objectList
     */
    public ArrayList<Object> getObjectList() {
        return objectList;
    }

    /**
     * @param objectList Set objectList
     */
    public void setObjectList(final ArrayList<Object> objectList) {
        this.objectList = objectList;
    }

}
