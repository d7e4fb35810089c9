package com.solvador.r2client.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

/**
 * Static holder for a debug PopupWindow and its activity, plus a 4-byte flag record built from a
 * byte header.
 */
public class DimmingController {

	/**
	 * Set by showDebugPopup. postToUiThread and postUiState dereference it, so they need
	 * showDebugPopup to have run first.
	 */
	static MXPBaseActivity activity = null;

	private byte version = 0;
	private byte minor = 0;
	private byte type = 0;
	private byte flagA = 0;
	private byte flagB = 0;
	private byte flagC = 0;
	private byte flagD = 0;

	public DimmingController() {
	}

	/**
	 * Clears the target to transparent and draws an opaque rounded rectangle with a 12 px radius.
	 * SRC_IN then keeps source pixels only inside it, so the paint colour matters only for its
	 * full alpha.
	 */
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
	 * Builds the popup only once, while popup is null. It is not shown here. dismissPopup keeps
	 * the reference after a successful dismiss, so a later call reuses the same popup.
	 */
	public static void showDebugPopup(MXPBaseActivity act) {
		activity = act;

		if (getPopup() == null) {
			activity.getAppView().getContext();

			RelativeLayout fullLayout = new RelativeLayout(activity.getContext());
			fullLayout.setBackgroundColor(Color.parseColor("#cccccc"));

			RelativeLayout hlayout = new RelativeLayout(activity.getContext());

			RelativeLayout.LayoutParams par1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
			par1.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			TextView htitle_text_view = new TextView(activity.getContext());
			htitle_text_view.setLayoutParams(par1);
			htitle_text_view.setGravity(Gravity.CENTER);
			htitle_text_view.setText("DEBUG");
			htitle_text_view.setTypeface(null, Typeface.BOLD);
			htitle_text_view.setTextColor(Color.parseColor("#999999"));
			htitle_text_view.setBackgroundColor(Color.parseColor("#cccccc"));

			RelativeLayout.LayoutParams sep = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			sep.addRule(RelativeLayout.BELOW, htitle_text_view.getId());
			sep.setMargins(30, 80, 30, 0);

			TextView sep_text_view = new TextView(activity.getContext());
			sep_text_view.setLayoutParams(sep);
			sep_text_view.setHeight(10);
			sep_text_view.setBackgroundColor(Color.parseColor("#999999"));

			hlayout.addView(htitle_text_view);
			hlayout.addView(sep_text_view);

			RelativeLayout hflayout = new RelativeLayout(activity.getContext());
			RelativeLayout.LayoutParams hsep__bottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
			hsep__bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			ImageView _icon = new ImageView(activity.getContext());
			// getDrawableId gives 0 for a missing drawable, and getDrawable(0) throws
			// Resources.NotFoundException.
			Drawable d1 = activity.getResources().getDrawable(getDrawableId("logo.png", activity.getContext()));
			_icon.setImageDrawable(d1);
			_icon.setBackgroundColor(Color.parseColor("#cccccc"));

			hflayout.addView(_icon, hsep__bottom);


			FrameLayout.LayoutParams slayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			ScrollView dlayoutMiddle = new ScrollView(activity.getContext());
			// The 100 px top and bottom padding matches the 100 px header and footer heights, so
			// those overlays do not cover the scrolled rows.
			dlayoutMiddle.setPadding(0, 100, 0, 100);
			dlayoutMiddle.setLayoutParams(slayout);


			LinearLayout row = new LinearLayout(activity.getContext());
			LinearLayout.LayoutParams rparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			row.setGravity(Gravity.CENTER);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setLayoutParams(rparam);
			row.setFocusableInTouchMode(true);
			row.setVerticalScrollBarEnabled(true);


			//<-- refresh
			RelativeLayout refresh = new RelativeLayout(activity.getContext());
			refresh.setPadding(0, 0, 0, 50);
			RelativeLayout.LayoutParams rlp00 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp00.addRule(RelativeLayout.CENTER_HORIZONTAL);

			ImageView dicon = new ImageView(activity.getContext());
			Drawable d2 = activity.getResources().getDrawable(getDrawableId("appbar_refresh_white.png", activity.getContext()));
			dicon.setImageDrawable(d2);
			dicon.setLayoutParams(rlp00);
			dicon.setBackgroundColor(Color.parseColor("#999999"));
			dicon.setOnTouchListener(new RefreshTouchListener());

			RelativeLayout.LayoutParams rlp01 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp01.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			TextView dtitle = new TextView(activity.getContext());
			dtitle.setGravity(Gravity.CENTER);
			dtitle.setLayoutParams(rlp01);
			dtitle.setText("refresh");

			refresh.addView(dicon);
			refresh.addView(dtitle);

			row.addView(refresh);

			//<-- init
			RelativeLayout initial = new RelativeLayout(activity.getContext());
			initial.setPadding(0, 0, 0, 50);
			RelativeLayout.LayoutParams rlp10 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp10.addRule(RelativeLayout.CENTER_HORIZONTAL);

			ImageView dicon1 = new ImageView(activity.getContext());
			Drawable d3 = activity.getResources().getDrawable(getDrawableId("appbar_initialize_white.png", activity.getContext()));
			dicon1.setImageDrawable(d3);
			dicon1.setLayoutParams(rlp10);
			dicon1.setBackgroundColor(Color.parseColor("#999999"));
			dicon1.setOnTouchListener(new InitializeTouchListener());

			RelativeLayout.LayoutParams rlp11 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp11.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			TextView dtitle1 = new TextView(activity.getContext());
			dtitle1.setGravity(Gravity.CENTER);
			dtitle1.setLayoutParams(rlp11);
			dtitle1.setText("initialize");

			initial.addView(dicon1);
			initial.addView(dtitle1);

			row.addView(initial);


			dlayoutMiddle.addView(row);

			// Later children of a RelativeLayout draw on top. The footer is added last so it stays
			// above the scroll area.
			fullLayout.addView(hlayout);
			fullLayout.addView(dlayoutMiddle);
			RelativeLayout.LayoutParams hflayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
			hflayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			fullLayout.addView(hflayout, hflayoutParams);


			DisplayMetrics dm = activity.getApplicationContext().getResources().getDisplayMetrics();

			// The width is 100 dp in pixels, for example 200 px at density 2.0. The height fills
			// the parent.
			popup = new PopupWindow(
					fullLayout,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm), RelativeLayout.LayoutParams.MATCH_PARENT
			);
		}
	}

	/**
	 * Posting through runOnUiThread lets callers on other threads reach the popup, since views
	 * must be touched on the UI thread.
	 */
	public static void postToUiThread() {
		activity.runOnUiThread(new ShowPopupRunnable());
	}

	private static int getDrawableId(String values, Context context) {
		String ivalues = "";
		int lastIndex = values.lastIndexOf('.');

		if (lastIndex != -1) {
			ivalues = values.substring(0, lastIndex);
		} else {
			ivalues = values;
		}

		return context.getResources().getIdentifier(ivalues, "drawable", context.getPackageName());
	}

	/**
	 * The reference is cleared only when dismiss throws.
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

	/**
	 * Always passes false to WindowAlphaRunnable, whatever value is given.
	 */
	public static void postUiState(boolean value) {
		Runnable popupRunnable = new WindowAlphaRunnable(false);
		activity.runOnUiThread(popupRunnable);

	}

	static PopupWindow popup;

	public static synchronized PopupWindow getPopup() {
		return popup;
	}

	/**
	 * Same parsing as PacketHeader: version, minor and type come from bytes 0 to 2 and flagD from
	 * type. A null or short array leaves all of them at 0.
	 */
	public DimmingController(byte[] bytes) {
		try {
			this.version = bytes[0];
			this.minor = bytes[1];
			this.type = bytes[2];
			this.setFlagD(this.type);
		} catch (Exception e) {
			this.reset();
		}
	}

	private void reset() {
		this.version = 0;
		this.minor = 0;
		this.type = 0;
	}

	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public byte getMinor() {
		return minor;
	}

	public void setMinor(byte minor) {
		this.minor = minor;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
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
	 * Emits only the four flag bytes. version, minor and type are not written.
	 */
	public byte[] toBytes() {
		return new byte[] {this.flagA, this.flagB, this.flagC, this.flagD};
	}

}
