/*
 * Loads the engine settings into public static fields that other code reads directly. getInstance
 * builds the object, and its constructor fills each field through three readers: text for strings,
 * flag for booleans and number for ints with a fallback. Setters and the two reset methods let
 * callers override loading values later or restore them from the settings, and changePagePath
 * turns a relative page name into a loadable URL. Because the fields are static, each new instance
 * overwrites them for every reader, including values the page had set.
 */
package com.solvador.command;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.solvador.configuration.ConfigLoader;
import com.solvador.configuration.ConfigurationSection;
import com.solvador.util.ResourceUpdateUtil;

import java.io.File;

/**
 * The engine's settings, read from the "base" section of the settings file (key = field name) when
 * the application starts. The loading-screen values can be changed by the page and reset to the
 * settings.
 */
public final class MxpBaseProperties {
    /**
     * Settings-file section every key is read from.
     */
    private static final String SECTION = "base";
    /**
     * Current instance; replaced whenever a different application context asks for it.
     */
    private static MxpBaseProperties instance;
    /**
     * Application context the instance was built for, compared by identity in getInstance.
     */
    private final Context appContext;
    /**
     * Static so the static readers text, flag and number can reach it; it must be set before any
     * of them runs, which is why the constructor assigns it first.
     */
    private static ConfigurationSection config;
    /**
     * True when the application's flags mark it debuggable; makes changePagePath use the installed
     * folder even when resources aren't patched.
     */
    private static boolean debuggable;

    // pages and servers
    public static String startPage = "";
    public static String errorPage = "";
    public static String pushHandlerPage = "";
    public static String splashEndpoint = "";
    public static String patchServerUrl = "";
    public static String appPatchServerUrl = "";
    public static String pushServerURL = "";
    public static String destination = "";
    public static String appId = "";
    public static String gcmProjectNumber = "";
    /**
     * deviceToken and userAgent are never read from the settings; they stay empty until their
     * setters are called.
     */
    public static String deviceToken = "";
    public static String userAgent = "";
    /**
     * Also handed to number as its default, so 20000 stays when the setting doesn't parse as an
     * integer.
     */
    public static int loadContentsTimeout = 20000;

    // features
    public static boolean fullScreen;
    public static boolean statusBarHidden;
    public static boolean useResourcePatch;
    public static boolean autoPatchMode;
    public static boolean clearWebCache;
    public static boolean showWebViewScrollbar;
    public static boolean enableRooting;
    public static boolean exceptionReport;
    public static boolean runtimeReport;
    public static boolean FileLogUse;
    public static boolean TransactionLogUse;

    // push
    public static boolean pushUse;
    public static boolean pushForceSwitchForeground;
    public static boolean useDMSPushConsole;
    public static boolean usePushFeedback;
    public static boolean useAppOpenFeedback;
    public static boolean autoRegistration;

    // permissions
    public static boolean storageEnable;
    public static String storageRequestUserPermission = "";
    public static boolean telephonyEnable;
    public static String telephonyRequestUserPermission = "";
    public static String mediaRequestUserPermission = "";
    public static String requestPermissionTitleDescription = "";
    public static String requestPermissionMessageDescription = "";
    public static String requestPermissionButtonDescription = "";

    // notification channel
    public static String notificationChannelId = "";
    public static String notificationChannelName = "";
    public static String notificationChannelDescription = "";
    public static String notificationChannelSound = "";
    /**
     * Default handed to number, so 3 stays when the setting doesn't parse.
     */
    public static int notificationChannelImportance = 3;
    /**
     * flag overwrites this initial true on load: any value but "true", including an absent key,
     * gives false.
     */
    public static boolean notificationChannelSetShowBadge = true;

    // loading screen (-1: not set)
    public static boolean loadingEnable;
    public static boolean loadingEnableKeyHandler;
    public static boolean loadingVisible;
    public static String loadingImages = "";
    public static String loadingText = "";
    /**
     * -1 means not set; resetLoadingProperties restores -1 when the setting doesn't parse as an
     * integer.
     */
    public static int loadingAnimationInterval = -1;
    /**
     * -1 means not set; resetLoadingProperties restores -1 when the setting is empty.
     */
    public static double loadingOpacity = -1;

