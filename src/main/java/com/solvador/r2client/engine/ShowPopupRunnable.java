package com.solvador.r2client.engine;

import android.view.Gravity;

/**
 * Shows the debug popup at the right edge of the app view with a translucent animation, posting
 * through the view's own message queue.
 */
final class ShowPopupRunnable implements Runnable {

	public void run() {
		DebugPopup.activity.getAppView().post(new Runnable() {
			public void run() {
				// Reads the static popup directly, so buildPopup must have created it first.
				DebugPopup.popup.setAnimationStyle(android.R.style.Animation_Translucent);
				DebugPopup.popup.showAtLocation(DebugPopup.activity.getAppView(),
						Gravity.RIGHT, 0, 0);
			}
		});
	}
}
