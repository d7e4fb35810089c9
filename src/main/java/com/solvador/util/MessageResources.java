/*
 * Looks strings up by resource name in the app's package on every call, through one eagerly
 * created instance; getMessage and formatMessage are plain aliases.
 */
package com.solvador.util;

import android.content.Context;

import com.solvador.MXPApplication;

/**
 * The engine's messages: string resources looked up by name. A name with no resource reads as
 * itself.
 */
public final class MessageResources {
    private static final MessageResources instance = new MessageResources();

    private MessageResources() {
    }

    public static MessageResources getInstance() {
        return instance;
    }

    public String getString(String key) {
        Context context = MXPApplication.getContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier answers 0 when there is no such string.
        return id == 0 ? key : context.getString(id);
    }

    public String getMessage(String key) {
        return getString(key);
    }

    public String getFormattedString(String key, Object... args) {
        // A key with no resource is formatted as its own name.
        return String.format(getString(key), args);
    }

    public String formatMessage(String key, Object... args) {
        return getFormattedString(key, args);
    }
}
