package com.solvador.r2client.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler for the initialize icon. It darkens the icon on press and restores the grey on
 * cancel or release. On release it posts an uncancelable confirmation dialog: OK records the
 * update time, closes the dialog and starts InitializeTask, which later finishes the activity;
 * Cancel closes the debug popup and restores the window alpha. It always returns true to consume
 * the touch.
 */
final class InitializeTouchListener implements View.OnTouchListener  {

	/** {@inheritDoc} */
	@Override
	public final boolean onTouch(final View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(Color.DKGRAY);
			break;
		case MotionEvent.ACTION_CANCEL:
			v.setBackgroundColor(Color.parseColor("#999999"));
			break;
		case MotionEvent.ACTION_UP:
			v.setBackgroundColor(Color.parseColor("#999999"));
			
			Runnable runnable = new Runnable() {
				
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(DebugPopup.activity);
					builder.setTitle("R2 Initialize");
					builder.setMessage("Trying to initialize this app. If it is finished, this app will be terminated itself. Do you want to continue?");
	                // Because the dialog is not cancelable, a back press cannot dismiss it; one of
	                // the two buttons must be chosen.
	                builder.setCancelable(false);
	                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	                    public void onClick(
	                                  final DialogInterface dialog,
	                                  final int id) {
	                    	R2DeviceEngineStatus.setUpdateTime(DebugPopup.activity);
	                        dialog.cancel();
	                        // The argument 0 is ignored, because doInBackground never reads its
	                        // parameters.
	                        new InitializeTask(DebugPopup.activity).execute(0);
	                    }
	                });


	                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    public void onClick(
	                                  final DialogInterface dialog,
	                                  final int id) {
	                        dialog.cancel();
	                        DebugPopup.dismissPopup();
	                		DebugPopup.setDimmed(false);
	                    }
	                });

	                AlertDialog alert = builder.create();
	                alert.show();
				}
			};
			DebugPopup.activity.runOnUiThread(runnable);
			
			break;
		default:
			break;
		}

		// Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP.
		return true;
	}

}
