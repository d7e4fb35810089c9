/*
 * Pairs a key string with a value string, and also groups three callback interfaces for the
 * communication layer. DataListener receives progress and then JSON, raw bytes or a JSON message.
 * StatusListener adds a status call carrying a job id, a type id and a JSON string.
 * RequestListener adds failure, success, and send and receive progress callbacks, each taking a
 * parameter map. RequestListener also defines string constants for view property names, view
 * types, event types and event payload keys, plus two int values, so every implementer shares the
 * same names.
 */
package com.wellevel.mxp.module.comm.callback;

import java.util.HashMap;

import org.json.JSONObject;

public class KeyValuePair {

	private String key;

	private String value;

	/**
	 * Leaves key and value null, and nothing here sets them afterwards, so both getters return
	 * null.
	 */
	public KeyValuePair() {
		
	}

	public KeyValuePair(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Callbacks for incoming data: progress as a current size against a total, and the payload as
	 * a JSON object, raw bytes, or a JSON message.
	 */
	public interface DataListener {

		public void onProgress (int curSize, int totalSize);

		public void onJson (JSONObject json);

		public void onBytes (byte[] bytes);

		public void onMessage (JSONObject msg);
	}

	/**
	 * This interface has the same simple name as the outer StatusListener it extends, so the
	 * parent is written fully qualified; a bare name would resolve to this nested interface
	 * itself.
	 */
	public interface StatusListener extends com.wellevel.mxp.module.comm.callback.StatusListener {

		public void onStatus(int jobId, int typeId, String json);
	}

	/**
	 * Also extends its same-named outer interface; every field below is implicitly public static
	 * final, so implementers and callers can use these keys directly.
	 */
	public interface RequestListener extends com.wellevel.mxp.module.comm.callback.RequestListener {
		
		//eProp
		static final String AUTO_SCROLL_DIRECTION	= "autoScrollDirection";
		static final String SELECTED_INDEX			= "selectedIndex";
		static final String CLASS_NAME				= "className";
		static final String HIGHLIGHTED_IMAGE		= "highlightedImage";
		static final String TEXT_ALIGN				= "textAlign";
		static final String PRE_LOAD				= "preLoad";
		static final String RE_LOAD					= "reLoad";
		static final String PAGE					= "page";
		static final String KEY_ID					= "id";
		static final String POSITION				= "position";
		
		//prop
		static final String ACCESSORY				= "accessory";
		static final String WEIGHT					= "weight";
		static final String SPLITTER_COLOR			= "splitterColor";
		static final String SELECTED_GROUP_INDEX	= "selectedGroupIndex";
		static final String SELECTED_ITEM_INDEX		= "selectedItemIndex";
		static final String EXPANDABLE				= "expandable";
		static final String SELECTOR_COLOR			= "selectorColor";
		static final String EXPAND_IMAGE			= "expandImage";
		static final String COLLAPSE_IMAGE			= "collapseImage";
		static final String GROUP_MARGIN			= "groupMargin";
		static final String GROUP_PADDING			= "groupPadding";
		static final String ITEM_MARGIN				= "itemMargin";
		static final String ITEM_PADDING			= "itemPadding";
		static final String GROUP_HEIGHT			= "groupHeight";
		static final String ITEM_HEIGHT				= "itemHeight";
		
		//style
		static final String MAIN_VIEW_TYPE			= "MAIN_VIEW";
		
		//value
		static final int ZERO_VALUE = 0;
		
		//event
		//Item
		static final String EVENT_ITEM_SELECTED		= "ItemSelected";
		
		//ViewType
		static final String TAB_BAR_TYPE			= "TAB_BAR";
		static final String WEB_VIEW_TYPE			= "WEB_VIEW";
		
		static final String HEADER_TYPE				= "HEADER";
		static final String BUTTON_TYPE				= "BUTTON";
		static final String LABEL_TYPE				= "LABEL";
        static final String CUSTOM_VIEW_TYPE		= "CUSTOM_VIEW";
        
		static final String TAB_BAR_ITEM_TYPE		= "TAB_BAR_ITEM";
		
		static final String SPLIT_TYPE				= "SPLIT";
		static final String SPLIT_GROUP_TYPE		= "SPLIT_GROUP";
		static final String SPLIT_ITEM_TYPE			= "SPLIT_ITEM";
		static final String SPLIT_HEADER_TYPE		= "SPLIT_HEADER";

		
		static final int ONE_VALUE = 1;
		
		//EventType
		static final String EVENT_HIDED 			= "Hided";
		static final String EVENT_SHOWED			= "Showed";
		static final String EVENT_CLICKED			= "Clicked";
		static final String EVENT_TAB_BAR			= "TabBar";
		static final String EVENT_HEADER_R_BUTTON	= "HeaderRButton";
		static final String EVENT_HEADER_L_BUTTON	= "HeaderLButton";
		static final String EVENT_SPLIT_HEADER_R_BUTTON	= "SplitHeaderRButton";
		static final String EVENT_SPLIT_HEADER_L_BUTTON	= "SplitHeaderLButton";
		
		static final String EVENT_SPLIT				= "Split";
		static final String EVENT_VIEW				= "View";
		
		//WebView Event Key;
		static final String EVENT_SELECTED_INDEX		= "selectedIndex";
		static final String EVENT_SELECTED_GROUP_INDEX	= "selectedGroupIndex";
		static final String EVENT_SELECTED_ITEM_INDEX	= "selectedItemIndex";
		static final String EVENT_SOURCE_TYPE			= "eventSourceType";
		static final String EVENT_TYPE					= "eventType";
		
		//prop
		static final String VISIBLE					= "visible";
		static final String IMAGE					= "image";
		static final String SELECTED_IMAGE			= "selectedImage";
		static final String SELECTED_BACKGROUND_IMAGE= "selectedBackgroundImage";
		
		static final String TEXT					= "text";
		static final String BACKGROUND_COLOR		= "backgroundColor";
		static final String BACKGROUND_IMAGE		= "backgroundImage";
		static final String FONT_SIZE				= "fontSize";
		static final String FONT					= "font";
		static final String TEXT_COLOR				= "textColor";
		
		/**
		 * The parameter map is wildcard-typed, so implementers read its entries as Object and must
		 * cast them.
		 */
		public void requestFailed (HashMap<?, ?> tcpParam);

		public void requestSuccessed (HashMap<?, ?> tcpParam);

		/**
		 * Progress arrives as the request's unique id and the byte counts so far against the
		 * total.
		 */
		public void requestReceiveDataSize (HashMap<?, ?> tcpParam, int uniqueId, int curSize, int totalSize);

		/**
		 * Send-side counterpart of requestReceiveDataSize, reporting the bytes sent so far against
		 * the total for the request with that unique id.
		 */
		public void requestSendDataSize (HashMap<?, ?> tcpParam, int uniqueId, int curSize, int totalSize);
	}
}
