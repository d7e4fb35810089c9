/*
 * Package-private static maps, one per header element, holding property values by key; reset
 * empties all three at once, so the getters then find nothing.
 */
package com.solvador.command.webdialog;

import java.util.HashMap;

/**
 * The header properties the page has set on the open web dialog, answered by the getters.
 */
final class WebDialogStateStore {
	static final HashMap<String, Object> titleState = new HashMap<String, Object>();
	static final HashMap<String, Object> leftButtonState = new HashMap<String, Object>();
	static final HashMap<String, Object> rightButtonState = new HashMap<String, Object>();

	private WebDialogStateStore() {
	}

	static void reset() {
		titleState.clear();
		leftButtonState.clear();
		rightButtonState.clear();
	}
}
