/*
 * Builds a debug side panel once and reuses it: a grey title bar, a scrolling vertical column with
 * a refresh button and an initialize button, and a logo footer. The panel is held in a static
 * PopupWindow that the listener and runnable classes in this package read directly. buildPopup
 * must run first, because it sets the static activity that showPopup, setDimmed and every touch
 * listener use. showPopup and setDimmed pass their work to the UI thread through runOnUiThread.
 * dismissPopup only closes the window, so the reference stays set and a later buildPopup reuses
 * the same panel.
 */
package com.solvador.r2client.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.configuration.ResourceLookup;

@SuppressWarnings("deprecation")
public final class DebugPopup {

	/**
	 * Shared with RefreshTouchListener, InitializeTouchListener, ShowPopupRunnable and
	 * WindowAlphaRunnable. It is null until the first buildPopup, so calling showPopup or
	 * setDimmed earlier throws a NullPointerException.
	 */
	static MXPBaseActivity activity;
	/**
	 * Null until the first build. It is cleared again only when dismiss throws inside
	 * dismissPopup.
	 */
	static PopupWindow popup;

	public static void buildPopup(MXPBaseActivity activity) {
		// Assigned before the null check, so each call swaps in the latest activity even when the
		// existing popup is reused. The views already built keep the context they were created
		// with.
		DebugPopup.activity = activity;

		// Builds the view tree only once; later calls leave the existing window untouched.
		if (getPopup() == null) {

			DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
			// Converts 100 dp to pixels using the screen density. For example, density 2.0 gives
			// 200 px and density 1.5 gives 150 px; the int cast truncates any fraction.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
					metrics);
			RelativeLayout relative = new RelativeLayout(DebugPopup.activity.getContext());
			relative.setBackgroundColor(Color.parseColor("#cccccc"));

			// title
			RelativeLayout titleHead = new RelativeLayout(DebugPopup.activity.getContext());
			// The title height of 100 is in raw pixels, not dp, unlike the panel width.
			LayoutParams titleParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 100);
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			TextView title = new TextView(DebugPopup.activity.getContext());
			title.setLayoutParams(titleParams);
			title.setGravity(Gravity.CENTER);
			title.setText("DEBUG");
			title.setTypeface(null, Typeface.BOLD);
			title.setTextColor(Color.parseColor("#999999"));
			title.setBackgroundColor(Color.parseColor("#cccccc"));

			// separate bar
			RelativeLayout.LayoutParams separateParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			separateParams.addRule(RelativeLayout.BELOW, title.getId());
			// Draws a 10 px bar inset 30 px from each side, with an 80 px top margin so it sits
			// inside the 100 px title area.
			separateParams.setMargins(30, 80, 30, 0);
			TextView separate = new TextView(DebugPopup.activity.getContext());
			separate.setLayoutParams(separateParams);
			separate.setHeight(10);
			separate.setBackgroundColor(Color.parseColor("#999999"));

			titleHead.addView(title);
			titleHead.addView(separate);

