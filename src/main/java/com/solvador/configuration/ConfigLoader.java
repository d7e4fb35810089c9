/*
 * Caches one parsed settings object and reparses only when called with a different application
 * context. read walks the file line by line, tracks the current section and stores each key and
 * value in a ConfigurationSection. getInstance, getConfig and getConfiguration all just call load.
 */
package com.solvador.configuration;

import android.content.Context;

import com.solvador.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the settings file (assets/mxp.ini: "[section]" lines, then "key = value" lines; '#' starts
 * a comment) once per application, and hands it out under each name its callers use.
 */
public final class ConfigLoader {
    public static final String CONFIG_FILE = "mxp.ini";

    private static ConfigurationSection configuration;
    private static Context loadedFor;

    private ConfigLoader() {
    }

    public static synchronized ConfigurationSection load(Context context) {
        // Compares by identity with the last application context, so calls from the same app
        // always get the cached object.
        if (configuration == null || loadedFor != context.getApplicationContext()) {
            configuration = read(context);
            loadedFor = context.getApplicationContext();
        }
        return configuration;
    }

    public static ConfigurationSection getInstance(Context context) {
        return load(context);
    }

    public static ConfigurationSection getConfig(Context context) {
        return load(context);
    }

    public static ConfigurationSection getConfiguration(Context context) {
        return load(context);
    }

    private static ConfigurationSection read(Context context) {
        ConfigurationSection result = new ConfigurationSection();
        // Keys that come before any section header are stored under the empty section name.
        String section = "";
        // try-with-resources closes the reader; an absent file or a read error is logged, and
        // whatever entries were read up to then are returned.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(CONFIG_FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only whole lines that start with '#' are comments; "key = v # note" keeps "v #
                // note" as the value.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    // Records the section even when it has no keys, with a null key and value.
                    result.put(section, null, null);
                } else if (line.indexOf('=') > 0) {
                    int eq = line.indexOf('=');
                    // Splits at the first '=', so "url = a=b" gives key "url" and value "a=b".
                    result.put(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            LogUtil.log("ConfigLoader", e);
        }
        return result;
    }
}
