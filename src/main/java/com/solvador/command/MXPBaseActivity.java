/*
 * An Android activity that hosts Cordova web views, either several supplied by HybridLayoutManager
 * or a single one it builds itself, and forwards its lifecycle, menu, intent, result and
 * orientation events to the native plugin handler. onCreate loads the plugin list, checks the
 * license and clears the WebView GPU cache once; init then wires each web view to its own view and
 * chrome clients. In debuggable builds, prepareR2 sets the flags that let onResume or runR2Client
 * start a background R2DeviceEngine thread. onPause, onStop and onDestroy tear that thread down,
 * and the engine is shared with other code through static R2DeviceEngineStatus fields. A passcode
 * lock timer is restarted on every user interaction when the lock settings allow it.
 */
package com.solvador.command;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvador.MXPApplication;
import com.solvador.api.MXPCordovaWebViewImpl;
import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.api.MxpActivity;
import com.solvador.command.file.DirectoryManager;
import com.solvador.command.lock.LockManager;
import com.solvador.command.lock.LockSettings;
import com.solvador.command.multiwebview.MMultiWebviewManager;
import com.solvador.command.multiwebview.model.WebviewOptions;
import com.solvador.command.webdialog.WebDialogActivity;
import com.solvador.configuration.ConfigLoader;
import com.solvador.configuration.ConfigurationSection;
import com.solvador.layout.manager.HybridLayoutManager;
import com.solvador.license.LicenseChecker;
import com.solvador.log.LogUtil;
import com.solvador.r2client.R2ClientErrors;
import com.solvador.r2client.engine.R2DeviceEngine;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class MXPBaseActivity extends MxpActivity {
    /**
     * Joined to the parent of getFilesDir(), which is the app's data directory, to find the
     * WebView GPU cache folder that deleteWebGPUCache removes.
     */
    private static final String APP_WEBVIEW_GPUCACHE_PATH = "/app_webview/GPUCache";

    private final String PROJECT_NAME = "MXPBaseActivity";

    /**
     * Takes over splash image, header and footer layouts, page loading, patching, error handling
     * and one permission request code. onReceivedError and several public setters simply pass
     * through to it.
     */
    private MxpAppViewDelegator adapter = new MxpAppViewDelegator(this);
    /**
     * Stays true until setHeaderLayout or setFooterLayout sets it to false. init, onDestroy and
     * onConfigurationChanged read it, so those setters must run before init to take effect.
     */
    private boolean useUIConfiguration = true;
    /**
     * Default shared preferences. onCreate assigns them before the license check, so
     * onUserInteraction can read them even when onCreate returns early.
     */
    private SharedPreferences pref = null;

    /**
     * Set only by prepareR2 from the manifest's debuggable flag. While it stays false, every R2
     * start, rebind and teardown path here is skipped.
     */
    public boolean isDebuggable = false;
    public boolean isAlreadyShowHybridLayoutAlert = false;
    public R2DeviceEngine r2ClientManager;
    /**
     * Runs the shared R2DeviceEngine. It is interrupted and set back to null whenever this
     * activity tears the engine down.
     */
    private Thread r2Thread;

    public boolean getUseUIConfiguration() {
        return useUIConfiguration;
    }

    @Override
    public void onUserInteraction() {
        // The lock countdown is restarted only when all of these hold: the config enables lock,
        // lock mode is on in preferences, the screen is not locked now, the timeout is above zero
        // and a passcode is set. Stopping before starting resets the countdown, so each touch
        // gives the user a full timeout again.
        if (isLockEnable()) {
            if (pref.getBoolean("mxp_lock_mode", false)) {
                if(!LockSettings.locked) {
                    if(pref.getInt("mxp_lock_timeout", 0) > 0  && !"".equals(pref.getString("mxp_lock_passcode", ""))) {
                        LockManager.getInstance(this).stopTimer();
                        LockManager.getInstance(this).startTimer();
                    }
                }
            }
        }
        super.onUserInteraction();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        adapter.onReceivedError(errorCode, description, failingUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plugin entries are loaded before the license check, so Cordova has a plugin list even
        // when onCreate returns early.
        pluginEntries = loadPlugins();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the main activity checks the license. If the check fails, push info, the native
        // onAppCreate hook and GPU cache cleanup are all skipped.
        if (adapter.isMainActivty() && !LicenseChecker.check(this)) {
            return;
        }
        MXPApplication.getNativePluginHandler(this).getPushServiceInfo();
        MXPApplication.getNativePluginHandler(this).onAppCreate(this, savedInstanceState);
        deleteWebGPUCache();
    }

    private void pluginConfigurationMissing() {
        Log.e(TAG, "=====================================================================================");
        Log.e(TAG, "ERROR: plugin.xml is missing.  Add res/xml/plugins.xml to your project.");
        Log.e(TAG, "https://git-wip-us.apache.org/repos/asf?p=incubator-cordova-android.git;a=blob;f=framework/res/xml/plugins.xml");
        Log.e(TAG, "=====================================================================================");
    }

    /**
     * Load the list of plugins from res/xml/plugins.xml
     */
    private ArrayList<PluginEntry> loadPlugins() {
        // Reads two formats. A <plugin name value onload> element adds one entry at once. Inside a
        // <feature name="...">, <param> elements supply the service ("service") and the class
        // ("package"). For example, <feature name="Camera"><param name="package"
        // value="a.b.Camera"/></feature> adds the entry (Camera, a.b.Camera, onload). Here onload
        // is read from the param element that completes the pair, not from the feature. A missing
        // resource gives an empty list.
        ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();
        int id = getResources().getIdentifier("plugins", "xml", getPackageName());
        if (id == 0) {
            pluginConfigurationMissing();
            //We have the error, we need to exit without crashing!
            return pluginEntries;
        }
        XmlResourceParser xml = getResources().getXml(id);
        // Starting at -1 instead of END_DOCUMENT makes the loop run and call next() at least once
        // before checking any tags.
        int eventType = -1;
        String service = "", pluginClass = "", paramType = "";
        boolean onload = false;
        boolean insideFeatureElement = false;
        while (eventType != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_TAG) {
                String strNode = xml.getName();
                if (strNode.equals("plugin")) {
                    service = xml.getAttributeValue(null, "name");
                    pluginClass = xml.getAttributeValue(null, "value");
                    onload = "true".equals(xml.getAttributeValue(null, "onload"));
                    pluginEntries.add(new PluginEntry(service, pluginClass, onload));
                } else if (strNode.equals("feature")) {
                    //Check for supported feature sets  aka. plugins (Accelerometer, Geolocation, etc)
                    //Set a bool to get the properties
                    service = xml.getAttributeValue(null, "name");
                    insideFeatureElement = true;
                } else if (strNode.equals("param") && insideFeatureElement) {
                    paramType = xml.getAttributeValue(null, "name");
                    if (paramType.equals("service")) {// check if it is using the older service param
                        service = xml.getAttributeValue(null, "value");
                    } else if (paramType.equals("package")) // if not, then look for the new package param
                    {
                        pluginClass = xml.getAttributeValue(null, "value");
                    }
                    // Assure we have both a service name & plugin class before adding
                    if (service.length() > 0 && pluginClass.length() > 0) {
                        onload = "true".equals(xml.getAttributeValue(null, "onload"));
                        pluginEntries.add(new PluginEntry(service, pluginClass, onload));
                        service = pluginClass = "";
                    }
                }
            } else if (eventType == XmlResourceParser.END_TAG) {
                String strNode = xml.getName();
                // Closing a feature drops any half-collected service or class, so leftover values
                // cannot leak into the next feature.
                if (strNode.equals("feature")) {
                    //Done with supported feature set, unset the service name
                    service = pluginClass = "";
                    insideFeatureElement = false;
                }
            }
            try {
                // If next() throws, the error is reported and eventType keeps its old value, so
                // the loop calls next() again.
                eventType = xml.next();
            } catch (XmlPullParserException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log(PROJECT_NAME, e);
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log(PROJECT_NAME, e);
            }
        }
        return pluginEntries;
    }

    /**
     * Attaches the given clients and turns cookies on. On Lollipop and later, third-party cookies
     * are also allowed for this particular web view.
     */
    public void init(MXPWebView mxpWebView, SystemWebViewClient client, SystemWebChromeClient chromeClient) {
            mxpWebView.setWebViewClient(client);
            mxpWebView.setWebChromeClient(chromeClient);
            if(mxpWebView != null) {
                    CookieManager.getInstance().setAcceptCookie(true);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().setAcceptThirdPartyCookies(mxpWebView,true);
                    }
            }
    }


    @Override
    public void init() {
       // Hybrid path: each web view from HybridLayoutManager gets a new client pair built on its
       // own MXPSystemWebViewEngine. In a debuggable build, a temporary R2DeviceEngine exists only
       // to install debug touch listeners and is dropped afterwards. The manager is released once
       // the views have gone to the native handler.
       if (useUIConfiguration) {
            WebView[] webViews =  HybridLayoutManager.getInstance().getWebViews();
            WebViewClient[] webViewClients = new WebViewClient[webViews.length];
            WebChromeClient[] webChromeClients = new WebChromeClient[webViews.length];
            if (R2DeviceEngineStatus.isDebuggable) {
                r2ClientManager = new R2DeviceEngine(this);
            }
            for (int i = 0; i < webViews.length; i++) {
                MXPWebView mxpWebView = (MXPWebView) webViews[i];
                webViewClients[i] = new MxpWebViewClient((MXPSystemWebViewEngine) mxpWebView.getCordovaWebView().getEngine());
                webChromeClients[i] = new MXPSystemChromeClient((MXPSystemWebViewEngine) mxpWebView.getCordovaWebView().getEngine());
                init(mxpWebView, (MxpWebViewClient) webViewClients[i], (MXPSystemChromeClient) webChromeClients[i]);
                if (R2DeviceEngineStatus.isDebuggable) {
                    r2ClientManager.setDebugViewTouchListener((MXPWebView) webViews[i]);
                }
            }
            // The temporary engine is not the shared one stored in R2DeviceEngineStatus. That
            // shared engine is created in onResume or runR2Client.
            if (R2DeviceEngineStatus.isDebuggable) {
                r2ClientManager = null;
            }
            MXPApplication.getNativePluginHandler(this).onWebViewCreate(this, webViews, webViewClients, webChromeClients);
            HybridLayoutManager.getInstance().release();
        } else {
            // Single-view path: makeWebView builds the engine, createViews makes it appView, and
            // cordovaWebviewInit loads plugins. Only after that are the clients replaced and
            // passed on as a one-element array.
            CordovaWebView cordovaWebView = makeWebView();
            createViews(cordovaWebView);
            cordovaWebviewInit(cordovaWebView);
            WebView[] webViews = new WebView[1];
            MXPWebView mxpWebView = (MXPWebView)cordovaWebView.getView();
            WebViewClient[] webViewClients = new WebViewClient[1];
            WebChromeClient[] webChromeClients = new WebChromeClient[1];
            webViewClients[0] = new MxpWebViewClient((MXPSystemWebViewEngine)cordovaWebView.getEngine());
            webChromeClients[0] = new MXPSystemChromeClient((MXPSystemWebViewEngine)cordovaWebView.getEngine());
            webViews[0] = mxpWebView;
            init(mxpWebView, (SystemWebViewClient)webViewClients[0], (SystemWebChromeClient)webChromeClients[0]);
            MXPApplication.getNativePluginHandler(this).onWebViewCreate(this, webViews, webViewClients, webChromeClients);
            // With a splash image the web view only fills its parent. Without one it also gets
            // weight 1.0, so in a vertical LinearLayout it takes the space left over by a header
            // or footer.
            if (adapter.getUseSplashImage()) {
                cordovaWebView.getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                cordovaWebView.getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
            }
        }

        // Registers the current appView's web view with the multi-webview manager under the name
        // "MXPRoot". onDestroy clears that manager under the same splash condition.
        if (adapter.getUseSplashImage()) {

            WebviewOptions webviewOptions = new WebviewOptions.Builder("MXPRoot").build();

            DirectoryManager directoryManager = new DirectoryManager(webviewOptions, (MXPWebView) appView.getView());

            MMultiWebviewManager.getInstance().register(directoryManager);
        }
    }





    /**
     * Cordova init runs only once per web view, but onCordovaInit is handed the plugin manager on
     * every call.
     */
    public void cordovaWebviewInit(CordovaWebView cordovaWebView){
        if(!cordovaWebView.isInitialized()){

            cordovaWebView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(cordovaWebView.getPluginManager());
    }

    /**
     * Makes the given view the activity's appView with a fixed id of 100, fills its parent and
     * takes touch focus. It does not add the view to any layout.
     */
    public void createViews(CordovaWebView cordovaWebView) {
        appView = cordovaWebView;
        appView.getView().setId(100);

        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        appView.getView().setLayoutParams(webViewLayoutParams);
        appView.getView().requestFocusFromTouch();
    }

    @Override
    public CordovaWebView makeWebView() {
        return new MXPCordovaWebViewImpl(makeWebViewEngine());
    }

    @Override
    public CordovaWebViewEngine makeWebViewEngine() {
        // Cordova's createEngine reads the "webview" preference to pick the engine class, so this
        // line makes it build MXPSystemWebViewEngine. The load timeout is also copied from
        // MxpBaseProperties.
        preferences.set("webview", MXPSystemWebViewEngine.class.getCanonicalName());
        preferences.set("LoadUrlTimeoutValue", MxpBaseProperties.loadContentsTimeout);        
        return CordovaWebViewImpl.createEngine(this, preferences);
    }

    @Override
    protected CordovaInterfaceImpl makeCordovaInterface() {
        final MXPBaseActivity activity = this;
        // Routes plugin messages to this activity's onMessage, which is where "onReceivedError" is
        // handled.
        return new CordovaInterfaceImpl(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return activity.onMessage(id, data);
            }
        };
    }

    public void loadSplashImage() {
        adapter.addSpalshImage();
    }

    public void loadMXPPage() {
        adapter.loadMXPPage();
    }

    public void initUpdatePatch() {
        adapter.initUpdatePatch();
    }


    @Override
    protected void onResume() {
        // Foreground is reported to native plugins before the Cordova resume runs.
        MXPApplication.getNativePluginHandler(this).onAppForeground(this);
        super.onResume();
        // With no shared engine and no resource update in progress, a new engine and thread are
        // started and bound to this activity and its web view. The static mxp field is set only if
        // it is still empty. With an engine already running, it is only re-pointed at this
        // activity and its web view.
        if (isDebuggable) {
            if (R2DeviceEngineStatus.getR2ClientManager() == null) {
                if (!R2DeviceEngineStatus.isExecutingUpdateResource) {
                    try {
                        R2DeviceEngineStatus.serverRunFlag = true;
                        R2DeviceEngineStatus.isBusy = false;
                        if(R2DeviceEngineStatus.mxp == null) {
                            R2DeviceEngineStatus.mxp = this;
                        }
                        R2DeviceEngineStatus.setR2ClientManager(new R2DeviceEngine(this));
                        R2DeviceEngineStatus.getR2ClientManager().mxp = this;
                        R2DeviceEngineStatus.setTargetView(getAppView());
                        R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(getAppView());
                        r2Thread = new Thread(R2DeviceEngineStatus.getR2ClientManager());
                        r2Thread.start();
                    } catch (Exception e) {
                        MXPReportHandler.getInstance().reportException(e);
                        e.printStackTrace();
                    }
                }
            } else {
                R2DeviceEngineStatus.getR2ClientManager().mxp = this;
                R2DeviceEngineStatus.setTargetView(getAppView());
                R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(getAppView());
            }
        }
    }

    @Override
    protected void onPause() {
        MXPApplication.getNativePluginHandler(this).onAppBackground(this);
        // Debug teardown runs on every pause, except in WebDialogActivity. It clears the run flag,
        // shows the USB error dialog if dimming is on, stops and undims the engine, closes its
        // sockets, interrupts the thread and clears the shared engine. The next onResume then
        // starts a fresh one.
        if (isDebuggable && !this.getClass().equals(WebDialogActivity.class)) {

            R2DeviceEngineStatus.setServerRunFlag(false);
            try {
                if (R2DeviceEngineStatus.getR2ClientManager() != null) {
                    if (R2DeviceEngineStatus.dimmingOn) {
                        String errorMessage = "Error Code : "+ R2ClientErrors.R2_CONNECTION_ERROR.getCode();
                        errorMessage+="\n";
                        errorMessage+=R2ClientErrors.R2_CONNECTION_ERROR.getMessage();

                        R2DeviceEngineStatus.getR2ClientManager().showAlertDialogOnErrorUSB(errorMessage);
                    }

                    R2DeviceEngineStatus.getR2ClientManager().stop();
                    R2DeviceEngineStatus.getR2ClientManager().adjustDimming(false);

                    if (R2DeviceEngineStatus.getR2ClientManager().clientSocket != null) {
                        R2DeviceEngineStatus.getR2ClientManager().clientSocket.close();
                    }

                    if (R2DeviceEngineStatus.getR2ClientManager().serverSocket != null) {
                        R2DeviceEngineStatus.getR2ClientManager().serverSocket.close();
                    }
                }
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportException(e);
                e.printStackTrace();
            }
            if (r2Thread != null) {
                r2Thread.interrupt();
            }

            R2DeviceEngineStatus.setR2ClientManager(null);
            r2Thread = null;
        }
        super.onPause();
    }

    @SuppressWarnings("deprecation")
	private String getActivePackagesCompat() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final Iterator<ActivityManager.RunningTaskInfo> iter = activityManager.getRunningTasks(1).iterator();
        if (iter.hasNext()) {
            return iter.next().topActivity.getPackageName();
        }
        return "";
    }

    /**
     * Returns the name of the first process found at foreground importance, or "" when none is
     * found.
     */
    private String getActivePackages() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return processInfo.processName;
            }
        }
        return "";
    }

    private boolean isApplicationForeground() {
        boolean success = false;
        String packageName = getPackageName();
        // API 21 and later use the process list, and older versions use the task list. Either way
        // the result must equal this package name exactly.
        if (Build.VERSION.SDK_INT > 20) {
            success = packageName.equals(getActivePackages());
        } else {
            success = packageName.equals(getActivePackagesCompat());
        }
        return success;
    }

    @Override
    protected void onStop() {
        // The engine is torn down on stop only when another app is now in the foreground. Moving
        // between this app's own activities does not trigger it. Unlike onPause, WebDialogActivity
        // is not excluded here.
        if (isDebuggable) {
            if (!isApplicationForeground()) {
                R2DeviceEngineStatus.setServerRunFlag(false);
                try {
                    if (R2DeviceEngineStatus.getR2ClientManager() != null) {
                        if (R2DeviceEngineStatus.dimmingOn) {
                            String errorMessage = "Error Code : "+ R2ClientErrors.R2_CONNECTION_ERROR.getCode();
                            errorMessage+="\n";
                            errorMessage+=R2ClientErrors.R2_CONNECTION_ERROR.getMessage();

                            R2DeviceEngineStatus.getR2ClientManager().showAlertDialogOnErrorUSB(errorMessage);
                        }

                        R2DeviceEngineStatus.getR2ClientManager().stop();
                        R2DeviceEngineStatus.getR2ClientManager().adjustDimming(false);

                        if (R2DeviceEngineStatus.getR2ClientManager().clientSocket != null) {
                            R2DeviceEngineStatus.getR2ClientManager().clientSocket.close();
                        }

                        if (R2DeviceEngineStatus.getR2ClientManager().serverSocket != null) {
                            R2DeviceEngineStatus.getR2ClientManager().serverSocket.close();
                        }
                    }
                } catch (IOException e) {
                    MXPReportHandler.getInstance().reportException(e);
                    e.printStackTrace();
                }
                if (r2Thread != null) {
                    r2Thread.interrupt();
                }

                R2DeviceEngineStatus.setR2ClientManager(null);
                r2Thread = null;
            }
        }
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent() calls see the new intent before the
        // native handler is told about it.
        setIntent(intent);
        MXPApplication.getNativePluginHandler(this).onAppIntent(this, intent);
    }

    @Override
    public void onDestroy() {

        // Each hybrid web view's Cordova instance is destroyed before super.onDestroy, and the
        // flag is passed up so the base class knows the hybrid layout was used.
        if (useUIConfiguration) {
            WebView[] webViews = HybridLayoutManager.getInstance().getWebViews();
            for (int i = 0; i < webViews.length; i++) {
                CordovaWebView cordovaWebView = ((MXPWebView) webViews[i]).getCordovaWebView();
                if (cordovaWebView != null) {
                    cordovaWebView.handleDestroy();
                }
            }
            super.setUseUIConfiguration(useUIConfiguration);
        }
        super.onDestroy();
        MXPApplication.getNativePluginHandler(this).onAppDestroy(this);

        // Same debug engine teardown as in onPause, again skipped for WebDialogActivity. It runs
        // after the native onAppDestroy hook.
        if (isDebuggable && !this.getClass().equals(WebDialogActivity.class)) {
            R2DeviceEngineStatus.setServerRunFlag(false);
            try {
                if (R2DeviceEngineStatus.getR2ClientManager() != null) {
                    if (R2DeviceEngineStatus.dimmingOn) {
                        String errorMessage = "Error Code : "+ R2ClientErrors.R2_CONNECTION_ERROR.getCode();
                        errorMessage+="\n";
                        errorMessage+=R2ClientErrors.R2_CONNECTION_ERROR.getMessage();

                        R2DeviceEngineStatus.getR2ClientManager().showAlertDialogOnErrorUSB(errorMessage);
                    }
                    R2DeviceEngineStatus.getR2ClientManager().stop();
                    R2DeviceEngineStatus.getR2ClientManager().adjustDimming(false);

                    if (R2DeviceEngineStatus.getR2ClientManager().clientSocket != null) {
                        R2DeviceEngineStatus.getR2ClientManager().clientSocket.close();
                    }

                    if (R2DeviceEngineStatus.getR2ClientManager().serverSocket != null) {
                        R2DeviceEngineStatus.getR2ClientManager().serverSocket.close();
                    }
                }
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportException(e);
                e.printStackTrace();
            }
            if (r2Thread != null) {
                r2Thread.interrupt();
            }

            R2DeviceEngineStatus.setR2ClientManager(null);
            r2Thread = null;
            }
            if (adapter.getUseSplashImage()) {
                MMultiWebviewManager.getInstance().clear();
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            // Hybrid views are laid out again for the new configuration. In debug builds the
            // engine's touch listener is then moved to the current appView.
            if (useUIConfiguration) {
                HybridLayoutManager.getInstance().relayout();
            }

            if (isDebuggable) {
                if (R2DeviceEngineStatus.getR2ClientManager() != null) {
                    R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(getAppView());
                }
            }
            super.onConfigurationChanged(newConfig);
            MXPApplication.getNativePluginHandler(this).onAppOrientationChange(this, newConfig);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If the native handler returns true, the default menu handling runs. If it returns false,
        // the handler has taken the event, and returning true keeps the menu or marks the item as
        // handled.
        if (MXPApplication.getNativePluginHandler(this).onMenuCreate(this, menu)) {
            return super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (MXPApplication.getNativePluginHandler(this).onMenuPrepare(this, menu)) {
            return super.onPrepareOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MXPApplication.getNativePluginHandler(this).onMenuSelect(this, item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        MXPApplication.getNativePluginHandler(this).onActivityResult(this, requestCode, resultCode, intent);
    }

    public Context getContext() {
        return this;
    }

    public MxpBaseDelegator getMxpBaseDelegator() {
        return adapter;
    }

    /**
     * The main activity always shows the splash image and other activities never do, unless
     * setUseSplashImage changes this later.
     */
    public void setMainActivity(boolean isMainActivity) {
        adapter.setMainActivity(isMainActivity);
        adapter.setUseSplashImage(isMainActivity);
    }

    public void setUseSplashImage(boolean useSplashImage) {
        adapter.setUseSplashImage(useSplashImage);
    }

    /**
     * Supplying a header or footer switches init to the single-view path with a LinearLayout, so
     * these must be called before init.
     */
    public void setHeaderLayout(RelativeLayout headerLayout) {
        setUseUIConfiguration(false);
        adapter.setHeaderLayout(headerLayout);
    }



    public void setFooterLayout(RelativeLayout footerLayout) {
        setUseUIConfiguration(false);
        adapter.setFooterLayout(footerLayout);
    }   

    /**
     * Keeps the activity's appView and the delegator pointed at the same web view, so onMessage
     * and the R2 touch listener act on it.
     */
    public void setCurrentAppView(MXPWebView mxpWebView) {
        appView = mxpWebView.getCordovaWebView();
        adapter.setAppView(mxpWebView);
    }

    public boolean isUseUIConfiguration() {
        return useUIConfiguration;
    }

    @Override
    public void setUseUIConfiguration(boolean useUIConfiguration) {
        this.useUIConfiguration = useUIConfiguration;
    }

    /**
     * Loads the configuration on every call, which means on every user interaction. Lock is on
     * only when the config contains "lock" and the value read, trimmed and lowercased, is "true".
     */
    private boolean isLockEnable() {
        ConfigurationSection configurationSection = ConfigLoader.load(this);
        boolean hasLock = configurationSection.containsKey("lock");
        String value = configurationSection.getString("lock", "enable");
        value = value.trim().toLowerCase();
        return hasLock && "true".equals(value);
    }

    /**
     * Uses reflection to find a static final field of ActivityInfo with exactly the given name and
     * returns its value. For example, "SCREEN_ORIENTATION_PORTRAIT" returns that constant. Returns
     * -1 when no such field exists or it cannot be read.
     */
    public int getGingerBreadLandscape(String s)
    {
        Field field[] = ActivityInfo.class.getDeclaredFields();
        for (Field f : field) {
            if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())){
                if (f.getName().equals(s)) {
                    try {
                        return (Integer) f.get(null);
                    } catch (IllegalArgumentException e) {
                        MXPReportHandler.getInstance().reportException(e);
                    } catch (IllegalAccessException e) {
                        MXPReportHandler.getInstance().reportException(e);
                    }
                }
            }
        }
        return -1;
    }

    private int getScreenOrientation()
    {
        // A portrait-natural device is detected when an upright rotation (0 or 180) has height
        // greater than width, or a sideways rotation (90 or 270) has width greater than height.
        // For example, rotation 90 with a 1920x1080 display counts as portrait-natural and gives
        // LANDSCAPE. A square display always falls to the landscape branches.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square, on API 11 to 13 the rotations map differently:
        else if (11 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= 13) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    /**
     * Maps only the current rotation to an orientation constant, treating rotation 0 as portrait.
     * It does not check the display size and does not request or lock any orientation itself. For
     * example, ROTATION_270 returns REVERSE_LANDSCAPE.
     */
    public int lockScreenOrientation() {
        int currentOrientation;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break ;
        }
        return currentOrientation;
    }

    /**
     * Must run before onResume or runR2Client, because both do nothing while isDebuggable is
     * false. The app build time is stored only the first time, when no value is saved yet. Later
     * calls keep that first value.
     */
    public void prepareR2() {
        PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (prefManager.get(PrefManager.PatchKey.appBuildtime.name()) == null) {
            prefManager.put(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this));
        }

        if (isDebuggable) {
            R2DeviceEngineStatus.setIsDebuggable(true);
        }
    }

    public void runR2Client() {
        // Starts the shared engine only if none is running. The same guard in onResume prevents a
        // second thread.
        if (isDebuggable && R2DeviceEngineStatus.getR2ClientManager() == null) {
            R2DeviceEngineStatus.setServerRunFlag(true);
            try {
                R2DeviceEngineStatus.setR2ClientManager(new R2DeviceEngine(this));
                r2Thread = new Thread(R2DeviceEngineStatus.getR2ClientManager());
                r2Thread.start();
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                e.printStackTrace();
            }
        }
    }

    public void setHybridlayoutWebviewOnTouchListener(MXPWebView mxpWebView) {
        // Assumes a shared engine already exists whenever the build is debuggable.
        if (isDebuggable) {
            R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(mxpWebView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only this request code goes to the delegator. Every other code goes to the default
            // Cordova handling.
            case 119915:
            	adapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // A JSONObject payload is turned into an onReceivedError call on the current appView's
        // client. Missing fields become 0 or "" through optInt and optString. Non-JSON data is
        // ignored, and null is still returned to mark the message as handled.
        if ("onReceivedError".equals(id)) {
            MXPWebView view = (MXPWebView) appView.getView();
            JSONObject d = data instanceof JSONObject ? (JSONObject) data : null;
            if (d != null) {
                int errorCode = d.optInt("errorCode");
                String description = d.optString("description");
                String failingUrl = d.optString("url");
                view.getSystemWebViewClient().onReceivedError(view, errorCode, description, failingUrl);
            }
            return null;
        }
        return super.onMessage(id, data);
    }

    private void deleteWebGPUCache() {
        PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
        String gpuCacheDeleted = prefManager.get(PrefManager.WebViewGPUCache.deleteGPUCache.name());
        // Runs on every create until the preference holds "true". A failed deletion stores
        // "false", and a missing directory stores nothing, so the check runs again on the next
        // launch.
        if (gpuCacheDeleted == null || !gpuCacheDeleted.equals("true")) {
            try {
                String filePath = getFilesDir().getParent() + APP_WEBVIEW_GPUCACHE_PATH;
                File f = new File(filePath);
                if (f.isDirectory()) {
                    boolean success = deleteDir(f);
                    prefManager.put(PrefManager.WebViewGPUCache.deleteGPUCache.name(), String.valueOf(success));
                }
            } catch (Exception e) {
                LogUtil.log(PROJECT_NAME, e);
            }
        }
    }

    /**
     * Deletes depth first and stops at the first child that cannot be deleted, so a failure leaves
     * the rest in place. A plain file is deleted directly. Null returns false.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
      }
}
