/*
 * Builds a dialog-style web screen with a native header bar and footer bar around the web view,
 * configured from a WebDialogProperties object in the launching intent. onCreate reads those
 * properties, sets a result intent carrying the close callback key, builds the header and footer
 * layouts and hands them to the base activity before super.onCreate runs. Header buttons and the
 * title first get default styling from the plain text fields, and then customProperties overrides
 * it through applyHeaderProperties, applyTitleProperties and applyButtonProperties. A button click
 * either moves through the web view history or finishes the activity via onClick, or, for custom
 * buttons, posts a 'Clicked' message event to JavaScript through sendClickEvent. The current left
 * and right header button backgrounds are kept in static fields so touch listeners can restore
 * them after a highlight.
 */
package com.solvador.command.webdialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.MxpDyamicJavaScriptIF;
import com.solvador.command.layout.WindowStyleHelper;
import com.solvador.command.orientation.OrientationController;
import com.solvador.command.webdialog.model.WebDialogButtonProperties;
import com.solvador.command.webdialog.model.WebDialogCustomProperties;
import com.solvador.command.webdialog.model.WebDialogProperties;
import com.solvador.command.webdialog.model.WebDialogTitleProperties;
import com.solvador.configuration.ResourceLookup;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDialogActivity extends MXPBaseActivity implements View.OnClickListener {

	/**
	 * Drawable ids of the normal left and right header button backgrounds, shared by every
	 * instance because they are static; -1 means none has been recorded, and the highlight
	 * listener restores a background only when the value is not -1.
	 */
	private static int leftButtonImage = -1;
	private static int rightButtonImage = -1;

	private Intent resultIntent;
	private Bundle resultExtras;
	private String pendingText;
	private View.OnTouchListener touchListener;
	private int dialogFlags;
	private int dialogCount;

	/**
	 * Fixed view ids, used both to find header views again with findViewById and to route clicks
	 * in onClick and customClickListener; the footer back and forward buttons use the literal ids
	 * 103 and 104.
	 */
	private static final int headerTitleId = 105;
	private static final int headerLeftButtonId = 101;
	private static final int headerRightButtonId = 102;
	/**
	 * onCreate overwrites these with values from the properties object, which may be null;
	 * hasHeaderContent and hasFooterContent treat null and "" differently.
	 */
	private String headerTitleText = "";
	private String headerBackButtonText = "";
	private String headerCloseButtonText = "";
	private String footerBackButtonText = "";
	private String footerForwardButtonText = "";
	private String headerTextAlign = "";
	private String argument = null;
    private static final int headerTitleScrollId = 17152; 
	/**
	 * Default scroll direction for a header title wider than the screen; onCreate replaces it only
	 * with a non-empty value from the properties.
	 */
	private String autoScrollDirection = "left";
	private boolean useOldTheme = false;

	// custom properties
	private WebDialogCustomProperties customProperties = null;
	/**
	 * Pressed and normal looks for buttons that have no highlighted image: the float values go to
	 * View.setAlpha, and the int values on the 0-255 scale (127 is about 0.5 x 255) go to
	 * Drawable.setAlpha on SDK versions below 16.
	 */
	float dimmedAlpha = 0.5f;
	float normalAlpha = 1f;
	int dimmedAlphaValue = 127;
	int normalAlphaValue = 255;
	/**
	 * Kept as fields so the header touch listeners created in createHeaderLayout can reach these
	 * buttons.
	 */
	Button closeButton = null;
	Button backButton = null;

	private OrientationController orientationHelper = null;
	private View.OnClickListener customClickListener = null;

	/**
	 * Synchronized on the class, so writes from different instances go through one lock.
	 */
	private synchronized static void setLeftButtonImage(int leftButtonImage) {

		WebDialogActivity.leftButtonImage = leftButtonImage;
		
	}

	private synchronized static void setRightButtonImage(int rightButtonImage) {

		WebDialogActivity.rightButtonImage = rightButtonImage;
	}

	/**
	 * Returns false only when all three header strings and all three custom header entries are
	 * null; an empty string still counts as content, so a header is built.
	 */
	private boolean hasHeaderContent() {
		return ((headerTitleText == null && headerBackButtonText == null
				&& headerCloseButtonText == null
				&& customProperties.headerLeftButton == null
				&& customProperties.headerRightButton == null && customProperties.headerTitle == null) ? false
				: true);
	}

	/**
	 * Shows a footer only when both strings are non-null and at least one is non-empty; for
	 * example, back "Back" with forward "" gives true, and createFooterLayout then adds only the
	 * back button, while back null gives false.
	 */
	private boolean hasFooterContent() {
		return ((footerBackButtonText == null
				|| footerForwardButtonText == null
				|| ("".equals(footerBackButtonText) && "".equals(footerForwardButtonText))) ? false
				: true);
	}

	/**
	 * Strips everything from the last period so a file name maps to a resource name, e.g.
	 * "close.png" becomes "close"; getIdentifier returns 0 when no drawable has that name.
	 */
	private static int getDrawableResourceId(String resourcePath, Context context) {
		String resource = resourcePath;
		int lastPeriod = resourcePath.lastIndexOf('.');
		if (lastPeriod != -1) {
			resource = resourcePath.substring(0, lastPeriod);
		}

		return context.getResources().getIdentifier(resource, "drawable", context.getPackageName());
	}
	
	/**
	 * Sends a JSON object such as {"eventSourceType":"HeaderLButton","eventType":"Clicked"} to
	 * Mxp.fireMessageEvent with false as the third argument; if the JSON cannot be built, the
	 * exception is reported and logged and no script is sent.
	 */
	public final void sendClickEvent(String sourceType)
	{
		try
		{
			JSONObject result = new JSONObject();
			result.put("eventSourceType", sourceType);
			result.put("eventType", "Clicked");
			super.sendJavascript("Mxp.fireMessageEvent('webdialog', " + result.toString() + ", false);");
		} catch (JSONException ex)
		{
    		MXPReportHandler.getInstance().reportException(ex);
			LogUtil.log("WebDialogActivity", ex);
		}
	}

	/**
	 * Order matters here: the header and footer layouts and the dynamic JavaScript are handed to
	 * the base class before super.onCreate runs, and the window flags are applied only after it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		LogUtil.log("WebDialogActivity", "onCreate call");

		MxpBaseDelegator mxpBaseDelegator = getMxpBaseDelegator();
		
		// Set a custom click listener for the buttons
		customClickListener = new View.OnClickListener() {
			public final void onClick(View v) {
				switch (v.getId()) {
				
				case headerLeftButtonId:
					sendClickEvent("HeaderLButton");
					break;

				case headerRightButtonId:
					sendClickEvent("HeaderRButton");
					break;

				case 103:
					if(appView.canGoBack()) {
						appView.getEngine().goBack();
					}
					break;

				case 104:
					if(((MXPSystemWebViewEngine)appView.getEngine()).canGoForward())
					{
						((MXPSystemWebViewEngine)appView.getEngine()).goForward();
					}
					break;
				}
			}
		};

		// Restores the orientation recorded in OrientationController's static lastOrientation.
		orientationHelper = new OrientationController(this);
		int lastOrientation = OrientationController.lastOrientation;
		orientationHelper.setOrientation(lastOrientation);
		
		resultExtras = new Bundle();
		resultIntent = new Intent();

		Intent intnt = getIntent();
		Bundle b = intnt.getExtras();

		// The intent must carry a WebDialogProperties under "properties"; a missing extras bundle
		// or entry is not checked for here.
		WebDialogProperties properties = (WebDialogProperties) b
				.getSerializable("properties");

		headerTitleText = properties.headerTitleText;
		headerBackButtonText = properties.headerBackButtonText;
		headerCloseButtonText = properties.headerCloseButtonText;
		footerBackButtonText = properties.footerBackButtonText;
		footerForwardButtonText = properties.footerForwardButtonText;
		headerTextAlign = properties.headerTextAlign;
		argument = properties.argument;
		useOldTheme = properties.useOldTheme;
		// Only a non-null, non-empty direction replaces the "left" default.
		if (properties.autoScrollDirection != null && !"".equals(properties.autoScrollDirection))
		{
			autoScrollDirection = properties.autoScrollDirection;
		}
		customProperties = properties.custom;
		
		// The result is set to RESULT_OK right away, carrying the close callback key copied from
		// the launching intent, so the caller receives it however the activity later finishes;
		// resultExtras is still empty at this point.
		resultIntent.putExtra(WebDialogKeys.closeCBKey, intnt.getStringExtra(WebDialogKeys.closeCBKey));
		resultIntent.putExtras(resultExtras);
		setResult(RESULT_OK, resultIntent);

		setMainActivity(false);
		
		// A null layout passed to the base class means that bar is not shown.
		RelativeLayout headerLayout = hasHeaderContent() ? createHeaderLayout()
				: null;
		RelativeLayout footerLayout = hasFooterContent() ? createFooterLayout()
				: null;

		super.setHeaderLayout(headerLayout);
		super.setFooterLayout(footerLayout);
		
		// argument is inserted into the script as raw text, so it must already be a valid
		// JavaScript expression such as a JSON object literal; this event passes true where
		// sendClickEvent passes false.
		if (argument != null)
		{
			mxpBaseDelegator.addDynamicJavaScript(new MxpDyamicJavaScriptIF() {
				@Override
				public void execute(MxpBaseDelegator delegator) {
					delegator.sendJavascript("Mxp.fireMessageEvent('webdialog', " + argument + ", true);");
				}
			});
		}
		
		super.onCreate(savedInstanceState);
		
		WindowStyleHelper styleHelper = new WindowStyleHelper(this);
		styleHelper.applyWindowFlags();
	}

	/* apply button properties from WebDialogButtonProperties object */
	private void applyButtonProperties(WebDialogButtonProperties wdbp,
			final Button button) {
		// A null text clears the label instead of keeping the text set by createButton.
		if (wdbp.text != null) {
			button.setText(wdbp.text);
		} else {
			button.setText("");
		}

		// The image becomes the background and is also stored in the matching static field, so the
		// highlight touch listener can restore it when the button is released.
		if (wdbp.image != null) {
			int resourceId = getDrawableResourceId(wdbp.image, this);
			button.setBackgroundResource(resourceId);
			if (button.getId() == headerLeftButtonId) {
				setLeftButtonImage(resourceId);
			}
			else if (button.getId() == headerRightButtonId) {
				setRightButtonImage(resourceId);
			}
		}

		if (wdbp.font != null) {

			button.setTypeface(ResourceLookup.getTypeface(wdbp.font, this));

		}	
		// A size of zero or less keeps the existing size, which is 16 sp from createButton.
		if (wdbp.fontSize > 0) {
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, wdbp.fontSize);
		}

		if (wdbp.textColor != null) {
			button.setTextColor(ResourceLookup.parseColor(wdbp.textColor));
		}
		// Alignment comes from the button's own textAlign, then the dialog-wide headerTextAlign,
		// then center, and unknown values also fall back to center; the chosen value is written
		// back to the left entry for the left id and to the right entry for any other id. Example:
		// wdbp.textAlign null and headerTextAlign "right" give RIGHT|CENTER_VERTICAL and store
		// "right".
		if (wdbp.textAlign != null) {			
			if (wdbp.textAlign.equals("left")){
				button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			}else if (wdbp.textAlign.equals("center")){		
				button.setGravity(Gravity.CENTER);
			}else if (wdbp.textAlign.equals("right")){
				button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			}else{
				button.setGravity(Gravity.CENTER);
			}
			if (button.getId() == headerLeftButtonId) {
				this.customProperties.headerLeftButton.textAlign=wdbp.textAlign;
			} else {
				this.customProperties.headerRightButton.textAlign=wdbp.textAlign;
			}
		} else {
			if (this.headerTextAlign != null)
			{
				if (this.headerTextAlign.equals("left")){
					button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				}else if (this.headerTextAlign.equals("center")){		
					button.setGravity(Gravity.CENTER);
				}else if (this.headerTextAlign.equals("right")){
					button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				}else{
					button.setGravity(Gravity.CENTER);
				}
				if (button.getId() == headerLeftButtonId) {
					this.customProperties.headerLeftButton.textAlign=this.headerTextAlign;
				} else {
					this.customProperties.headerRightButton.textAlign=this.headerTextAlign;
				}				
			}
			else
			{
				button.setGravity(Gravity.CENTER);
				if (button.getId() == headerLeftButtonId) {
					this.customProperties.headerLeftButton.textAlign = "center";
				} else {
					this.customProperties.headerRightButton.textAlign = "center";
				}	
			}
		}
		
		// With a highlighted image, ACTION_DOWN swaps the background to it, and ACTION_UP restores
		// the stored static image if one was recorded. Every path returns false, so the click
		// listener still receives the touch.
		if (wdbp.highlightedImage != null) {
			final int highlightedImage = getDrawableResourceId(
					wdbp.highlightedImage, this);
			button.setOnTouchListener(new View.OnTouchListener() {

				private WebDialogActivity activity;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (v.getId() == headerLeftButtonId && event.getAction() == MotionEvent.ACTION_DOWN)
					{
						button.setBackgroundResource(highlightedImage);
					}
					else if (v.getId() == headerLeftButtonId && event.getAction() == MotionEvent.ACTION_UP)
					{
						if (WebDialogActivity.getLeftButtonImage() != -1)
							button.setBackgroundResource(WebDialogActivity.getLeftButtonImage());
						button.invalidate();
						return false;
					}
					else if (v.getId() == headerRightButtonId && event.getAction() == MotionEvent.ACTION_DOWN)
					{
						button.setBackgroundResource(highlightedImage);
					}
					else if (v.getId() == headerRightButtonId && event.getAction() == MotionEvent.ACTION_UP)
					{
						if (WebDialogActivity.getRightButtonImage() != -1)
							button.setBackgroundResource(WebDialogActivity.getRightButtonImage());
					}
					else
					{
						return false;
					}
					button.invalidate();
					return false;
				}

			});

		} else {
			
			// Without a highlighted image, pressing dims the button to half opacity and releasing
			// restores full opacity; the listener returns false so clicks still fire.
			final WebDialogActivity activity = this;
			
			button.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							if (Build.VERSION.SDK_INT < 16)
							{
								Drawable background = button.getBackground();
								if (background != null)
								{
									background.setAlpha(activity.dimmedAlphaValue);
								}
							}
							else
							{
								button.setAlpha(activity.dimmedAlpha);
							}
							button.invalidate();
							break;
						case MotionEvent.ACTION_UP:
							if (Build.VERSION.SDK_INT < 16)
							{
								Drawable background = button.getBackground();
								if (background != null)
								{
									background.setAlpha(activity.normalAlphaValue);	
								}
							}
							else
							{
								button.setAlpha(activity.normalAlpha);	
							}
							button.invalidate();
							break;
					}
					return false;
				}
			});
		}

		// Check if the button is hidden and if so, make it visible
		if (button.getVisibility() != View.VISIBLE)
			button.setVisibility(View.VISIBLE);

		button.setClickable(true);		
		// useCustomClickEvent routes clicks to customClickListener, which reports them to
		// JavaScript, instead of onClick, which navigates or finishes.
		if (wdbp.useCustomClickEvent) {
			button.setOnClickListener(customClickListener);
		} else {
			button.setOnClickListener(this);
		}
	}

	/* apply title properties from WebDialogTitleProperties object */
	private void applyTitleProperties(WebDialogTitleProperties wdtp,
			TextView htitle) {
		// A null text clears the title rather than keeping headerTitleText.
		if (wdtp.text != null) {
			htitle.setText(wdtp.text);
		} else {
			htitle.setText("");
		}

		if (wdtp.image != null) {
			int resId = getDrawableResourceId(wdtp.image, this);
			htitle.setBackgroundResource(resId);
		}

		if (wdtp.font != null) {
			htitle.setTypeface(ResourceLookup.getTypeface(wdtp.font, this));
		}

		if (wdtp.fontSize > 0) {
			htitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, wdtp.fontSize);
		}

		if (wdtp.textColor != null) {
			htitle.setTextColor(ResourceLookup.parseColor(wdtp.textColor));
		}
		// In createHeaderLayout the title sits in a HorizontalScrollView inside a FrameLayout, so
		// the colour lands on that title container; with any other nesting the colour is skipped.
		if (wdtp.backgroundColor != null) {
			if(htitle.getParent().getParent() instanceof FrameLayout) {
				((FrameLayout)htitle.getParent().getParent()).setBackgroundColor(ResourceLookup.parseColor(wdtp.backgroundColor));
			}			
		}
		// The value is compared case-insensitively with "true"; any other value makes the title
		// INVISIBLE, so it still keeps its space in the layout.
		if (wdtp.visible != null) {
			if(wdtp.visible.toLowerCase().equals("true")){
				htitle.setVisibility(View.VISIBLE);
			}else{
				htitle.setVisibility(View.INVISIBLE);
			}				
		}

		// Same order as for buttons: the title's own textAlign, then headerTextAlign, then center,
		// with the result stored back into customProperties.headerTitle.
		if (wdtp.textAlign != null) {			
			if (wdtp.textAlign.equals("left")){
				htitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			}else if (wdtp.textAlign.equals("center")){		
				htitle.setGravity(Gravity.CENTER);
			}else if (wdtp.textAlign.equals("right")){
				htitle.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			}else{
				htitle.setGravity(Gravity.CENTER);
			}
			if (htitle.getId() == headerTitleId) {
				this.customProperties.headerTitle.textAlign=wdtp.textAlign;				
			} else {
				this.customProperties.headerTitle.textAlign=wdtp.textAlign;				
			}
		}else {
			if (this.headerTextAlign != null)
			{
				if (this.headerTextAlign.equals("left")){
					htitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				}else if (this.headerTextAlign.equals("center")){		
					htitle.setGravity(Gravity.CENTER);
				}else if (this.headerTextAlign.equals("right")){
					htitle.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				}else{
					htitle.setGravity(Gravity.CENTER);
				}
				if (htitle.getId() == headerTitleId) {
					this.customProperties.headerTitle.textAlign=this.headerTextAlign;				
				} else {
					this.customProperties.headerTitle.textAlign=this.headerTextAlign;				
				}			
			}
			else
			{
				htitle.setGravity(Gravity.CENTER);
				if (htitle.getId() == headerTitleId) {
					this.customProperties.headerTitle.textAlign="center";		
				} else {
					this.customProperties.headerTitle.textAlign="center";		
				}				
			}
		}		
	}
	

	/* apply custom properties to header layout in Create */
	private RelativeLayout applyHeaderProperties(RelativeLayout headerLayout) {
		// After restyling, the title width is checked again because text or font may have changed,
		// and scrolling restarts with the custom direction or stops.
		if (this.customProperties.headerTitle != null) {
			TextView htitle = (TextView) headerLayout.findViewById(headerTitleId);
	        HorizontalScrollView titleScroll = (HorizontalScrollView) headerLayout.findViewById(headerTitleScrollId);
			WebDialogTitleProperties wdtp = this.customProperties.headerTitle;
			applyTitleProperties(wdtp, htitle);
			if (TextScrollHelper.isTextWiderThanScreen(htitle, this))
			{
				TextScrollHelper.startScrolling(htitle, this.customProperties.headerTitle.autoScrollDirection);				
			}
			else
			{
		        TextScrollHelper.stopScrolling(htitle, titleScroll);
			}
		}

		if (this.customProperties.headerLeftButton != null) {
			final Button headerLeftButton = (Button) headerLayout.findViewById(headerLeftButtonId);
			WebDialogButtonProperties wdbp = this.customProperties.headerLeftButton;
			applyButtonProperties(wdbp, headerLeftButton);
			
		}

		if (this.customProperties.headerRightButton != null) {
			final Button headerRightButton = (Button) headerLayout.findViewById(headerRightButtonId);
			WebDialogButtonProperties wdbp = this.customProperties.headerRightButton;
			applyButtonProperties(wdbp, headerRightButton);
			
		}
		
		// The colour may omit the leading '#', so "1A2B3C" becomes "#1A2B3C"; Color.parseColor
		// throws IllegalArgumentException for a string it cannot parse.
		if (this.customProperties.headerColor != null) {
			String headerColor = this.customProperties.headerColor;
			if (!headerColor.startsWith("#"))
			    headerColor = "#" + headerColor;
			
			int color = Color.parseColor(headerColor);
			headerLayout.setBackgroundColor(color);
		}
		
		return headerLayout;
	}

	/**
	 * Both header buttons are always created and added, even with empty text, where they are just
	 * INVISIBLE, so the title's LEFT_OF and RIGHT_OF rules always have anchor views.
	 */
	private RelativeLayout createHeaderLayout() {
		RelativeLayout toolBar = new RelativeLayout(this);
		toolBar.setBackgroundResource(getResources().getIdentifier("m_pageheader_bg", "drawable", getPackageName()));
		toolBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		backButton = createButton(headerLeftButtonId,
				headerBackButtonText, RelativeLayout.ALIGN_PARENT_LEFT, -1);
		// The stock drawable, click listener and dimming listener are set only when there is back
		// text; the drawable id is recorded as the left image for later restoring.
		if (!"".equals(headerBackButtonText)) {
			int leftBtnResId = getResources().getIdentifier("m_back_btn", "drawable", getPackageName());
			backButton.setBackgroundResource(leftBtnResId);
			backButton.setOnClickListener(this);
			backButton.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							if (Build.VERSION.SDK_INT < 16)
							{
								Drawable background = backButton.getBackground();
								if (background != null)
								{
									background.setAlpha(dimmedAlphaValue);
								}
							}
							else
							{
								backButton.setAlpha(dimmedAlpha);
							}
							backButton.invalidate();
							break;
						case MotionEvent.ACTION_UP:
							if (Build.VERSION.SDK_INT < 16)
							{
								Drawable background = backButton.getBackground();
								if (background != null)
								{
									background.setAlpha(normalAlphaValue);	
								}
							}
							else
							{
								backButton.setAlpha(normalAlpha);	
							}
							backButton.invalidate();
							break;
					}
					return false;
				}
			});

			setLeftButtonImage(leftBtnResId);
			
		}
		closeButton = createButton(headerRightButtonId,
				headerCloseButtonText, RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		// Same setup as the back button, with a different stock drawable recorded as the right
		// image.
		if (!"".equals(headerCloseButtonText)) {
			int rightBtnResId = getResources().getIdentifier("m_pageheader_btn", "drawable", getPackageName());
			closeButton.setBackgroundResource(rightBtnResId);
			closeButton.setOnClickListener(this);
			closeButton.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							if (Build.VERSION.SDK_INT < 16)
							{
								Drawable background = closeButton.getBackground();
								if (background != null)
								{
									background.setAlpha(dimmedAlphaValue);
								}
							}
							else
							{
								closeButton.setAlpha(dimmedAlpha);
							}
							closeButton.invalidate();
							break;
						case MotionEvent.ACTION_UP:
							if (Build.VERSION.SDK_INT < 16)
							{
								Drawable background = closeButton.getBackground();
								if (background != null)
								{
									background.setAlpha(normalAlphaValue);	
								}
							}
							else
							{
								closeButton.setAlpha(normalAlpha);	
							}
							closeButton.invalidate();
							break;
					}
					return false;
				}
			});

			setRightButtonImage(rightBtnResId);
		}

		TextView title = createTitleView(headerTitleId, headerTitleText);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleParams.setMargins(10, 0, 10, 0);
        // The title container sits vertically centred between the two header buttons, with 10 px
        // margins on each side.
        titleParams.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
        titleParams.addRule(RelativeLayout.RIGHT_OF, backButton.getId());

        FrameLayout titleContainer = new FrameLayout(this);
        titleContainer.setLayoutParams(titleParams);
        
        HorizontalScrollView titleScroll = new HorizontalScrollView(this);
        titleScroll.setId(headerTitleScrollId);
        
	    titleScroll.addView(title);
        titleScroll.setVerticalScrollBarEnabled(false);
        titleScroll.setHorizontalScrollBarEnabled(false);
        titleScroll.setFillViewport(true);
        
        // Returns false, so touches still reach the scroll view's own handling.
        titleScroll.setOnTouchListener(new View.OnTouchListener() {
						
			public boolean onTouch(View v, MotionEvent event) {
				
				if (v.getId() == headerLeftButtonId && event.getAction() == MotionEvent.ACTION_DOWN)
				{
					setLeftButtonImage(WebDialogActivity.getLeftButtonImage());
				}
				return false;

			}
		});        

        // Scrolls only when the text is wider than the screen, in the default direction;
        // applyHeaderProperties checks this again for a custom title.
        if (TextScrollHelper.isTextWiderThanScreen(title, this))
		{
			TextScrollHelper.startScrolling(title, this.autoScrollDirection);				
		}
		else
		{
	        TextScrollHelper.stopScrolling(title, titleScroll);
		}
        titleContainer.addView(titleScroll);

		toolBar.addView(backButton);
		toolBar.addView(closeButton);
		toolBar.addView(titleContainer);

		// Custom properties are applied last so they override the defaults set above.
		if (this.customProperties != null) {
			toolBar = applyHeaderProperties(toolBar);
		}

		return toolBar;
	}

	private RelativeLayout createFooterLayout() {
		RelativeLayout toolBar = new RelativeLayout(this);
		toolBar.setBackgroundResource(getResources().getIdentifier("m_footer_bg", "drawable", getPackageName()));
		toolBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));


		// Each footer button is created only when its text is non-empty.
		if (!"".equals(footerBackButtonText)) {
			Button backButton = createButton(103,
					footerBackButtonText, RelativeLayout.ALIGN_PARENT_LEFT, -1);
			int resId = getResources().getIdentifier("m_back_btn", "drawable", getPackageName());
			backButton.setBackgroundResource(resId);
			backButton.setOnClickListener(this);
			toolBar.addView(backButton);
		}

		if (!"".equals(footerForwardButtonText)) {
			// The forward button is placed to the right of the view with id 103, the footer back
			// button.
			Button forwardButton = createButton(104,
					footerForwardButtonText, RelativeLayout.RIGHT_OF,
					103);
			int resId = getResources().getIdentifier("m_forward_btn", "drawable", getPackageName());
			forwardButton.setBackgroundResource(resId);
			forwardButton.setOnClickListener(this);
			toolBar.addView(forwardButton);
		}
		
		return toolBar;
	}

	/**
	 * position is a RelativeLayout rule: LEFT_OF and RIGHT_OF need the anchor relativeToId, while
	 * other rules such as ALIGN_PARENT_LEFT take no anchor, so callers pass -1.
	 */
	private Button createButton(int buttonId, 
			                    String text,
			                    int position, 
			                    int relativeToId) 
	{
		Button button = null;
		if (useOldTheme)
		{
			// With useOldTheme, the button is built from a context wrapped in the device default
			// DayNight theme.
			Context contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_DayNight);
			button = new Button(contextThemeWrapper);	
		}
		else
		{
			button = new Button(this);
		}

		button.setId(buttonId);
		// Empty or null text leaves the button INVISIBLE but still laid out, so it keeps its place
		// as a layout anchor.
		if(text!=null && !text.equals("")){
			button.setVisibility(View.VISIBLE);
			button.setText(text);				
			// setTextSize(float) uses sp units.
			button.setTextSize(16);				
			button.setTextColor(Color.WHITE);	
			if ("left".equals(headerTextAlign))
			{
				button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);	
			}				
			else if ("center".equals(headerTextAlign))				
			{
				button.setGravity(Gravity.CENTER);					
			}				
			else if ("right".equals(headerTextAlign))				
			{
				button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);			
			}
			else
			{
				button.setGravity(Gravity.CENTER);
			}
		}else{
			button.setVisibility(View.INVISIBLE);
		}

		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (position == RelativeLayout.LEFT_OF || position == RelativeLayout.RIGHT_OF) {
			buttonParams.addRule(position, relativeToId);
		} else {
			buttonParams.addRule(position);
		}

		buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);

		button.setLayoutParams(buttonParams);

		return button;
	}

	private TextView createTitleView(int titleId, String text) {
		TextView title = new TextView(this);
		title.setId(titleId);
		title.setTextColor(Color.WHITE);
		title.setText(text);
		title.setTextSize(20);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 makes the marquee repeat without end, and setSelected(true) is
		// needed for a marquee to run without focus.
		title.setMarqueeRepeatLimit(-1);		
		title.setSelected(true);
		if ("left".equals(headerTextAlign))
		{
			title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		else if ("center".equals(headerTextAlign))
		{
			title.setGravity(Gravity.CENTER);
		}
		else if ("right".equals(headerTextAlign))
		{
			title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
		else
		{
			title.setGravity(Gravity.CENTER);
		}

		// MATCH_PARENT together with the scroll view's setFillViewport lets a short title fill the
		// bar so the gravity can take effect.
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		title.setLayoutParams(titleParams);

		return title;
	}

	/**
	 * Handles clicks on the header and footer buttons.
	 *
	 * @param v The view that was clicked.
	 */
	public void onClick(View v) {
		// The left header button goes back in history, or finishes the activity when there is no
		// history, while the right header button always finishes; footer ids 103 and 104 only step
		// through history.
		WebView appView = this.getMxpBaseDelegator().getAppView();
		
    	switch(v.getId()) {
		case headerLeftButtonId:
			if(appView.canGoBack()){
				appView.goBack();
			}
			else{
				finish();
			}
			break;

		case headerRightButtonId:
			finish();
			break;

		case 103:
			if(appView.canGoBack()){
				appView.goBack();
			}
			break;

		case 104:
			if(appView.canGoForward()){
				appView.goForward();
			}
			break;
		}
	}
	
	/**
	 * Static accessors, so code outside this activity can read the recorded button images and the
	 * fixed header view ids.
	 */
	public static int getLeftButtonImage() {
		return leftButtonImage;
	}
	
	public static int getRightButtonImage() {
		return rightButtonImage;
	}
	
	public static int getHeaderTitleId() {
		return headerTitleId;
	}
	
	public static int getHeaderTitleScrollId() {
		return headerTitleScrollId;
	}
	
	public static int getHeaderLeftButtonId() {
		return headerLeftButtonId;
	}
	
	public static int getHeaderRightButtonId() {
		return headerRightButtonId;
	}
}
