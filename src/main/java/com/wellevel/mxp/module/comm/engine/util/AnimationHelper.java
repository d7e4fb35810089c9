/*
 * Builds slide-in and slide-out animations by looking up animation resources by name at runtime,
 * and snapshots an activity's root layout into a drawable. Both are static and share no state. An
 * instance only holds a code, label and size from its constructor, which the class reads through
 * private getters.
 */
package com.wellevel.mxp.module.comm.engine.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solvador.command.MXPBaseActivity;

/**
 * Engine Animation Helper Class
 * 
 * 
 */
public class AnimationHelper {

	private String label;
	private int size;
	private int code;

	public AnimationHelper(int code, String label, int size) {
		this.setCode(code);
		this.setLabel(label);
		this.setSize(size);
	}

	private int getCode() {
		return code;
	}

	private void setCode(int code) {
		this.code = code;
	}

	private String getLabel() {
		return label;
	}

	private void setLabel(String label) {
		this.label = label;
	}

	private int getSize() {
		return size;
	}

	private void setSize(int size) {
		this.size = size;
	}

	public AnimationHelper() {

	}

	/**
	 * Slide Animation
	 * 
	 * @param context
	 * @param slideDirection
	 *            [String]
	 * @param durationMillis
	 *            [Integer] Duration Millis Time
	 * @param isOut
	 *            [Boolean] Whether Is Out
	 */
	public static Animation createSlideAnimation(Context context, String slideDirection,
			int durationMillis, boolean isOut) {

		// An empty direction returns null at once; a null direction or any value other than "left"
		// or "right" also ends with null, because no branch below assigns an animation.
		if ("".equals(slideDirection)) {
			return null;
		}

		Animation animation = null;

		if ("left".equals(slideDirection)) {

			if (isOut) {
				// The resource is looked up by name under the "drawable" type in the app's own
				// package; if no such name exists the lookup yields 0 and loading fails with a
				// not-found exception.
				animation = AnimationUtils.loadAnimation(
						context,
						context.getResources().getIdentifier("slide_left_out", "drawable",
								context.getPackageName()));
			} else {
				animation = AnimationUtils.loadAnimation(
						context,
						context.getResources().getIdentifier("slide_left_in", "drawable",
								context.getPackageName()));
			}

		} else if ("right".equals(slideDirection)) {
			if (isOut) {
				animation = AnimationUtils.loadAnimation(
						context,
						context.getResources().getIdentifier("slide_right_out", "drawable",
								context.getPackageName()));
			} else {
				animation = AnimationUtils.loadAnimation(
						context,
						context.getResources().getIdentifier("slide_right_in", "drawable",
								context.getPackageName()));
			}
		}

		// Overrides whatever duration the resource defines, so callers control timing regardless
		// of the XML.
		if (null != animation) {
			animation.setDuration(durationMillis);
		}

		return animation;
	}

	/**
	 * Capture the LayoutBackground to Background Drawable
	 * 
	 * @param activity
	 *            the Activity
	 */
	public static Drawable captureRootLayout(MXPBaseActivity activity) {
		// Sized from the root layout's current width and height, so the layout must already be
		// measured; a zero size makes bitmap creation throw. At four bytes per pixel, a 1080 by
		// 1920 layout takes about 8.3 MB.
		Bitmap background =
				Bitmap.createBitmap(activity.getRootLayout().getWidth(), activity.getRootLayout()
						.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(background);
		// Renders the view tree as it looks right now into the bitmap.
		activity.getRootLayout().draw(canvas);

		return new BitmapDrawable(activity.getResources(), background);
	}

}
