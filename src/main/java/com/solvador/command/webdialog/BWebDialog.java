/*
 * Bridges JavaScript calls to a native web dialog. The open action resolves a page URL, packs the
 * header and footer options into an Intent with a WebDialogProperties model, seeds
 * WebDialogStateStore and starts WebDialogActivity for a result. While the dialog is up, the set
 * actions restyle the header title and the left and right header buttons on the UI thread, then
 * copy each applied value into the store. The get actions answer from that store rather than from
 * the views. Close data is held in a static field, and onActivityResult restores orientation and
 * window flags before calling the page's close callback with that data.
 */
package com.solvador.command.webdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.layout.WindowStyleHelper;
import com.solvador.command.orientation.OrientationController;
import com.solvador.command.webdialog.model.WebDialogButtonProperties;
import com.solvador.command.webdialog.model.WebDialogCustomProperties;
import com.solvador.command.webdialog.model.WebDialogProperties;
import com.solvador.command.webdialog.model.WebDialogTitleProperties;
import com.solvador.configuration.ResourceLookup;
import com.solvador.log.LogUtil;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.ResourceUpdateUtil;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields such as activity and propertiesApplied belong to one plugin instance.
 * closeRequestCode and closeCallbackData are static, so every instance of this class shares them.
 */
public class BWebDialog extends CordovaPlugin {
    /**
     * Request code that open passes when it launches the dialog, and that onActivityResult matches
     * before it sends the close callback. A result with any other code skips the callback, but
     * orientation and window flags are still restored.
     */
    private static int closeRequestCode = 3920349;
    private WebView webView;
    private LinearLayout layout;
    private String cachedUrl;
    /**
     * Set once in initialize from the Cordova host. Every action uses it to reach the root layout,
     * post UI work and send JavaScript, so execute relies on initialize having run first.
     */
    MxpActivity activity = null;
    /**
     * Payload handed to the close callback. Being static, it belongs to whichever dialog closes
     * next, which is why open clears it before each launch. It is joined into the JavaScript text
     * by string concatenation, so a null payload becomes the literal argument null.
     */
    private static JSONObject closeCallbackData = null;
    /**
     * Outcome flag that the UI-thread runnables of the three set actions write, and that execute
     * reads after its one-second pause. The three actions share it, so a reply reflects the last
     * value any of their runnables stored.
     */
    boolean propertiesApplied = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast requires the Cordova host to be an MxpActivity. Any other host throws
        // ClassCastException here, before super.initialize is reached.
        activity = (MxpActivity) cordova.getActivity();
        super.initialize(cordova, webView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Synchronized on the class because open, setCloseCallbackData and close all write the same
     * static field, possibly from different plugin calls.
     */
    private static synchronized void setCloseCallbackData(JSONObject callbackData) {
        closeCallbackData = callbackData;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        LogUtil.log("BWebDialog", "execute call, action : " + action + ", data : " + data.toString());
        try {
            // open: the data array is positional. Index 0 is the page URL, index 1 the options
            // object and index 2 the name of the JavaScript function to call on close. A missing
            // or mistyped entry throws JSONException, which the outer catch turns into an error
            // reply.
            if (action.equals("open")) {

                // WebDialog 상태를 보관하는 Store를 초기화한다.
                WebDialogStateStore.reset();

                // The explicit Intent targets WebDialogActivity. It is launched only after every
                // option below has parsed, so a malformed option ends the call before any dialog
                // appears, although the store has already been reset by then.
                final Intent intent = new Intent(this.activity, WebDialogActivity.class);
                WebDialogProperties properties = new WebDialogProperties();
                // The host's requested orientation is saved before launch, so that
                // onActivityResult can put it back through OrientationController.lastOrientation
                // once the dialog returns.
                OrientationController.setLastOrientation(this.activity.getRequestedOrientation());

                // Drops any payload left by an earlier dialog. A dialog closed without
                // setCloseCallbackData or close data therefore calls its callback with null.
                setCloseCallbackData(null);

                // The URL may be absolute or relative. Only its scheme prefix decides, in the
                // block below, whether it is rewritten.
                String url = data.getString(0);
                JSONObject options = data.getJSONObject(1);
                final String closeCB = data.getString(2);

                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    if (MxpBaseProperties.useResourcePatch || R2DeviceEngineStatus.isDebuggable) {
                        url = "file://"
                                + ResourceUpdateUtil.rootDir.toString()
                                + File.separator
                                + ResourceUpdateUtil.resourceDirName + File.separator + url;
                    } else {
                        url = "file:///android_asset/www/" + url;
                    }
                }

                LogUtil.log("BWebDialog", "option = " + options.toString());

                // The resolved URL and the callback name go to the dialog as extras.
                // onActivityResult later reads the callback name from the returned Intent under
                // the literal key closeCB.
                intent.putExtra(WebDialogKeys.urlKey, url);
                intent.putExtra(WebDialogKeys.closeCBKey, closeCB);

                intent.putExtra(WebDialogKeys.isInvokeKey, true);
                intent.putExtra(WebDialogKeys.webDialogCallKey, true);

                // Plain header options are copied only when hasValue accepts them, so a missing
                // key, a JSON null, the string null or an empty string keeps the model's default.
                // The three header texts also seed the store, so the get actions can report them
                // before any set call.
                if (hasValue(options, WebDialogKeys.headerTitleTextKey)) {
                    properties.headerTitleText = options.getString(WebDialogKeys.headerTitleTextKey);
                    WebDialogStateStore.titleState.put(WebDialogKeys.textKey, properties.headerTitleText);
                }
                if (hasValue(options, WebDialogKeys.headerBackButtonTextKey)) {
                    properties.headerBackButtonText = options.getString(WebDialogKeys.headerBackButtonTextKey);
                    WebDialogStateStore.leftButtonState.put(WebDialogKeys.textKey, properties.headerBackButtonText);
                }
                if (hasValue(options, WebDialogKeys.headerCloseButtonTextKey)) {
                    properties.headerCloseButtonText = options.getString(WebDialogKeys.headerCloseButtonTextKey);
                    WebDialogStateStore.rightButtonState.put(WebDialogKeys.textKey, properties.headerCloseButtonText);
                }
                // Footer texts go only into the properties model. The store tracks just the header
                // title and the two header buttons, so no get action reports footer values.
                if (hasValue(options, WebDialogKeys.footerBackButtonTextKey)) {
                    properties.footerBackButtonText = options.getString(WebDialogKeys.footerBackButtonTextKey);
                }
                if (hasValue(options, WebDialogKeys.footerForwardButtonTextKey)) {
                    properties.footerForwardButtonText = options.getString(WebDialogKeys.footerForwardButtonTextKey);
                }

                // Header alignment is passed to the dialog through the model only. It is not
                // written to titleState, so getHeaderTitleProperties shows a textAlign only if a
                // custom title or a later set call supplied one.
                if (hasValue(options, WebDialogKeys.headerTextAlignKey)) {
                    properties.headerTextAlign = options.getString(WebDialogKeys.headerTextAlignKey);
                }

                // Custom block: each section that is present clears its store map and rebuilds it
                // from the parsed section, which overrides the plain header text stored above. For
                // example, headerTitleText Home plus custom.headerTitle holding only fontSize 18
                // leaves titleState with fontSize 18 and visible true, and no text.
                if (hasValue(options, WebDialogKeys.customKey)) {
                    JSONObject customOptions = options.getJSONObject(WebDialogKeys.customKey);
                    WebDialogCustomProperties webDialogCustomProperties = new WebDialogCustomProperties();

                    if (hasValue(customOptions, WebDialogKeys.headerTitleKey)) {
                        WebDialogStateStore.titleState.clear();
                        // parseTitleProperties fills a missing visible with true, so the visible
                        // entry is always written for a custom title, even when the payload leaves
                        // it out.
                        webDialogCustomProperties.headerTitle = parseTitleProperties(customOptions.getJSONObject(WebDialogKeys.headerTitleKey));

                        if (webDialogCustomProperties.headerTitle.text != null) {
                            WebDialogStateStore.titleState.put(WebDialogKeys.textKey,
                                    webDialogCustomProperties.headerTitle.text);
                        }

                        if (webDialogCustomProperties.headerTitle.image != null) {
                            WebDialogStateStore.titleState.put(WebDialogKeys.imageKey,
                                    webDialogCustomProperties.headerTitle.image);
                        }

                        if (webDialogCustomProperties.headerTitle.font != null) {
                            WebDialogStateStore.titleState.put(WebDialogKeys.fontKey,
                                    webDialogCustomProperties.headerTitle.font);
                        }

                        // fontSize is stored for any value except -1, so 0 or a negative size from
                        // the options is kept here. The set actions, by contrast, apply and store
                        // only positive sizes.
                        if (webDialogCustomProperties.headerTitle.fontSize != -1) {
                            WebDialogStateStore.titleState.put(WebDialogKeys.fontSizeKey,
                                    webDialogCustomProperties.headerTitle.fontSize);
                        }

                        if (webDialogCustomProperties.headerTitle.textColor != null) {
                            WebDialogStateStore.titleState.put(WebDialogKeys.textColorKey,
                                    webDialogCustomProperties.headerTitle.textColor);
                        }

                        if (webDialogCustomProperties.headerTitle.backgroundColor != null) {
                            WebDialogStateStore.titleState.put(WebDialogKeys.backgroundColorKey,
                                    webDialogCustomProperties.headerTitle.backgroundColor);
                        }

                        // visible is stored as the raw string from the payload, for example false
                        // or FALSE. The set actions compare it case-insensitively against true
                        // when they apply it.
                        if (webDialogCustomProperties.headerTitle.visible != null) {
                            WebDialogStateStore.titleState.put(WebDialogKeys.visibleKey,
                                    webDialogCustomProperties.headerTitle.visible);
                        }

                        if (webDialogCustomProperties.headerTitle.textAlign != null) {
                            WebDialogStateStore.titleState.put(WebDialogKeys.textAlignKey,
                                    webDialogCustomProperties.headerTitle.textAlign);
                        }

                        // Scroll direction is recorded for the get action only. Scrolling itself
                        // is started by the dialog or by setHeaderTitleProperties.
                        if (webDialogCustomProperties.headerTitle.autoScrollDirection != null) {
                            WebDialogStateStore.titleState.put(WebDialogKeys.autoScrollDirectionKey,
                                    webDialogCustomProperties.headerTitle.autoScrollDirection);
                        }
                    }
                    // The left button is rebuilt the same way, with highlightedImage in place of
                    // background colour and scroll direction. Images are stored exactly as given,
                    // without the suffix check that the set actions apply.
                    if (hasValue(customOptions, WebDialogKeys.headerLeftButtonKey)) {
                        WebDialogStateStore.leftButtonState.clear();
                        webDialogCustomProperties.headerLeftButton = parseButtonProperties(customOptions.getJSONObject(WebDialogKeys.headerLeftButtonKey));

                        if (webDialogCustomProperties.headerLeftButton.text != null) {
                            WebDialogStateStore.leftButtonState.put(WebDialogKeys.textKey,
                                    webDialogCustomProperties.headerLeftButton.text);
                        }

                        if (webDialogCustomProperties.headerLeftButton.image != null) {
                            WebDialogStateStore.leftButtonState.put(WebDialogKeys.imageKey,
                                    webDialogCustomProperties.headerLeftButton.image);
                        }

                        if (webDialogCustomProperties.headerLeftButton.font != null) {
                            WebDialogStateStore.leftButtonState.put(WebDialogKeys.fontKey,
                                    webDialogCustomProperties.headerLeftButton.font);
                        }

                        if (webDialogCustomProperties.headerLeftButton.fontSize != -1) {
                            WebDialogStateStore.leftButtonState.put(WebDialogKeys.fontSizeKey,
                                    webDialogCustomProperties.headerLeftButton.fontSize);
                        }

                        if (webDialogCustomProperties.headerLeftButton.textColor != null) {
                            WebDialogStateStore.leftButtonState.put(WebDialogKeys.textColorKey,
                                    webDialogCustomProperties.headerLeftButton.textColor);
                        }

                        // A highlighted image of any name is stored here.
                        // setHeaderLeftButtonProperties stores one only if it ends in .png, .jpg
                        // or .jpeg.
                        if (webDialogCustomProperties.headerLeftButton.highlightedImage != null) {
                            WebDialogStateStore.leftButtonState.put(WebDialogKeys.highlightedImageKey,
                                    webDialogCustomProperties.headerLeftButton.highlightedImage);
                        }

                        if (webDialogCustomProperties.headerLeftButton.visible != null) {
                            WebDialogStateStore.leftButtonState.put(WebDialogKeys.visibleKey,
                                    webDialogCustomProperties.headerLeftButton.visible);
                        }

                        if (webDialogCustomProperties.headerLeftButton.textAlign != null) {
                            WebDialogStateStore.leftButtonState.put(WebDialogKeys.textAlignKey,
                                    webDialogCustomProperties.headerLeftButton.textAlign);
                        }
                    }

                    // The right-button section mirrors the left one key for key and writes into
                    // rightButtonState.
                    if (hasValue(customOptions, WebDialogKeys.headerRightButtonKey)) {
                        WebDialogStateStore.rightButtonState.clear();
                        webDialogCustomProperties.headerRightButton = parseButtonProperties(customOptions.getJSONObject(WebDialogKeys.headerRightButtonKey));

                        if (webDialogCustomProperties.headerRightButton.text != null) {
                            WebDialogStateStore.rightButtonState.put(WebDialogKeys.textKey,
                                    webDialogCustomProperties.headerRightButton.text);
                        }

                        if (webDialogCustomProperties.headerRightButton.image != null) {
                            WebDialogStateStore.rightButtonState.put(WebDialogKeys.imageKey,
                                    webDialogCustomProperties.headerRightButton.image);
                        }

                        if (webDialogCustomProperties.headerRightButton.font != null) {
                            WebDialogStateStore.rightButtonState.put(WebDialogKeys.fontKey,
                                    webDialogCustomProperties.headerRightButton.font);
                        }

                        if (webDialogCustomProperties.headerRightButton.fontSize != -1) {
                            WebDialogStateStore.rightButtonState.put(WebDialogKeys.fontSizeKey,
                                    webDialogCustomProperties.headerRightButton.fontSize);
                        }

                        if (webDialogCustomProperties.headerRightButton.textColor != null) {
                            WebDialogStateStore.rightButtonState.put(WebDialogKeys.textColorKey,
                                    webDialogCustomProperties.headerRightButton.textColor);
                        }

                        if (webDialogCustomProperties.headerRightButton.highlightedImage != null) {
                            WebDialogStateStore.rightButtonState.put(WebDialogKeys.highlightedImageKey,
                                    webDialogCustomProperties.headerRightButton.highlightedImage);
                        }

                        if (webDialogCustomProperties.headerRightButton.visible != null) {
                            WebDialogStateStore.rightButtonState.put(WebDialogKeys.visibleKey,
                                    webDialogCustomProperties.headerRightButton.visible);
                        }

                        if (webDialogCustomProperties.headerRightButton.textAlign != null) {
                            WebDialogStateStore.rightButtonState.put(WebDialogKeys.textAlignKey,
                                    webDialogCustomProperties.headerRightButton.textAlign);
                        }
                    }

                    // headerColor is handled after the title section, so it replaces any
                    // backgroundColor a custom headerTitle supplied. It is stored even when no
                    // custom title was given, which on its own makes titleState non-empty for the
                    // get action.
                    if (hasValue(customOptions, WebDialogKeys.headerColorKey)) {
                        webDialogCustomProperties.headerColor = customOptions.getString(WebDialogKeys.headerColorKey);

                        if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.backgroundColorKey)) {
                            WebDialogStateStore.titleState.remove(WebDialogKeys.backgroundColorKey);
                        }
                        WebDialogStateStore.titleState.put(WebDialogKeys.backgroundColorKey,
                                webDialogCustomProperties.headerColor);
                    }

                    properties.custom = webDialogCustomProperties;
                }

                // argument and autoScrollDirection share the temporary argu. The literal text {}
                // counts as no value, so an empty object passed as argument is left out of the
                // model. getString turns any other object into its JSON text, and that text is
                // what the model receives.
                String argu = null;
                if (hasValue(options, WebDialogKeys.argumentKey)) {
                    argu = options.getString(WebDialogKeys.argumentKey);
                    if (argu != null && !"{}".equals(argu)) {
                        properties.argument = argu;
                    }
                }
                if (hasValue(options, WebDialogKeys.autoScrollDirectionKey)) {
                    argu = options.getString(WebDialogKeys.autoScrollDirectionKey);
                    if (argu != null && !"{}".equals(argu)) {
                        properties.autoScrollDirection = argu;
                    }
                }

                // useOldTheme passes the same presence and {} checks, then optBoolean picks the
                // value. A JSON true, or the string true in any letter case, gives true; anything
                // else falls back to false.
                if (hasValue(options, WebDialogKeys.useOldThemeKey)) {
                    argu = options.getString(WebDialogKeys.useOldThemeKey);
                    if (argu != null && !"{}".equals(argu)) {
                        properties.useOldTheme = options.optBoolean(WebDialogKeys.useOldThemeKey, false);
                    }
                }

                // The whole model travels as a single extra, so WebDialogProperties has to be
                // Parcelable or Serializable to fit one of the Intent putExtra overloads.
                intent.putExtra(WebDialogKeys.propertiesKey, properties);

                // WebDialog 액티비티 시작. 결과값을 받기위해 FOR_RESULT를 사용함
                this.cordova
                        .startActivityForResult(this, intent, closeRequestCode);

                // success is sent as soon as the activity launches, not when it closes. The page
                // learns about closing only through the JavaScript function named at index 2.
                callbackContext.success();
                return true;
            } else if (action.equals("setCloseCallbackData")) {
                setCloseCallbackData(data.getJSONObject(0));
                callbackContext.success();
                return true;
            } else if (action.equals("close")) {
                // close: optional data at index 0 replaces the stored payload before finishing, so
                // a caller can pass the result and close in one call. With an empty array, the
                // earlier payload, or null, is what the callback receives.
                if (data.length() > 0)
                    setCloseCallbackData(data.getJSONObject(0));

                // Ends the activity captured in initialize. The close callback itself is sent from
                // onActivityResult, not from here.
                activity.finish();

                callbackContext.success();
                return true;
            } else if (action.equals("setHeaderTitleProperties")) {
                // The title is restyled only when a payload exists and the root layout already has
                // child views to search. When this guard fails, no runnable is posted and the
                // reply depends on whatever propertiesApplied already holds.
                if (data.length() > 0
                        && activity.getRootLayout().getChildCount() > 0) {
                    // Views may only be changed on the UI thread, so parsing and every view update
                    // run inside this runnable. runOnUiThread queues it when execute is called
                    // from another thread, which is why a pause follows.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                // Because parsing happens inside the runnable, a bad payload is
                                // caught by the runnable's own catch. There it is reported and
                                // turned into an error reply through propertiesApplied, instead of
                                // reaching execute's catch.
                                WebDialogTitleProperties title = parseTitleProperties(data.getJSONObject(0));
                                LinearLayout rootLayout = BWebDialog.this.activity.getRootLayout();

                                // The title TextView and its HorizontalScrollView are found by ids
                                // that WebDialogActivity exposes as static getters, so this code
                                // depends on that activity's layout being the one shown.
                                TextView headerTitle = ((TextView) rootLayout.findViewById(WebDialogActivity
                                        .getHeaderTitleId()));
                                HorizontalScrollView headerTitleScroll = ((HorizontalScrollView) rootLayout.findViewById(WebDialogActivity
                                        .getHeaderTitleScrollId()));

                                // A scroll direction starts scrolling only when the current text
                                // is wider than the screen. The direction is stored even when no
                                // scrolling starts, so later reads still report it.
                                if (title.autoScrollDirection != null) {
                                    boolean isScrollAvailable = TextScrollHelper.isTextWiderThanScreen(headerTitle,
                                            BWebDialog.this.activity);
                                    if (isScrollAvailable) {
                                        TextScrollHelper.startScrolling(headerTitle,
                                                title.autoScrollDirection);
                                    }
                                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.autoScrollDirectionKey)) {
                                        WebDialogStateStore.titleState.remove(WebDialogKeys.autoScrollDirectionKey);
                                    }
                                    WebDialogStateStore.titleState.put(WebDialogKeys.autoScrollDirectionKey,
                                            title.autoScrollDirection);
                                }

