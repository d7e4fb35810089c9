package com.solvador.api;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;

import java.util.Collection;

/**
 * The engine's plugin manager: Cordova's, told which web view of the screen is the current one.
 */
public class PluginManager extends org.apache.cordova.PluginManager {
	private CordovaWebView currentAppView;

	public PluginManager(CordovaWebView cordovaWebView, CordovaInterface cordova, Collection<PluginEntry> pluginEntries) {
		super(cordovaWebView, cordova, pluginEntries);
		this.currentAppView = cordovaWebView;
	}

	public void setCurrentAppView(CordovaWebView currentAppView) {
		this.currentAppView = currentAppView;
	}

	public CordovaWebView getCurrentAppView() {
		return currentAppView;
	}
}
