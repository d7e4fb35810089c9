/*
 * Reads the screen/capture setting on every call. A value of "false", trimmed and in any case,
 * sets FLAG_SECURE, which blocks screenshots of the window; any other value clears it.
 */
package com.solvador.util;

import android.app.Activity;
import android.view.WindowManager;

import com.solvador.configuration.ConfigLoader;

/**
 * Keeps the screen out of screenshots when the settings' "screen" section says capture = false.
 */
public final class ScreenCaptureUtil {

    private ScreenCaptureUtil() {
    }

    public static void setScreenCapturable(Activity activity) {
        if ("false".equalsIgnoreCase(ConfigLoader.load(activity).getValue("screen", "capture").trim())) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
