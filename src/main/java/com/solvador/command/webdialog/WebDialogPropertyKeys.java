/*
 * Constant holder that is never instantiated; the keys line up by name with the loading fields of
 * MxpBaseProperties.
 */
package com.solvador.command.webdialog;

/**
 * JSON key names of the loading screen properties set by the page.
 */
public final class WebDialogPropertyKeys {
	public static final String LOADING_IMAGES = "images";
	public static final String LOADING_ANIMATION_INTERVAL = "animationInterval";
	public static final String LOADING_TEXT = "text";
	public static final String LOADING_VISIBLE = "visible";
	public static final String LOADING_OPACITY = "opacity";
	public static final String LOADING_ENABLE_KEY_HANDLER = "enableKeyHandler";

	private WebDialogPropertyKeys() {
	}
}
