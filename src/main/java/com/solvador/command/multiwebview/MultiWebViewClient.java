/*
 * Web view client for views opened by the multi-webview plugin; beyond MxpWebViewClient it only
 * forwards an allow-load switch, and it relies on the engine's view being an MXPWebView for that
 * cast.
 */
package com.solvador.command.multiwebview;

import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpWebViewClient;

/**
 * The client of a web view opened by the multi-webview plugin.
 */
public class MultiWebViewClient extends MxpWebViewClient {

	public MultiWebViewClient(MXPSystemWebViewEngine parentEngine) {
		super(parentEngine);
	}

	/** Lets the page this thread loads next pass the URL allow policy. */
	public void setAllowLoad(boolean allowLoad) {
		((MXPWebView) parentEngine.getView()).setForceAllowLoad(allowLoad);
	}
}
