/*
 * Stores settings as a two-level map from section name to key to value, filled through the
 * package-private put and read through the public getters. getString returns null for a missing
 * section or key, and getValue turns that null into an empty string.
 */
package com.solvador.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings file read by ConfigLoader: sections of keys and values.
 */
public final class ConfigurationSection {
    private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

    /**
     * A null key still creates the section, so containsKey reports the section even though it
     * holds no entries.
     */
    void put(String section, String key, String value) {
        Map<String, String> entries = sections.get(section);
        if (entries == null) {
            entries = new HashMap<String, String>();
            sections.put(section, entries);
        }
        if (key != null) {
            entries.put(key, value);
        }
    }

    /** Whether the settings hold this section. */
    public boolean containsKey(String section) {
        return sections.containsKey(section);
    }

    public String getString(String section, String key) {
        Map<String, String> entries = sections.get(section);
        return entries == null ? null : entries.get(key);
    }

    /** A key's value, or "" when the section or key is missing. */
    public String getValue(String section, String key) {
        String value = getString(section, key);
        return value == null ? "" : value;
    }
}