    private MxpBaseProperties(Context context) {
        // Keeps the application context rather than the caller's, so getInstance can compare
        // contexts by identity.
        appContext = context.getApplicationContext();
        // Must come before every text, flag and number call below, as they all read config.
        config = ConfigLoader.load(context);
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        errorPage = text("errorPage");
        pushHandlerPage = text("pushHandlerPage");
        splashEndpoint = text("splashEndpoint");
        patchServerUrl = text("patchServerUrl");
        appPatchServerUrl = text("appPatchServerUrl");
        pushServerURL = text("pushServerURL");
        destination = text("destination");
        appId = text("appId");
        gcmProjectNumber = text("gcmProjectNumber");
        loadContentsTimeout = number("loadContentsTimeout", loadContentsTimeout);

        fullScreen = flag("fullScreen");
        statusBarHidden = flag("statusBarHidden");
        useResourcePatch = flag("useResourcePatch");
        autoPatchMode = flag("autoPatchMode");
        clearWebCache = flag("clearWebCache");
        showWebViewScrollbar = flag("showWebViewScrollbar");
        enableRooting = flag("enableRooting");
        exceptionReport = flag("exceptionReport");
        runtimeReport = flag("runtimeReport");
        FileLogUse = flag("FileLogUse");
        TransactionLogUse = flag("TransactionLogUse");

        pushUse = flag("pushUse");
        pushForceSwitchForeground = flag("pushForceSwitchForeground");
        useDMSPushConsole = flag("useDMSPushConsole");
        usePushFeedback = flag("usePushFeedback");
        useAppOpenFeedback = flag("useAppOpenFeedback");
        autoRegistration = flag("autoRegistration");

        storageEnable = flag("storageEnable");
        storageRequestUserPermission = text("storageRequestUserPermission");
        telephonyEnable = flag("telephonyEnable");
        telephonyRequestUserPermission = text("telephonyRequestUserPermission");
        mediaRequestUserPermission = text("mediaRequestUserPermission");
        requestPermissionTitleDescription = text("requestPermissionTitleDescription");
        requestPermissionMessageDescription = text("requestPermissionMessageDescription");
        requestPermissionButtonDescription = text("requestPermissionButtonDescription");

        notificationChannelId = text("notificationChannelId");
        notificationChannelName = text("notificationChannelName");
        notificationChannelDescription = text("notificationChannelDescription");
        notificationChannelSound = text("notificationChannelSound");
        notificationChannelImportance = number("notificationChannelImportance", notificationChannelImportance);
        notificationChannelSetShowBadge = flag("notificationChannelSetShowBadge");

        // Only loadingEnable is read here; the remaining loading fields are filled by the same
        // reset methods callers use later, so load and reset always agree.
        loadingEnable = flag("loadingEnable");
        resetLoadingProperties();
        resetLoadingTextProperty();

        // Runs after useResourcePatch and debuggable are set, since changePagePath reads both to
        // choose the folder.
        startPage = changePagePath(text("startPage"));
    }

    public static synchronized MxpBaseProperties getInstance(Context context) {
        // The same application context returns the cached instance with its fields untouched; a
        // different one rebuilds it and reloads every field.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new MxpBaseProperties(context);
        }
        return instance;
    }

    private static String text(String key) {
        return config.getValue(SECTION, key);
    }

    private static boolean flag(String key) {
        // Case-insensitive: "TRUE" or "True" give true; "yes", "1", an empty value or null give
        // false.
        return "true".equalsIgnoreCase(text(key));
    }

    private static int number(String key, int defaultValue) {
        try {
            // "30000" parses to 30000; "30s", a blank value or null throw NumberFormatException
            // and the default is returned.
            return Integer.parseInt(text(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The URL of a page of the web resources: in the installed folder when resources are patched
     * or the build is debuggable, else in the assets. A URL with a scheme is kept as it is.
     */
    public static String changePagePath(String page) {
        if (page == null || page.contains(":")) {
            return page;
        }
        if (useResourcePatch || debuggable) {
            return "file://" + new File(ResourceUpdateUtil.rootDir, ResourceUpdateUtil.resourceDirName) + File.separator + page;
        }
        return "file:///android_asset/www/" + page;
    }

    public static void setErrorPage(String errorPage) {
        MxpBaseProperties.errorPage = errorPage;
    }

    public static void setPushHandlerPage(String pushHandlerPage) {
        MxpBaseProperties.pushHandlerPage = pushHandlerPage;
    }

    public static void setDeviceToken(String deviceToken) {
        MxpBaseProperties.deviceToken = deviceToken;
    }

    public static void setUserAgent(String userAgent) {
        MxpBaseProperties.userAgent = userAgent;
    }

    public static void setLoadingImages(String loadingImages) {
        MxpBaseProperties.loadingImages = loadingImages;
    }

    public static void setLoadingAnimationInterval(int loadingAnimationInterval) {
        MxpBaseProperties.loadingAnimationInterval = loadingAnimationInterval;
    }

    public static void setLoadingText(String loadingText) {
        MxpBaseProperties.loadingText = loadingText;
    }

    public static void setLoadingVisible(boolean loadingVisible) {
        MxpBaseProperties.loadingVisible = loadingVisible;
    }

    public static void setLoadingOpacity(float loadingOpacity) {
        // The float is widened to double: 0.5f is stored as exactly 0.5, but 0.3f becomes about
        // 0.30000001.
        MxpBaseProperties.loadingOpacity = loadingOpacity;
    }

    public static void setLoadingEnableKeyHandler(boolean loadingEnableKeyHandler) {
        MxpBaseProperties.loadingEnableKeyHandler = loadingEnableKeyHandler;
    }

    /** Restores the loading images, interval, visibility, opacity and key handling of the settings. */
    public static void resetLoadingProperties() {
        loadingImages = text("loadingImages");
        // -1 marks the interval as not set when the setting is absent or not an integer.
        loadingAnimationInterval = number("loadingAnimationInterval", -1);
        loadingVisible = flag("loadingVisible");
        loadingEnableKeyHandler = flag("loadingEnableKeyHandler");
        String opacity = text("loadingOpacity");
        // An empty value gives -1 (not set); otherwise the text is parsed as a double, so "0.7"
        // gives 0.7.
        loadingOpacity = opacity.isEmpty() ? -1 : Double.parseDouble(opacity);
    }

    /** Restores the loading text of the settings. */
    public static void resetLoadingTextProperty() {
        // Kept apart from resetLoadingProperties, so the text can be restored without touching the
        // other loading fields, and the other way round.
        loadingText = text("loadingText");
    }
}
