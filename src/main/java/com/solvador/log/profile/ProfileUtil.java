/*
 * Writes one profile record with the current time in milliseconds and the view's url, which prints
 * as "null" when the view has none.
 */
package com.solvador.log.profile;

import android.webkit.WebView;

import com.solvador.log.MxpLogger;

/**
 * Records the time a page finished loading.
 */
public final class ProfileUtil {

    private ProfileUtil() {
    }

    public static void useProfile(WebView view) {
        MxpLogger.profile("0", "Web", "Page Finish", String.valueOf(System.currentTimeMillis()), "", "", "", String.valueOf(view.getUrl()));
    }
}