                                // New text first stops any running scroll, because the old scroll
                                // was measured for the old text. The new text is then measured,
                                // and scrolling restarts if it overflows, using this payload's
                                // autoScrollDirection, which may be absent.
                                if (title.text != null) {
                                    TextScrollHelper.stopScrolling(headerTitle,
                                            headerTitleScroll);
                                    headerTitle
                                            .setText(title.text);
                                    boolean isScrollAvailable = TextScrollHelper.isTextWiderThanScreen(headerTitle,
                                            BWebDialog.this.activity);
                                    if (isScrollAvailable) {
                                        TextScrollHelper.startScrolling(headerTitle,
                                                title.autoScrollDirection);
                                    }
                                    // Every set step follows the same order: apply to the view,
                                    // then replace the store entry. This keeps the get actions in
                                    // step with what was actually applied.
                                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.textKey)) {
                                        WebDialogStateStore.titleState.remove(WebDialogKeys.textKey);
                                    }
                                    WebDialogStateStore.titleState.put(WebDialogKeys.textKey, title.text);
                                }
                                // The image goes through getDrawableId, which drops the extension
                                // and looks up a drawable resource of that name. An unknown name
                                // gives id 0, and setBackgroundResource with 0 removes the
                                // background rather than failing.
                                if (title.image != null) {
                                    headerTitle
                                            .setBackgroundResource(getDrawableId(title
                                                    .image, BWebDialog.this.activity));
                                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.imageKey)) {
                                        WebDialogStateStore.titleState.remove(WebDialogKeys.imageKey);
                                    }
                                    WebDialogStateStore.titleState.put(WebDialogKeys.imageKey, title.image);
                                }
                                if (title.font != null) {
                                    headerTitle.setTypeface(Typeface
                                            .create(title.font,
                                                    Typeface.NORMAL));
                                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.fontKey)) {
                                        WebDialogStateStore.titleState.remove(WebDialogKeys.fontKey);
                                    }
                                    WebDialogStateStore.titleState.put(WebDialogKeys.fontKey, title.font);
                                }
                                // Sizes are in density-independent pixels, and only positive
                                // values apply. For example, 16 sets 16dip and stores 16, while 0
                                // or -1 leaves both the view and the stored size unchanged.
                                if (title.fontSize > 0) {
                                    headerTitle
                                            .setTextSize(
                                                    TypedValue.COMPLEX_UNIT_DIP, title
                                                            .fontSize);
                                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.fontSizeKey)) {
                                        WebDialogStateStore.titleState.remove(WebDialogKeys.fontSizeKey);
                                    }
                                    WebDialogStateStore.titleState.put(WebDialogKeys.fontSizeKey, title.fontSize);
                                }
                                // ResourceLookup.parseColor converts the colour string for the
                                // view. The store keeps the raw string, so the get action returns
                                // the colour exactly as it was sent.
                                if (title.textColor != null) {
                                    headerTitle.setTextColor(ResourceLookup
                                            .parseColor(title.textColor));
                                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.textColorKey)) {
                                        WebDialogStateStore.titleState.remove(WebDialogKeys.textColorKey);
                                    }
                                    WebDialogStateStore.titleState.put(WebDialogKeys.textColorKey, title.textColor);
                                }
                                // The background colour is painted on the title's grandparent, and
                                // only when that view is a FrameLayout. Otherwise nothing is
                                // applied, and the stored colour keeps its old value.
                                if (title.backgroundColor != null) {
                                    if (headerTitle.getParent().getParent() instanceof FrameLayout) {
                                        ((FrameLayout) headerTitle.getParent()
                                                .getParent())
                                                .setBackgroundColor(ResourceLookup
                                                        .parseColor(title
                                                                .backgroundColor));
                                        if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.backgroundColorKey)) {
                                            WebDialogStateStore.titleState.remove(WebDialogKeys.backgroundColorKey);
                                        }
                                        WebDialogStateStore.titleState.put(WebDialogKeys.backgroundColorKey,
                                                title.backgroundColor);
                                    }
                                }
                                // Because parseTitleProperties defaults a missing visible to true,
                                // any title update that omits visible shows the title again. The
                                // comparison ignores case, so TRUE shows it; false or any other
                                // word sets INVISIBLE, which keeps the title's layout space.
                                if (title.visible == null) {
                                    headerTitle.setVisibility(View.VISIBLE);
                                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.visibleKey)) {
                                        WebDialogStateStore.titleState.remove(WebDialogKeys.visibleKey);
                                    }
                                    WebDialogStateStore.titleState.put(WebDialogKeys.visibleKey, "true");
                                } else {
                                    if (title.visible.toLowerCase().equals(
                                            "true")) {
                                        headerTitle.setVisibility(View.VISIBLE);
                                    } else {
                                        headerTitle.setVisibility(View.INVISIBLE);
                                    }
                                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.visibleKey)) {
                                        WebDialogStateStore.titleState.remove(WebDialogKeys.visibleKey);
                                    }
                                    WebDialogStateStore.titleState.put(WebDialogKeys.visibleKey, title.visible);
                                }
                                // Only the exact lowercase words left, center and right change the
                                // gravity. Any other value leaves the gravity alone but is still
                                // stored and reported.
                                if (title.textAlign != null) {
                                    if (title.textAlign.equals(
                                            "left")) {
                                        headerTitle
                                                .setGravity(Gravity.LEFT
                                                        | Gravity.CENTER_VERTICAL);
                                    } else if (title
                                            .textAlign
                                            .equals(
                                                    "center")) {
                                        headerTitle.setGravity(Gravity.CENTER);
                                    } else if (title
                                            .textAlign
                                            .equals(
                                                    "right")) {
                                        headerTitle
                                                .setGravity(Gravity.RIGHT
                                                        | Gravity.CENTER_VERTICAL);
                                    }
                                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.textAlignKey)) {
                                        WebDialogStateStore.titleState.remove(WebDialogKeys.textAlignKey);
                                    }
                                    WebDialogStateStore.titleState.put(WebDialogKeys.textAlignKey,
                                            title.textAlign);
                                }
                                // Reached only after every step above has completed, so the
                                // success reply means the whole payload was applied.
                                propertiesApplied = true;
                            } catch (JSONException je) {
                                MXPReportHandler.getInstance()
                                        .reportException(je);
                                LogUtil.log("BWebDialog", je);
                                propertiesApplied = false;
                            }
                        }
                    });
                    // The plugin thread waits one second so the posted runnable can run and set
                    // propertiesApplied before it is read below. An interrupt during the wait
                    // marks the call as failed.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        propertiesApplied = false;
                    }
                }
                // Both branches return true, so Cordova treats the action as handled. Failure
                // reaches the page only through callbackContext.error().
                if (propertiesApplied) {
                    callbackContext.success();
                    return true;
                } else {
                    callbackContext.error();
                    return true;
                }
            } else if (action.equals("setHeaderLeftButtonProperties")) {
                // setHeaderLeftButtonProperties uses the same guard, runnable and one-second wait
                // as the title setter, but handles highlightedImage instead of background colour
                // and scrolling.
                if (data.length() > 0
                        && activity.getRootLayout().getChildCount() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                WebDialogButtonProperties left = parseButtonProperties(data.getJSONObject(0));
                                // The button is a TextView found through WebDialogActivity's
                                // static left-button id. Every property below is applied to that
                                // single view.
                                TextView headerLeftButton = (TextView) activity.getRootLayout()
                                        .findViewById(
                                                WebDialogActivity
                                                        .getHeaderLeftButtonId());
                                if (left.text != null) {
                                    headerLeftButton.setText(left.text);
                                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.textKey)) {
                                        WebDialogStateStore.leftButtonState.remove(WebDialogKeys.textKey);
                                    }
                                    WebDialogStateStore.leftButtonState.put(WebDialogKeys.textKey, left.text);
                                }
                                // Unlike the right button, the left button accepts any image name
                                // here. An unmatched name resolves to id 0 and clears the
                                // background.
                                if (left.image != null) {
                                    headerLeftButton
                                            .setBackgroundResource(getDrawableId(left
                                                            .image,
                                                    activity));
                                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.imageKey)) {
                                        WebDialogStateStore.leftButtonState.remove(WebDialogKeys.imageKey);
                                    }
                                    WebDialogStateStore.leftButtonState.put(WebDialogKeys.imageKey, left.image);
                                }
                                if (left.font != null) {
                                    headerLeftButton.setTypeface(Typeface
                                            .create(left.font,
                                                    Typeface.NORMAL));
                                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.fontKey)) {
                                        WebDialogStateStore.leftButtonState.remove(WebDialogKeys.fontKey);
                                    }
                                    WebDialogStateStore.leftButtonState.put(WebDialogKeys.fontKey, left.font);
                                }
                                // As for the title, only positive sizes in dip are applied and
                                // stored. For example, fontSize 14 becomes 14dip.
                                if (left.fontSize > 0) {
                                    headerLeftButton
                                            .setTextSize(
                                                    TypedValue.COMPLEX_UNIT_DIP, left
                                                            .fontSize);
                                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.fontSizeKey)) {
                                        WebDialogStateStore.leftButtonState.remove(WebDialogKeys.fontSizeKey);
                                    }
                                    WebDialogStateStore.leftButtonState.put(WebDialogKeys.fontSizeKey, left.fontSize);
                                }
                                if (left.textColor != null) {
                                    headerLeftButton.setTextColor(ResourceLookup
                                            .parseColor(left.textColor));
                                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.textColorKey)) {
                                        WebDialogStateStore.leftButtonState.remove(WebDialogKeys.textColorKey);
                                    }
                                    WebDialogStateStore.leftButtonState.put(WebDialogKeys.textColorKey, left.textColor);
                                }
                                // A highlighted image is used only if its name ends in .png, .jpg
                                // or .jpeg, in any letter case; otherwise it is neither applied
                                // nor stored. The listener set here replaces any touch listener
                                // the button had, since a view keeps only one.
                                if (left.highlightedImage != null) {
                                    if (left.highlightedImage.toLowerCase()
                                            .endsWith(".png")
                                            || left.highlightedImage
                                            .toLowerCase().endsWith(
                                                    ".jpg")
                                            || left.highlightedImage
                                            .toLowerCase().endsWith(
                                                    ".jpeg")) {
                                        headerLeftButton
                                                .setOnTouchListener(new View.OnTouchListener() {
                                                    @Override
                                                    public final boolean onTouch(
                                                            View v,
                                                            MotionEvent event) {
                                                        // A press shows the highlighted drawable. A release
                                                        // restores the image that
                                                        // WebDialogActivity.getLeftButtonImage returns,
                                                        // unless that is -1. Other touch actions return at
                                                        // once without redrawing. Returning false leaves
                                                        // every event unconsumed, so the button's normal
                                                        // click handling still runs.
                                                        switch (event
                                                                .getAction()) {
                                                            case MotionEvent.ACTION_DOWN:
                                                                // The highlighted drawable id is looked up again on
                                                                // every press, from the image name captured when
                                                                // this listener was created.
                                                                headerLeftButton
                                                                        .setBackgroundResource(getDrawableId(
                                                                                left.highlightedImage,
                                                                                BWebDialog.this.activity));
                                                                break;
                                                            case MotionEvent.ACTION_UP:
                                                                if (WebDialogActivity
                                                                        .getLeftButtonImage() != -1) {
                                                                    headerLeftButton
                                                                            .setBackgroundResource(WebDialogActivity
                                                                                    .getLeftButtonImage());
                                                                }
                                                                break;
                                                            default:
                                                                return false;
                                                        }
                                                        headerLeftButton
                                                                .invalidate();
                                                        return false;
                                                    }
                                                });
                                        if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.highlightedImageKey)) {
                                            WebDialogStateStore.leftButtonState.remove(WebDialogKeys.highlightedImageKey);
                                        }
                                        WebDialogStateStore.leftButtonState.put(WebDialogKeys.highlightedImageKey,
                                                left.highlightedImage);
                                    }
                                }
                                // Visibility follows the title rule: a missing visible shows the
                                // button, and any value other than true in some letter case makes
                                // it INVISIBLE while keeping its space.
                                if (left.visible == null) {
                                    headerLeftButton.setVisibility(View.VISIBLE);
                                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.visibleKey)) {
                                        WebDialogStateStore.leftButtonState.remove(WebDialogKeys.visibleKey);
                                    }
                                    WebDialogStateStore.leftButtonState.put(WebDialogKeys.visibleKey, "true");
                                } else {
                                    if (left.visible.toLowerCase().equals(
                                            "true")) {
                                        headerLeftButton.setVisibility(View.VISIBLE);
                                    } else {
                                        headerLeftButton
                                                .setVisibility(View.INVISIBLE);
                                    }
                                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.visibleKey)) {
                                        WebDialogStateStore.leftButtonState.remove(WebDialogKeys.visibleKey);
                                    }
                                    WebDialogStateStore.leftButtonState.put(WebDialogKeys.visibleKey, left.visible);
                                }
                                // Alignment follows the title rule: only left, center and right
                                // change the gravity, but any value is stored.
                                if (left.textAlign != null) {
                                    if (left.textAlign.equals(
                                            "left")) {
                                        headerLeftButton
                                                .setGravity(Gravity.LEFT
                                                        | Gravity.CENTER_VERTICAL);
                                    } else if (left
                                            .textAlign
                                            .equals(
                                                    "center")) {
                                        headerLeftButton.setGravity(Gravity.CENTER);
                                    } else if (left
                                            .textAlign
                                            .equals(
                                                    "right")) {
                                        headerLeftButton
                                                .setGravity(Gravity.RIGHT
                                                        | Gravity.CENTER_VERTICAL);
                                    }
                                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.textAlignKey)) {
                                        WebDialogStateStore.leftButtonState.remove(WebDialogKeys.textAlignKey);
                                    }
                                    WebDialogStateStore.leftButtonState.put(WebDialogKeys.textAlignKey, left.textAlign);
                                }
                                propertiesApplied = true;
                            } catch (JSONException je) {
                                MXPReportHandler.getInstance()
                                        .reportException(je);
                                LogUtil.log("BWebDialog", je);
                                propertiesApplied = false;
                            }
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        propertiesApplied = false;
                    }
                }
                if (propertiesApplied) {
                    callbackContext.success();
                    return true;
                } else {
                    callbackContext.error();
                    return true;
                }
            } else if (action.equals("setHeaderRightButtonProperties")) {
                // setHeaderRightButtonProperties follows the left-button setter, with two
                // differences: the plain image must also end in .png, .jpg or .jpeg, and a
                // JSONException is reported but not logged.
                if (data.length() > 0
                        && activity.getRootLayout().getChildCount() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                WebDialogButtonProperties right = parseButtonProperties(data.getJSONObject(0));
                                TextView headerRightButton = (TextView) activity.getRootLayout()
                                        .findViewById(
                                                WebDialogActivity
                                                        .getHeaderRightButtonId());
                                if (right.text != null) {
                                    headerRightButton.setText(right.text);
                                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.textKey)) {
                                        WebDialogStateStore.rightButtonState.remove(WebDialogKeys.textKey);
                                    }
                                    WebDialogStateStore.rightButtonState.put(WebDialogKeys.textKey, right.text);
                                }
                                // A right-button image without an accepted suffix is ignored
                                // entirely, with no background change and no store update. For
                                // example, close_btn.png resolves to drawable close_btn, while
                                // close_btn.svg is skipped.
                                if (right.image != null) {
                                    if (right.image.toLowerCase().endsWith(
                                            ".png")
                                            || right.image.toLowerCase()
                                            .endsWith(".jpg")
                                            || right.image.toLowerCase()
                                            .endsWith(".jpeg")) {
                                        headerRightButton
                                                .setBackgroundResource(getDrawableId(
                                                                right.image,
                                                        activity));
                                        if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.imageKey)) {
                                            WebDialogStateStore.rightButtonState.remove(WebDialogKeys.imageKey);
                                        }
                                        WebDialogStateStore.rightButtonState.put(WebDialogKeys.imageKey, right.image);
                                    }
                                }
                                if (right.font != null) {
                                    headerRightButton.setTypeface(Typeface
                                            .create(right.font,
                                                    Typeface.NORMAL));
                                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.fontKey)) {
                                        WebDialogStateStore.rightButtonState.remove(WebDialogKeys.fontKey);
                                    }
                                    WebDialogStateStore.rightButtonState.put(WebDialogKeys.fontKey, right.font);
                                }
                                if (right.fontSize > 0) {
                                    headerRightButton
                                            .setTextSize(
                                                    TypedValue.COMPLEX_UNIT_DIP, right
                                                            .fontSize);
                                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.fontSizeKey)) {
                                        WebDialogStateStore.rightButtonState.remove(WebDialogKeys.fontSizeKey);
                                    }
                                    WebDialogStateStore.rightButtonState.put(WebDialogKeys.fontSizeKey, right.fontSize);
                                }
                                if (right.textColor != null) {
                                    headerRightButton.setTextColor(ResourceLookup
                                            .parseColor(right.textColor));
                                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.textColorKey)) {
                                        WebDialogStateStore.rightButtonState.remove(WebDialogKeys.textColorKey);
                                    }
                                    WebDialogStateStore.rightButtonState.put(WebDialogKeys.textColorKey, right.textColor);
                                }
                                if (right.highlightedImage != null) {
                                    if (right.highlightedImage
                                            .toLowerCase().endsWith(".png")
                                            || right.highlightedImage
                                            .toLowerCase().endsWith(".jpg")
                                            || right.highlightedImage
                                            .toLowerCase().endsWith(".jpeg")) {
                                        // Touch handling matches the left button, except that a
                                        // release restores the image from
                                        // WebDialogActivity.getRightButtonImage. A handled press
                                        // or release redraws the button and still returns false.
                                        headerRightButton
                                                .setOnTouchListener(new View.OnTouchListener() {
                                                    @Override
                                                    public final boolean onTouch(
                                                            View v,
                                                            MotionEvent event) {
                                                        switch (event
                                                                .getAction()) {
                                                            case MotionEvent.ACTION_DOWN:
                                                                headerRightButton
                                                                        .setBackgroundResource(getDrawableId(
                                                                                right.highlightedImage,
                                                                                activity));
                                                                break;
                                                            case MotionEvent.ACTION_UP:
                                                                if (WebDialogActivity
                                                                        .getRightButtonImage() != -1) {
                                                                    headerRightButton
                                                                            .setBackgroundResource(WebDialogActivity
                                                                                    .getRightButtonImage());
                                                                }
                                                                break;
                                                            default:
                                                                return false;
                                                        }
                                                        headerRightButton
                                                                .invalidate();
                                                        return false;
                                                    }
                                                });
                                        if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.highlightedImageKey)) {
                                            WebDialogStateStore.rightButtonState.remove(WebDialogKeys.highlightedImageKey);
                                        }
                                        WebDialogStateStore.rightButtonState.put(WebDialogKeys.highlightedImageKey,
                                                right.highlightedImage);
                                    }
                                }
                                // A missing visible shows the button, and the store records true;
                                // other values are compared case-insensitively, as for the title.
                                if (right.visible == null) {
                                    headerRightButton
                                            .setVisibility(View.VISIBLE);
                                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.visibleKey)) {
                                        WebDialogStateStore.rightButtonState.remove(WebDialogKeys.visibleKey);
                                    }
                                    WebDialogStateStore.rightButtonState.put(WebDialogKeys.visibleKey, "true");
                                } else {
                                    if (right.visible.toLowerCase().equals(
                                            "true")) {
                                        headerRightButton
                                                .setVisibility(View.VISIBLE);
                                    } else {
                                        headerRightButton
                                                .setVisibility(View.INVISIBLE);
                                    }
                                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.visibleKey)) {
                                        WebDialogStateStore.rightButtonState.remove(WebDialogKeys.visibleKey);
                                    }
                                    WebDialogStateStore.rightButtonState.put(WebDialogKeys.visibleKey, right.visible);
                                }
                                if (right.textAlign != null) {
                                    if (right.textAlign.equals(
                                            "left")) {
                                        headerRightButton
                                                .setGravity(Gravity.LEFT
                                                        | Gravity.CENTER_VERTICAL);
                                    } else if (right.textAlign.equals(
                                            "center")) {
                                        headerRightButton
                                                .setGravity(Gravity.CENTER);
                                    } else if (right
                                            .textAlign
                                            .equals(
                                                    "right")) {
                                        headerRightButton
                                                .setGravity(Gravity.RIGHT
                                                        | Gravity.CENTER_VERTICAL);
                                    }
                                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.textAlignKey)) {
                                        WebDialogStateStore.rightButtonState.remove(WebDialogKeys.textAlignKey);
                                    }
                                    WebDialogStateStore.rightButtonState.put(WebDialogKeys.textAlignKey, right.textAlign);
                                }
                                propertiesApplied = true;
                            } catch (JSONException je) {
                                MXPReportHandler.getInstance()
                                        .reportException(je);
                                propertiesApplied = false;
                            }
                        }
                    });
                    // Same one-second wait as the other setters. The reply below reads the shared
                    // flag whether or not this action's runnable has run by then.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        propertiesApplied = false;
                    }
                }
                if (propertiesApplied) {
                    callbackContext.success();
                    return true;
                } else {
                    callbackContext.error();
                    return true;
                }
            } else if (action.equals("getHeaderTitleProperties")) {
                // The view lookup only checks that the dialog layout holds a title view. The
                // values returned come from titleState, not from the view.
                final TextView headerTitle = ((TextView) this.activity.getRootLayout().findViewById(WebDialogActivity.getHeaderTitleId()));
                if (headerTitle == null || WebDialogStateStore.titleState.isEmpty()) {
                    // WebDialog의 타이틀 속성을 가져오기 위해 속성을 조사해야 하는데 속성을
                    // 조사할 엘리먼트가 없거나 타이틀 속성을 가져오기 위한 Store가 비어있으면 에러를 리턴한다.
                    callbackContext.error();
                    return true;
                } else {
                    // Each known key is copied only if it is stored, so keys never set are left
                    // out. For example, a title opened with text Home and fontSize 18 yields text
                    // Home, visible true and fontSize 18, with the size kept as the number it was
                    // stored as.
                    JSONObject titleProperties = new JSONObject();

                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.textKey)) {
                        titleProperties.put(WebDialogKeys.textKey,
                                WebDialogStateStore.titleState.get(WebDialogKeys.textKey));
                    }
                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.visibleKey)) {
                        titleProperties.put(WebDialogKeys.visibleKey,
                                WebDialogStateStore.titleState.get(WebDialogKeys.visibleKey));
                    }
                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.fontSizeKey)) {
                        titleProperties.put(WebDialogKeys.fontSizeKey,
                                WebDialogStateStore.titleState.get(WebDialogKeys.fontSizeKey));
                    }
                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.imageKey)) {
                        titleProperties.put(WebDialogKeys.imageKey,
                                WebDialogStateStore.titleState.get(WebDialogKeys.imageKey));
                    }
                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.fontKey)) {
                        titleProperties.put(WebDialogKeys.fontKey,
                                WebDialogStateStore.titleState.get(WebDialogKeys.fontKey));
                    }
                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.textColorKey)) {
                        titleProperties.put(WebDialogKeys.textColorKey,
                                WebDialogStateStore.titleState.get(WebDialogKeys.textColorKey));
                    }
                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.backgroundColorKey)) {
                        titleProperties.put(WebDialogKeys.backgroundColorKey,
                                WebDialogStateStore.titleState.get(WebDialogKeys.backgroundColorKey));
                    }
                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.textAlignKey)) {
                        titleProperties.put(WebDialogKeys.textAlignKey,
                                WebDialogStateStore.titleState.get(WebDialogKeys.textAlignKey));
                    }
                    if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.autoScrollDirectionKey)) {
                        titleProperties.put(WebDialogKeys.autoScrollDirectionKey,
                                WebDialogStateStore.titleState.get(WebDialogKeys.autoScrollDirectionKey));
                    }

                    callbackContext.success(titleProperties);
                    return true;
                }
            } else if (action.equals("getHeaderLeftButtonProperties")) {
                // Same approach for the left button: the view only has to exist, and the reply
                // lists the stored text, visibility, size, image, font, colour, highlighted image
                // and alignment.
                final TextView leftButton = ((TextView) this.activity.getRootLayout().findViewById(WebDialogActivity.getHeaderLeftButtonId()));
                if (leftButton == null || WebDialogStateStore.leftButtonState.isEmpty()) {
                    // WebDialog의 lefttButton 속성을 가져오기 위해 속성을 조사해야 하는데 속성을
                    // 조사할 엘리먼트가 없거나 lefttButton 속성을 가져오기 위한 Store가 비어있으면 에러를 리턴한다.
                    callbackContext.error();
                    return true;
                } else {
                    JSONObject leftButtonProperties = new JSONObject();

                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.textKey)) {
                        leftButtonProperties.put(WebDialogKeys.textKey,
                                WebDialogStateStore.leftButtonState.get(WebDialogKeys.textKey));
                    }
                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.visibleKey)) {
                        leftButtonProperties.put(WebDialogKeys.visibleKey,
                                WebDialogStateStore.leftButtonState.get(WebDialogKeys.visibleKey));
                    }
                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.fontSizeKey)) {
                        leftButtonProperties.put(WebDialogKeys.fontSizeKey,
                                WebDialogStateStore.leftButtonState.get(WebDialogKeys.fontSizeKey));
                    }
                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.imageKey)) {
                        leftButtonProperties.put(WebDialogKeys.imageKey,
                                WebDialogStateStore.leftButtonState.get(WebDialogKeys.imageKey));
                    }
                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.fontKey)) {
                        leftButtonProperties.put(WebDialogKeys.fontKey,
                                WebDialogStateStore.leftButtonState.get(WebDialogKeys.fontKey));
                    }
                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.textColorKey)) {
                        leftButtonProperties.put(WebDialogKeys.textColorKey,
                                WebDialogStateStore.leftButtonState.get(WebDialogKeys.textColorKey));
                    }
                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.highlightedImageKey)) {
                        leftButtonProperties.put(WebDialogKeys.highlightedImageKey,
                                WebDialogStateStore.leftButtonState.get(WebDialogKeys.highlightedImageKey));
                    }
                    if (WebDialogStateStore.leftButtonState.containsKey(WebDialogKeys.textAlignKey)) {
                        leftButtonProperties.put(WebDialogKeys.textAlignKey,
                                WebDialogStateStore.leftButtonState.get(WebDialogKeys.textAlignKey));
                    }

                    callbackContext.success(leftButtonProperties);
                    return true;
                }
            } else if (action.equals("getHeaderRightButtonProperties")) {
                // Same approach for the right button, reading rightButtonState. The error reply
                // covers both a missing view and a store that neither open nor a set action has
                // filled.
                final TextView rightButton = ((TextView) this.activity.getRootLayout().findViewById(WebDialogActivity.getHeaderRightButtonId()));
                if (rightButton == null || WebDialogStateStore.rightButtonState.isEmpty()) {
                    // WebDialog의 rightButton 속성을 가져오기 위해 속성을 조사해야 하는데 속성을
                    // 조사할 엘리먼트가 없거나 rightButton 속성을 가져오기 위한 Store가 비어있으면 에러를 리턴한다.
                    callbackContext.error();
                    return true;
                } else {
                    JSONObject rightButtonProperties = new JSONObject();

                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.textKey)) {
                        rightButtonProperties.put(WebDialogKeys.textKey,
                                WebDialogStateStore.rightButtonState.get(WebDialogKeys.textKey));
                    }
                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.visibleKey)) {
                        rightButtonProperties.put(WebDialogKeys.visibleKey,
                                WebDialogStateStore.rightButtonState.get(WebDialogKeys.visibleKey));
                    }
                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.fontSizeKey)) {
                        rightButtonProperties.put(WebDialogKeys.fontSizeKey,
                                WebDialogStateStore.rightButtonState.get(WebDialogKeys.fontSizeKey));
                    }
                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.imageKey)) {
                        rightButtonProperties.put(WebDialogKeys.imageKey,
                                WebDialogStateStore.rightButtonState.get(WebDialogKeys.imageKey));
                    }
                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.fontKey)) {
                        rightButtonProperties.put(WebDialogKeys.fontKey,
                                WebDialogStateStore.rightButtonState.get(WebDialogKeys.fontKey));
                    }
                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.textColorKey)) {
                        rightButtonProperties.put(WebDialogKeys.textColorKey,
                                WebDialogStateStore.rightButtonState.get(WebDialogKeys.textColorKey));
                    }
                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.highlightedImageKey)) {
                        rightButtonProperties.put(WebDialogKeys.highlightedImageKey,
                                WebDialogStateStore.rightButtonState.get(WebDialogKeys.highlightedImageKey));
                    }
                    if (WebDialogStateStore.rightButtonState.containsKey(WebDialogKeys.textAlignKey)) {
                        rightButtonProperties.put(WebDialogKeys.textAlignKey,
                                WebDialogStateStore.rightButtonState.get(WebDialogKeys.textAlignKey));
                    }

                    callbackContext.success(rightButtonProperties);
                    return true;
                }
            } else {
                // Unknown actions get an error reply but still return true, so Cordova does not
                // send its own invalid-action response.
                callbackContext.error();
                return true;
            }
        } catch (JSONException e) {
            // Catches JSONExceptions thrown directly in execute, mostly from the positional data
            // or option parsing, and reports, logs and answers them with error. For open, the
            // store may already be reset or partly filled by then.
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("BWebDialog", e);
            callbackContext.error();
            return true;
        }
    }

    /************ JSON 관련 ************/
    private static boolean hasValue(JSONObject target, String name)
            throws JSONException {
        return target.has(name) && !"null".equals(target.getString(name))
                && !"".equals(target.getString(name));
    }

    /**
     * Builds a title model from a payload, copying only the keys hasValue accepts, so unset fields
     * keep the model's defaults. visible is the one field always filled, with true when absent.
     * getInt accepts a number or a numeric string, so 18 and "18" both give 18 and 18.7 gives 18;
     * any other value throws, and the calling action fails.
     */
    private WebDialogTitleProperties parseTitleProperties(JSONObject jObj)
            throws JSONException {
        WebDialogTitleProperties popupDialogTitleProperties = new WebDialogTitleProperties();

        if (hasValue(jObj, WebDialogKeys.textKey)) {
            popupDialogTitleProperties.text = jObj.getString(WebDialogKeys.textKey);
        }
        if (hasValue(jObj, WebDialogKeys.imageKey)) {
            popupDialogTitleProperties.image = jObj.getString(WebDialogKeys.imageKey);
        }
        if (hasValue(jObj, WebDialogKeys.fontKey)) {
            popupDialogTitleProperties.font = jObj.getString(WebDialogKeys.fontKey);
        }
        if (hasValue(jObj, WebDialogKeys.fontSizeKey)) {
            popupDialogTitleProperties.fontSize = jObj.getInt(WebDialogKeys.fontSizeKey);
        }
        if (hasValue(jObj, WebDialogKeys.textColorKey)) {
            popupDialogTitleProperties.textColor = jObj.getString(WebDialogKeys.textColorKey);
        }
        if (hasValue(jObj, WebDialogKeys.backgroundColorKey)) {
            popupDialogTitleProperties.backgroundColor = jObj.getString(WebDialogKeys.backgroundColorKey);
        }
        if (hasValue(jObj, WebDialogKeys.textAlignKey)) {
            popupDialogTitleProperties.textAlign = jObj.getString(WebDialogKeys.textAlignKey);
        }
        if (hasValue(jObj, WebDialogKeys.autoScrollDirectionKey)) {
            popupDialogTitleProperties
                    .autoScrollDirection = jObj.getString(WebDialogKeys.autoScrollDirectionKey);
        }
        if (hasValue(jObj, WebDialogKeys.visibleKey)) {
            popupDialogTitleProperties.visible = jObj.getString(WebDialogKeys.visibleKey);
        } else {
            popupDialogTitleProperties.visible = "true";
        }
        return popupDialogTitleProperties;
    }

    /**
     * Button version of parseTitleProperties. It reads highlightedImage and useCustomClickEvent
     * instead of background colour and scroll direction, and likewise defaults visible to true.
     */
    final WebDialogButtonProperties parseButtonProperties(JSONObject jObj)
            throws JSONException {
        WebDialogButtonProperties popupDialogButtonProperties = new WebDialogButtonProperties();

        if (hasValue(jObj, WebDialogKeys.textKey)) {
            popupDialogButtonProperties.text = jObj.getString(WebDialogKeys.textKey);
        }
        if (hasValue(jObj, WebDialogKeys.imageKey)) {
            popupDialogButtonProperties.image = jObj.getString(WebDialogKeys.imageKey);
        }
        if (hasValue(jObj, WebDialogKeys.fontKey)) {
            popupDialogButtonProperties.font = jObj.getString(WebDialogKeys.fontKey);
        }
        if (hasValue(jObj, WebDialogKeys.fontSizeKey)) {
            popupDialogButtonProperties.fontSize = jObj.getInt(WebDialogKeys.fontSizeKey);
        }
        if (hasValue(jObj, WebDialogKeys.highlightedImageKey)) {
            popupDialogButtonProperties.highlightedImage = jObj.getString(WebDialogKeys.highlightedImageKey);
        }
        if (hasValue(jObj, WebDialogKeys.textColorKey)) {
            popupDialogButtonProperties.textColor = jObj.getString(WebDialogKeys.textColorKey);
        }
        if (hasValue(jObj, WebDialogKeys.textAlignKey)) {
            popupDialogButtonProperties.textAlign = jObj.getString(WebDialogKeys.textAlignKey);
        }
        if (hasValue(jObj, WebDialogKeys.visibleKey)) {
            popupDialogButtonProperties.visible = jObj.getString(WebDialogKeys.visibleKey);
        } else {
            popupDialogButtonProperties.visible = "true";
        }
        // getBoolean accepts a JSON boolean or the strings true and false. Any other value throws
        // JSONException, which fails the whole action that asked for the parse.
        if (hasValue(jObj, WebDialogKeys.useCustomClickEventKey)) {
            popupDialogButtonProperties.useCustomClickEvent = jObj
                    .getBoolean(WebDialogKeys.useCustomClickEventKey);
        }

        return popupDialogButtonProperties;
    }

    private WebDialogCustomProperties parseCustomProperties(JSONObject jObj)
            throws JSONException {
        WebDialogCustomProperties webDialogCustomProperties = new WebDialogCustomProperties();

        if (hasValue(jObj, WebDialogKeys.headerTitleKey)) {
            WebDialogStateStore.titleState.clear();
            webDialogCustomProperties
                    .headerTitle = parseTitleProperties(jObj
                            .getJSONObject(WebDialogKeys.headerTitleKey));
            if (webDialogCustomProperties.headerTitle.text != null) {
                WebDialogStateStore.titleState.put(WebDialogKeys.textKey,
                        webDialogCustomProperties.headerTitle.text);
            }
            if (webDialogCustomProperties.headerTitle.image != null) {
                WebDialogStateStore.titleState.put(WebDialogKeys.imageKey,
                        webDialogCustomProperties.headerTitle.image);
            }
            if (webDialogCustomProperties.headerTitle.font != null) {
                WebDialogStateStore.titleState.put(WebDialogKeys.fontKey,
                        webDialogCustomProperties.headerTitle.font);
            }
            if (webDialogCustomProperties.headerTitle.fontSize != -1) {
                WebDialogStateStore.titleState.put(WebDialogKeys.fontSizeKey,
                        webDialogCustomProperties.headerTitle.fontSize);
            }
            if (webDialogCustomProperties.headerTitle.textColor != null) {
                WebDialogStateStore.titleState.put(WebDialogKeys.textColorKey,
                        webDialogCustomProperties.headerTitle.textColor);
            }
            if (webDialogCustomProperties.headerTitle.backgroundColor != null) {
                WebDialogStateStore.titleState.put(WebDialogKeys.backgroundColorKey,
                        webDialogCustomProperties.headerTitle.backgroundColor);
            }
            if (webDialogCustomProperties.headerTitle.visible != null) {
                WebDialogStateStore.titleState.put(WebDialogKeys.visibleKey,
                        webDialogCustomProperties.headerTitle.visible);
            }
            if (webDialogCustomProperties.headerTitle.textAlign != null) {
                WebDialogStateStore.titleState.put(WebDialogKeys.textAlignKey,
                        webDialogCustomProperties.headerTitle.textAlign);
            }
            if (webDialogCustomProperties.headerTitle.autoScrollDirection != null) {
                WebDialogStateStore.titleState.put(WebDialogKeys.autoScrollDirectionKey,
                        webDialogCustomProperties.headerTitle.autoScrollDirection);
            }
        }
        if (hasValue(jObj, WebDialogKeys.headerLeftButtonKey)) {
            WebDialogStateStore.leftButtonState.clear();
            webDialogCustomProperties
                    .headerLeftButton = parseButtonProperties(jObj
                            .getJSONObject(WebDialogKeys.headerLeftButtonKey));
            if (webDialogCustomProperties.headerLeftButton.text != null) {
                WebDialogStateStore.leftButtonState.put(WebDialogKeys.textKey,
                        webDialogCustomProperties.headerLeftButton.text);
            }
            if (webDialogCustomProperties.headerLeftButton.image != null) {
                WebDialogStateStore.leftButtonState.put(WebDialogKeys.imageKey,
                        webDialogCustomProperties.headerLeftButton.image);
            }
            if (webDialogCustomProperties.headerLeftButton.font != null) {
                WebDialogStateStore.leftButtonState.put(WebDialogKeys.fontKey,
                        webDialogCustomProperties.headerLeftButton.font);
            }
            if (webDialogCustomProperties.headerLeftButton.fontSize != -1) {
                WebDialogStateStore.leftButtonState.put(WebDialogKeys.fontSizeKey,
                        webDialogCustomProperties.headerLeftButton.fontSize);
            }
            if (webDialogCustomProperties.headerLeftButton.textColor != null) {
                WebDialogStateStore.leftButtonState.put(WebDialogKeys.textColorKey,
                        webDialogCustomProperties.headerLeftButton.textColor);
            }
            if (webDialogCustomProperties.headerLeftButton.highlightedImage != null) {
                WebDialogStateStore.leftButtonState.put(WebDialogKeys.highlightedImageKey,
                        webDialogCustomProperties.headerLeftButton.highlightedImage);
            }
            if (webDialogCustomProperties.headerLeftButton.visible != null) {
                WebDialogStateStore.leftButtonState.put(WebDialogKeys.visibleKey,
                        webDialogCustomProperties.headerLeftButton.visible);
            }
            if (webDialogCustomProperties.headerLeftButton.textAlign != null) {
                WebDialogStateStore.leftButtonState.put(WebDialogKeys.textAlignKey,
                        webDialogCustomProperties.headerLeftButton.textAlign);
            }
        }

        if (hasValue(jObj, WebDialogKeys.headerRightButtonKey)) {
            WebDialogStateStore.rightButtonState.clear();
            webDialogCustomProperties
                    .headerRightButton = parseButtonProperties(jObj
                            .getJSONObject(WebDialogKeys.headerRightButtonKey));
            if (webDialogCustomProperties.headerRightButton.text != null) {
                WebDialogStateStore.rightButtonState.put(WebDialogKeys.textKey,
                        webDialogCustomProperties.headerRightButton.text);
            }
            if (webDialogCustomProperties.headerRightButton.image != null) {
                WebDialogStateStore.rightButtonState.put(WebDialogKeys.imageKey,
                        webDialogCustomProperties.headerRightButton.image);
            }
            if (webDialogCustomProperties.headerRightButton.font != null) {
                WebDialogStateStore.rightButtonState.put(WebDialogKeys.fontKey,
                        webDialogCustomProperties.headerRightButton.font);
            }
            if (webDialogCustomProperties.headerRightButton.fontSize != -1) {
                WebDialogStateStore.rightButtonState.put(WebDialogKeys.fontSizeKey,
                        webDialogCustomProperties.headerRightButton.fontSize);
            }
            if (webDialogCustomProperties.headerRightButton.textColor != null) {
                WebDialogStateStore.rightButtonState.put(WebDialogKeys.textColorKey,
                        webDialogCustomProperties.headerRightButton.textColor);
            }
            if (webDialogCustomProperties.headerRightButton.highlightedImage != null) {
                WebDialogStateStore.rightButtonState.put(WebDialogKeys.highlightedImageKey,
                        webDialogCustomProperties.headerRightButton.highlightedImage);
            }
            if (webDialogCustomProperties.headerRightButton.visible != null) {
                WebDialogStateStore.rightButtonState.put(WebDialogKeys.visibleKey,
                        webDialogCustomProperties.headerRightButton.visible);
            }
            if (webDialogCustomProperties.headerRightButton.textAlign != null) {
                WebDialogStateStore.rightButtonState.put(WebDialogKeys.textAlignKey,
                        webDialogCustomProperties.headerRightButton.textAlign);
            }
        }

        if (hasValue(jObj, WebDialogKeys.headerColorKey)) {
            webDialogCustomProperties
                    .headerColor = jObj.getString(WebDialogKeys.headerColorKey);

            if (WebDialogStateStore.titleState.containsKey(WebDialogKeys.backgroundColorKey)) {
                WebDialogStateStore.titleState.remove(WebDialogKeys.backgroundColorKey);
            }
            WebDialogStateStore.titleState.put(WebDialogKeys.backgroundColorKey,
                    webDialogCustomProperties.headerColor);
        }

        return webDialogCustomProperties;
    }

    /**
     * Cordova calls this for results of activities this plugin started. The restore steps below
     * run for every such result, whatever its request or result code, before the close-callback
     * check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Orientation 및 윈도우 스타일을 돌려놓는다.
        new OrientationController(activity)
                .setOrientation(OrientationController.lastOrientation);
        WindowStyleHelper windowStyleHelper = new WindowStyleHelper(activity);
        windowStyleHelper.applyWindowFlags();

        // WebDialog에서 액티비티를 종료하면서 결과를 전달 받으면 실행한다.
        if (requestCode == closeRequestCode
                && resultCode == Activity.RESULT_OK) {
            // Only an OK result carrying open's request code reaches the page. The callback name
            // comes from the returned Intent, and the stored payload is appended as text. For
            // example, closeCB onClosed with payload {"done":true} sends onClosed({"done":true}),
            // and with no payload it sends onClosed(null).
            String closeCB = intent.getStringExtra("closeCB");
            activity.sendJavascript(closeCB + "(" + closeCallbackData + ")");
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void sendCloseCallback(Intent intent) {
        String closeCB = intent.getStringExtra("closeCB");
        activity.sendJavascript(closeCB + "("
                + closeCallbackData + ")");
    }

    /**
     * Looks up the drawable resource for an image file name, ignoring its extension
     *
     * @param assetID String
     * @param ctx Context
     * @return Android Drawable resource ID
     */
    private static int getDrawableId(String assetID, Context ctx) {
        String name = assetID;
        // Only the last dot is cut, so btn.back.png looks up btn.back, and a name without a dot is
        // used whole. getIdentifier returns 0 when the app package has no drawable of that name,
        // and callers pass that 0 straight to setBackgroundResource.
        int lastDotPos = assetID.lastIndexOf('.');

        if (lastDotPos != -1) {
            name = assetID.substring(0, lastDotPos);
        }
        return ctx.getResources().getIdentifier(name, "drawable",
                ctx.getPackageName());
    }
}