			// logo
			RelativeLayout footer = new RelativeLayout(DebugPopup.activity.getContext());
			RelativeLayout.LayoutParams layoutLogo = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 100);
			layoutLogo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			ImageView logo = new ImageView(DebugPopup.activity.getContext());
			// getDrawable(int) is deprecated, which is why the class suppresses deprecation
			// warnings. The drawable id is looked up by asset file name through ResourceLookup.
			logo.setImageDrawable(DebugPopup.activity.getResources().getDrawable(
					ResourceLookup.getDrawableId("logo.png", DebugPopup.activity.getContext())));
			logo.setBackgroundColor(Color.parseColor("#cccccc"));
			footer.addView(logo, layoutLogo);

			// scroll around button view
			FrameLayout.LayoutParams layoutScroll = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			ScrollView scroll = new ScrollView(DebugPopup.activity.getContext());
			// The 100 px top and bottom padding matches the 100 px title and footer heights, so
			// the buttons are not drawn underneath either one.
			scroll.setPadding(0, 100, 0, 100);
			scroll.setLayoutParams(layoutScroll);

			// refresh and initialize buttons
			LinearLayout buttons = new LinearLayout(DebugPopup.activity.getContext());
			LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			buttons.setGravity(Gravity.CENTER);
			buttons.setOrientation(LinearLayout.VERTICAL);
			buttons.setLayoutParams(buttonsParams);

			// Must this view be focusable to get events...
			buttons.setFocusableInTouchMode(true);
			buttons.setVerticalScrollBarEnabled(true);

			// reload
			RelativeLayout iconRefresh = new RelativeLayout(DebugPopup.activity.getContext());
			// The 50 px bottom padding puts space between the refresh group and the initialize
			// group in the column.
			iconRefresh.setPadding(0, 0, 0, 50);

			RelativeLayout.LayoutParams paramsIconRefresh = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsIconRefresh.addRule(RelativeLayout.CENTER_HORIZONTAL);

			ImageView refresh = new ImageView(DebugPopup.activity.getContext());
			refresh.setImageDrawable(DebugPopup.activity.getResources().getDrawable(
					ResourceLookup.getDrawableId("appbar_refresh_white.png", DebugPopup.activity.getContext())));
			refresh.setLayoutParams(paramsIconRefresh);
			refresh.setBackgroundColor(Color.parseColor("#999999"));
			// RefreshTouchListener handles both the pressed colour and the reload-and-close
			// action.
			refresh.setOnTouchListener(new RefreshTouchListener());

			RelativeLayout.LayoutParams paramsLabelRefresh = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsLabelRefresh.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			TextView refreshText = new TextView(DebugPopup.activity.getContext());
			refreshText.setGravity(Gravity.CENTER);
			refreshText.setLayoutParams(paramsLabelRefresh);
			refreshText.setText("refresh");

			// initialize
			RelativeLayout iconInitialize = new RelativeLayout(DebugPopup.activity.getContext());
			iconInitialize.setPadding(0, 0, 0, 50);

			RelativeLayout.LayoutParams paramsIconInitialize = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsIconInitialize.addRule(RelativeLayout.CENTER_HORIZONTAL);

			ImageView initialize = new ImageView(DebugPopup.activity.getContext());
			initialize.setImageDrawable(DebugPopup.activity.getResources().getDrawable(
					ResourceLookup.getDrawableId("appbar_initialize_white.png", DebugPopup.activity.getContext())));
			initialize.setLayoutParams(paramsIconInitialize);
			initialize.setBackgroundColor(Color.parseColor("#999999"));
			// InitializeTouchListener shows a confirmation dialog before starting InitializeTask.
			initialize.setOnTouchListener(new InitializeTouchListener());

			RelativeLayout.LayoutParams paramsLabelInit = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsLabelInit.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			TextView initializeText = new TextView(DebugPopup.activity.getContext());
			initializeText.setGravity(Gravity.CENTER);
			initializeText.setLayoutParams(paramsLabelInit);
			initializeText.setText("initialize");

			iconRefresh.addView(refresh);
			iconRefresh.addView(refreshText);

			iconInitialize.addView(initialize);
			iconInitialize.addView(initializeText);

			// The order of adding sets the order on screen: refresh sits above initialize in the
			// vertical column.
			buttons.addView(iconRefresh);
			buttons.addView(iconInitialize);
			scroll.addView(buttons);

			relative.addView(titleHead);
			relative.addView(scroll);
			LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 100);
			footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relative.addView(footer, footerParams);

			// The window is as wide as the converted 100 dp and fills the parent's height.
			popup = new PopupWindow(relative, width, LayoutParams.FILL_PARENT);

		}

	}

	public static void showPopup() {
		// Safe to call from any thread, because the show is forwarded to the UI thread.
		activity.runOnUiThread(new ShowPopupRunnable());
	}

	public static void dismissPopup() {

		if (getPopup() != null) {
			try {
				getPopup().dismiss();
			} catch (Exception f) {
				popup = null;
			}
		}
	}

	public synchronized static PopupWindow getPopup() {
		return popup;
	}

	public static void setDimmed(boolean dimmed) {
		// Dims or restores the whole activity window, not the popup. The change runs on the UI
		// thread.
		activity.runOnUiThread(new WindowAlphaRunnable(dimmed));
	}

	/* ----------------------------------------------------------------- */
	/*
	 * private methods
	 */
	/* ----------------------------------------------------------------- */

	private static Bitmap roundCorners(Bitmap bitmap) {

		// The output is the same size as the input and uses ARGB_8888, so the cut-off corners can
		// be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// Draws an opaque rounded rectangle with a 12 px corner radius to act as a mask; only its
		// alpha matters for the next step.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// With SRC_IN, the source bitmap is kept only where the mask is opaque, which clips its
		// corners to the 12 px radius.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

}
