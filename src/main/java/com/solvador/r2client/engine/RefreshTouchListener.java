package com.solvador.r2client.engine;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler for the refresh icon. It darkens the icon on press and restores the grey on
 * cancel. On release it reloads the activity's app view, closes the debug popup and restores full
 * window opacity. It returns true so the view keeps receiving the gesture's events.
 */
final class RefreshTouchListener implements View.OnTouchListener {

	/** {@inheritDoc} */
	@Override
	public final boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(Color.DKGRAY);
			break;
		case MotionEvent.ACTION_CANCEL:
			v.setBackgroundColor(Color.parseColor("#999999"));
			break;
		case MotionEvent.ACTION_UP:
			v.setBackgroundColor(Color.parseColor("#999999"));
			DebugPopup.activity.getAppView().reload();
			DebugPopup.dismissPopup();
			DebugPopup.setDimmed(false);
			break;
		default:
			break;
		}

		return true;
	}

}
