/*
 * Holds the settings for opening one webview, filled in through the nested Builder, plus static
 * helpers that work out a MIME type for a Uri. The private constructor copies each Builder field
 * into the new object, so reassigning a Builder field after build leaves existing options
 * unchanged. Only customData can still be replaced afterwards, through setCustomData. getMimeType
 * asks the content resolver for content URIs and otherwise maps the path's extension through
 * extensionToMimeType.
 */
package com.solvador.command.multiwebview.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;

public class WebviewOptions {

	private String uniqueId;

	private String strUrl;

	private boolean refresh;

	private JSONObject customData;

	private boolean clearCache;

	private boolean clearSessionCache;

	private String transitionDirection;

	private int transitionDuration;

	private boolean hide;
	
	private WebviewOptions(Builder builder) {
		this.uniqueId = builder.uniqueId;
		this.strUrl = builder.strUrl;
		this.refresh = builder.refresh;
		this.customData = builder.customData;
		this.clearCache = builder.clearCache;
		// The builder keeps no separate session cache flag; it follows clearCache
		this.clearSessionCache = builder.clearCache;
		this.transitionDirection = builder.transitionDirection;
		this.transitionDuration = builder.transitionDuration;
		this.hide = builder.hide;
	}

	public final String getUniqueId() {
		return uniqueId;
	}

	public final String getStrUrl() {
		return strUrl;
	}

	public final boolean isRefresh() {
		return refresh;
	}

	public final JSONObject getCustomData() {
		return customData;
	}
	
	public final void setCustomData(JSONObject customData) {
		this.customData = customData;
	}

	public final boolean isClearCache() {
		return clearCache;
	}

	public final boolean isClearSessionCache() {
		return clearSessionCache;
	}

	public final String getTransitionDirection() {
		return transitionDirection;
	}

	public final int getTransitionDuration() {
		return transitionDuration;
	}

	public final boolean isHide() {
		return hide;
	}


	/**
	 * Leaves every field at its Java default: null strings and customData, false flags, and a
	 * duration of 0.
	 */
	public WebviewOptions() {
	}

	public static class Builder {
		private String uniqueId;

		String strUrl;

		boolean refresh;

		JSONObject customData;

		boolean clearCache;

		String transitionDirection;

		int transitionDuration;

		boolean hide;

		/**
		 * Defaults are an empty URL and direction, a fresh empty customData object, false flags
		 * and a duration of 1. The bridge's parseOptions replaces the duration with the required
		 * transitionDuration value.
		 */
		public Builder(String uniqueId) {
			this.strUrl = "";
			this.refresh = false;
			this.customData = new JSONObject();
			this.clearCache = false;
			this.transitionDirection = "";
			this.transitionDuration = 1;
			this.hide = false;
			this.uniqueId = uniqueId;
		}

		// Leaves every field unset
		public Builder() {
		}

		public final Builder setStrUrl(String strUrl) {
			this.strUrl = strUrl;
			return this;
		}

		public final Builder setRefresh(boolean refresh) {
			this.refresh = refresh;
			return this;
		}

		public final Builder setCustomData(JSONObject customData) {
			this.customData = customData;
			return this;
		}

		public final Builder setClearCache(boolean clearCache) {
			this.clearCache = clearCache;
			return this;
		}

		// The value is accepted but not stored
		public final Builder setClearSessionCache(boolean clearSessionCache) {
			return this;
		}

		public final Builder setTransitionDirection(String transitionDirection) {
			this.transitionDirection = transitionDirection;
			return this;
		}

		public final Builder setTransitionDuration(int transitionDuration) {
			this.transitionDuration = transitionDuration;
			return this;
		}

		public final Builder setHide(boolean hide) {
			this.hide = hide;
			return this;
		}

		public final WebviewOptions build() {
			return new WebviewOptions(this);
		}
	}

	/**
	 * Takes the text after the last dot, so "/files/Song.MP3" gives "MP3", then "mp3" after
	 * lowercasing; input without a dot is looked up whole. "3ga" is answered directly before the
	 * MimeTypeMap lookup, which returns null for unknown extensions.
	 */
	private static String extensionToMimeType(String ext) {
		int i = ext.lastIndexOf('.');
		if (i != -1) {
			ext = ext.substring(i + 1);
		}

		String sl = ext.toLowerCase(Locale.getDefault());
		if (sl.equals("3ga"))
			return "audio/3gpp";

		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(sl);
	}

	public static String getMimeType(Uri uri, CordovaInterface cordovainterface) {
		// The initial empty string is replaced in both branches, so the result can be null when
		// neither the resolver nor the extension lookup knows a type.
		String mime = "";
		String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			ContentResolver cr = cordovainterface.getActivity()
					.getContentResolver();
			mime = cr.getType(uri);
		} else {
			mime = WebviewOptions.extensionToMimeType(uri.getPath());
		}
		return mime;
	}
}
