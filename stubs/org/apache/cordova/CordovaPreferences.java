/*
 * Stand-in for Apache Cordova's CordovaPreferences: named settings of the web view.
 */
package org.apache.cordova;

import java.util.HashMap;
import java.util.Locale;

public class CordovaPreferences {
    private final HashMap<String, String> prefs = new HashMap<String, String>();

    public void set(String name, String value) {
        prefs.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    public void set(String name, int value) {
        set(name, String.valueOf(value));
    }

    public String getString(String name, String defaultValue) {
        String value = prefs.get(name.toLowerCase(Locale.ENGLISH));
        return value == null ? defaultValue : value;
    }
}
