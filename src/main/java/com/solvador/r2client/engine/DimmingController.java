/*
 * Combines two separate jobs. Statically, it builds one debug PopupWindow and caches it in popup:
 * a grey title strip, a scrolling column with refresh and initialize icons, and a logo footer. It
 * also keeps the calling activity in a static field, which postToUiThread and postUiState use to
 * post work to the UI thread, so showDebugPopup has to run before either of them. Per instance, it
 * holds three header bytes parsed from a byte array plus four flag bytes, and serializes only the
 * flags.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.configuration.ResourceLookup;

public class DimmingController {

	/**
	 * Every showDebugPopup call overwrites this, even when the popup already exists.
	 * postToUiThread and postUiState call methods on it, so calling them before showDebugPopup
	 * throws NullPointerException.
	 */
	static MXPBaseActivity activity = null;

	/**
	 * The byte-array constructor fills these three header bytes. The flags below change only
	 * through their setters, except flagD, which that constructor copies from command.
	 */
	private byte protocolVersion = 0;
	private byte sequence = 0;
	private byte command = 0;
	private byte flagA = 0;
	private byte flagB = 0;
	private byte flagC = 0;
	private byte flagD = 0;

	/**
	 * Leaves every field at 0, so toBytes gives four zero bytes until flags are set.
	 */
	public DimmingController() {
	}

	private static Bitmap toRoundedCorners(Bitmap src) {
		Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(dst);
		Paint paint = new Paint();

		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		RectF rectf = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectf, 12, 12, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);

		return dst;
	}

	/**
	 * Builds the view tree only when no popup is cached, so later calls reuse the same window and
	 * only swap the stored activity. Nothing here shows the window; that is left to
	 * postToUiThread.
	 */
	public static void showDebugPopup(MXPBaseActivity act) {
		activity = act;

		if (getPopup() == null) {
			RelativeLayout relative = new RelativeLayout(activity.getContext());
			relative.setBackgroundColor(Color.parseColor("#cccccc"));

			RelativeLayout titleHead = new RelativeLayout(activity.getContext());

			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			TextView title = new TextView(activity.getContext());
			title.setLayoutParams(titleParams);
			title.setGravity(Gravity.CENTER);
			title.setText("DEBUG");
			title.setTypeface(null, Typeface.BOLD);
			title.setTextColor(Color.parseColor("#999999"));
			title.setBackgroundColor(Color.parseColor("#cccccc"));

			RelativeLayout.LayoutParams separateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			separateParams.addRule(RelativeLayout.BELOW, title.getId());
			separateParams.setMargins(30, 80, 30, 0);

			// A TextView with no text, used as a 10 px tall grey divider bar inset 30 px on the
			// left and right.
			TextView separate = new TextView(activity.getContext());
			separate.setLayoutParams(separateParams);
			separate.setHeight(10);
			separate.setBackgroundColor(Color.parseColor("#999999"));

			titleHead.addView(title);
			titleHead.addView(separate);

			RelativeLayout footer = new RelativeLayout(activity.getContext());
			RelativeLayout.LayoutParams layoutLogo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
			layoutLogo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			ImageView logo = new ImageView(activity.getContext());
			logo.setImageDrawable(activity.getResources().getDrawable(ResourceLookup.getDrawableId("logo.png", activity.getContext())));
			logo.setBackgroundColor(Color.parseColor("#cccccc"));

			footer.addView(logo, layoutLogo);


			FrameLayout.LayoutParams layoutScroll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			ScrollView scroll = new ScrollView(activity.getContext());
			// The 100 px top and bottom padding matches the 100 px height of the title and of the
			// bottom-aligned footer, so the buttons scroll between those two strips.
			scroll.setPadding(0, 100, 0, 100);
			scroll.setLayoutParams(layoutScroll);


			LinearLayout buttons = new LinearLayout(activity.getContext());
			LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			buttons.setGravity(Gravity.CENTER);
			buttons.setOrientation(LinearLayout.VERTICAL);
			buttons.setLayoutParams(buttonsParams);
			buttons.setFocusableInTouchMode(true);
			buttons.setVerticalScrollBarEnabled(true);


			//<-- refresh
			RelativeLayout iconRefresh = new RelativeLayout(activity.getContext());
			// Each button block is a RelativeLayout holding a horizontally centred icon and a
			// full-width label aligned to its bottom. The 50 px bottom padding spaces the blocks
			// apart in the vertical column.
			iconRefresh.setPadding(0, 0, 0, 50);
			RelativeLayout.LayoutParams paramsIconRefresh = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsIconRefresh.addRule(RelativeLayout.CENTER_HORIZONTAL);

			ImageView refresh = new ImageView(activity.getContext());
			refresh.setImageDrawable(activity.getResources().getDrawable(ResourceLookup.getDrawableId("appbar_refresh_white.png", activity.getContext())));
			refresh.setLayoutParams(paramsIconRefresh);
			refresh.setBackgroundColor(Color.parseColor("#999999"));
			// Only touches on the icon reach RefreshTouchListener, not touches on the label. The
			// initialize block below repeats this layout with InitializeTouchListener.
			refresh.setOnTouchListener(new RefreshTouchListener());

			RelativeLayout.LayoutParams paramsLabelRefresh = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsLabelRefresh.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			TextView refreshText = new TextView(activity.getContext());
			refreshText.setGravity(Gravity.CENTER);
			refreshText.setLayoutParams(paramsLabelRefresh);
			refreshText.setText("refresh");

			iconRefresh.addView(refresh);
			iconRefresh.addView(refreshText);

			buttons.addView(iconRefresh);

			//<-- init
			RelativeLayout iconInitialize = new RelativeLayout(activity.getContext());
			iconInitialize.setPadding(0, 0, 0, 50);
			RelativeLayout.LayoutParams paramsIconInitialize = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsIconInitialize.addRule(RelativeLayout.CENTER_HORIZONTAL);

			ImageView initialize = new ImageView(activity.getContext());
			initialize.setImageDrawable(activity.getResources().getDrawable(ResourceLookup.getDrawableId("appbar_initialize_white.png", activity.getContext())));
			initialize.setLayoutParams(paramsIconInitialize);
			initialize.setBackgroundColor(Color.parseColor("#999999"));
			initialize.setOnTouchListener(new InitializeTouchListener());

			RelativeLayout.LayoutParams paramsLabelInit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsLabelInit.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			TextView initializeText = new TextView(activity.getContext());
			initializeText.setGravity(Gravity.CENTER);
			initializeText.setLayoutParams(paramsLabelInit);
			initializeText.setText("initialize");

			iconInitialize.addView(initialize);
			iconInitialize.addView(initializeText);

			buttons.addView(iconInitialize);


			scroll.addView(buttons);

			relative.addView(titleHead);
			relative.addView(scroll);
			RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
			footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relative.addView(footer, footerParams);


			// The metrics convert the 100 dp popup width to pixels, for example 200 px at density
			// 2.0, while the height is MATCH_PARENT.
			DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();

			popup = new PopupWindow(
					relative,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics), RelativeLayout.LayoutParams.MATCH_PARENT
			);
		}
	}

	/**
	 * Runs ShowPopupRunnable on the UI thread of the activity most recently passed to
	 * showDebugPopup.
	 */
	public static void postToUiThread() {
		activity.runOnUiThread(new ShowPopupRunnable());
	}

	/**
	 * popup is set to null only when dismiss throws. After a normal dismiss the same window stays
	 * cached, so a later showDebugPopup reuses it instead of building a new one.
	 */
	public static void dismissPopup() {
		if (getPopup() != null) {
			try {
				getPopup().dismiss();
			} catch (Exception e) {
				popup = null;
			}
		}
	}

	public static void postUiState(boolean value) {
		activity.runOnUiThread(new WindowAlphaRunnable(false));

	}

	static PopupWindow popup;

	/**
	 * Returns the cached window, or null before the first showDebugPopup or after a dismiss that
	 * threw.
	 */
	public static synchronized PopupWindow getPopup() {
		return popup;
	}

	/**
	 * Same parsing as PacketHeader: protocolVersion, sequence and command come from bytes 0 to 2
	 * and flagD from command. A null or short array leaves all of them at 0.
	 */
	public DimmingController(byte[] bytes) {
		try {
			this.protocolVersion = bytes[0];
			this.sequence = bytes[1];
			this.command = bytes[2];
			this.setFlagD(this.command);
		} catch (Exception e) {
			this.reset();
		}
	}

	/**
	 * Clears only the three header bytes and leaves the flags as they are. A two-byte array, for
	 * example, sets protocolVersion and sequence, then fails on bytes[2] before flagD is copied,
	 * and ends with all of them at 0.
	 */
	private void reset() {
		this.protocolVersion = 0;
		this.sequence = 0;
		this.command = 0;
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public byte getSequence() {
		return sequence;
	}

	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	public byte getCommand() {
		return command;
	}

	public void setCommand(byte command) {
		this.command = command;
	}

	public byte getFlagA() {
		return flagA;
	}

	public void setFlagA(byte flagA) {
		this.flagA = flagA;
	}

	public byte getFlagB() {
		return flagB;
	}

	public void setFlagB(byte flagB) {
		this.flagB = flagB;
	}

	public byte getFlagC() {
		return flagC;
	}

	// Always stores the fixed value 0xC0; the argument is ignored.
	public void setFlagC(byte flagC) {
		this.flagC = -64;
	}

	public byte getFlagD() {
		return flagD;
	}

	public void setFlagD(byte flagD) {
		this.flagD = flagD;
	}

	/**
	 * Emits only the four flag bytes. protocolVersion, sequence and command are not written.
	 */
	public byte[] toBytes() {
		// Builds a new array on each call in the order flagA, flagB, flagC, flagD. For example,
		// with flagA and flagB unset, after setFlagC and a parsed command of 5, the result is {0,
		// 0, -64, 5}.
		return new byte[] {this.flagA, this.flagB, this.flagC, this.flagD};
	}

}
