/*
 * Static logging helpers: plain messages go to logcat at debug level, throwables at error level
 * with their stack trace, and level names map to ranks that BLogger turns into logcat priorities.
 */
package com.solvador.log;

import android.util.Log;
import android.webkit.WebView;

import com.solvador.MXPApplication;

import android.content.pm.ApplicationInfo;

/**
 * Engine log output to logcat, and the names of the log levels.
 */
public final class LogUtil {

    /** Levels in rising order; NONE (6) is a level that is never written or reported. */
    private static final String[] LEVELS = {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "NONE"};

    private LogUtil() {
    }

    public static void log(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, Throwable t) {
        // A throwable without a message is logged with the text "null", because String.valueOf
        // turns the null message into that.
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    /**
     * The rank of a level name (case is ignored); an unknown name ranks as ERROR.
     */
    public static int getLogLevel(String levelName) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(levelName)) {
                return i;
            }
        }
        // 4 is the index of ERROR, so a null or misspelled name such as "warning" ranks as ERROR.
        return 4;
    }

    /**
     * Lets the page's console be inspected in debuggable builds.
     */
    public static void setLogProperties(WebView webview) {
        boolean debuggable = (MXPApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debuggable);
    }
}
