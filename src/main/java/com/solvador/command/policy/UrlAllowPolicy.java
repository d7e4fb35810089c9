/*
 * Lazily built singleton that reads the allow list once from the application's settings and
 * answers prefix checks against it for the rest of the process.
 */
package com.solvador.command.policy;

import com.solvador.MXPApplication;
import com.solvador.configuration.ConfigLoader;

/**
 * The URLs the web views may load: those starting with one of the prefixes listed (comma
 * separated) under "allow" in the settings' "urlPolicy" section; with no list, every URL.
 */
public final class UrlAllowPolicy {
    private static UrlAllowPolicy instance;

    private final String[] prefixes;

    private UrlAllowPolicy(String list) {
        prefixes = list.trim().isEmpty() ? new String[0] : list.split(",");
    }

    public static synchronized UrlAllowPolicy getInstance() {
        if (instance == null) {
            instance = new UrlAllowPolicy(ConfigLoader.load(MXPApplication.getContext()).getValue("urlPolicy", "allow"));
        }
        return instance;
    }

    public boolean isAllowed(String url) {
        if (prefixes.length == 0) {
            return true;
        }
        for (String prefix : prefixes) {
            if (url.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }
}
