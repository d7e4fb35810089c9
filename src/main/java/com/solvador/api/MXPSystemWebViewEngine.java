/*
 * Cordova system web view engine whose view is always an MXPWebView built from the given context,
 * adding forward navigation and access to the activity that hosts it.
 */
package com.solvador.api;

import android.app.Activity;
import android.content.Context;

import com.solvador.command.MXPWebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The engine's web view engine: pages are shown in an {@link MXPWebView}.
 */
public class MXPSystemWebViewEngine extends SystemWebViewEngine {

	public MXPSystemWebViewEngine(Context context, CordovaPreferences preferences) {
		super(new MXPWebView(context), preferences);
	}

	/** The activity the web view was made for. */
	public Activity getMxpActivity() {
		// Precondition: the context given to the constructor must be an Activity, or this cast
		// throws ClassCastException.
		return (Activity) webView.getContext();
	}

	public boolean canGoForward() {
		return webView.canGoForward();
	}

	public void goForward() {
		webView.goForward();
	}
}
