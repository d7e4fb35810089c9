/*
 * Cordova plugin manager subclass created by MXPCordovaWebViewImpl; construction and all plugin
 * handling are Cordova's, and the one added method accepts a current view and ignores it.
 */
package com.solvador.api;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;

import java.util.Collection;

/**
 * The engine's plugin manager: Cordova's, told which web view of the screen is the current one.
 * No part of the app asks it back, so it keeps nothing.
 */
public class PluginManager extends org.apache.cordova.PluginManager {

	public PluginManager(CordovaWebView cordovaWebView, CordovaInterface cordova, Collection<PluginEntry> pluginEntries) {
		super(cordovaWebView, cordova, pluginEntries);
	}

	public void setCurrentAppView(CordovaWebView currentAppView) {
	}
}
