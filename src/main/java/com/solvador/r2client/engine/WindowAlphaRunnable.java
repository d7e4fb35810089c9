package com.solvador.r2client.engine;

import android.view.WindowManager;

/**
 * Sets the activity window alpha to 0.5 when dimmed, or to 1.0 otherwise, behind the debug popup.
 */
final class WindowAlphaRunnable implements Runnable {

	private boolean dimmed = false;

	WindowAlphaRunnable(final boolean dimmed) {
		this.dimmed = dimmed;
	}

	public final void run() {
		final WindowManager.LayoutParams params = DebugPopup.activity.getWindow().getAttributes();
		if (dimmed) {
			params.alpha = 0.5f;
		} else {
			params.alpha = 1.0f;
		}
		// The window attributes must be written back with setAttributes for the alpha change to
		// take effect.
		DebugPopup.activity.getWindow().setAttributes(params);
	}
}
