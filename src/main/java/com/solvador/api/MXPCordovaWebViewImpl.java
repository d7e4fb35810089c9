/*
 * Cordova web view that builds the engine's own plugin manager instead of Cordova's, so every
 * plugin of this view is loaded and run through the same-package PluginManager.
 */
package com.solvador.api;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

import java.util.List;

/**
 * The engine's Cordova web view, whose plugins are run by a {@link PluginManager}.
 */
public class MXPCordovaWebViewImpl extends CordovaWebViewImpl {

	public MXPCordovaWebViewImpl(CordovaWebViewEngine cordovaWebViewEngine) {
		super(cordovaWebViewEngine);
	}

	@Override
	protected org.apache.cordova.PluginManager createPluginManager(CordovaInterface cordova, List<PluginEntry> pluginEntries) {
		// The unqualified PluginManager here is the same-package subclass; only the return type
		// names Cordova's class in full.
		return new PluginManager(this, cordova, pluginEntries);
	}
}
