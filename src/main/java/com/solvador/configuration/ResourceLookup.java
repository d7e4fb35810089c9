package com.solvador.configuration;

import android.content.Context;
import android.graphics.Color;

/**
 * Finds resources named in the settings or by the page.
 */
public final class ResourceLookup {

    private ResourceLookup() {
    }

    /** The drawable of a name, with or without its file extension; 0 when there is none. */
    public static int getResourceId(String name, Context context) {
        int dot = name.lastIndexOf('.');
        String resName = dot > 0 ? name.substring(0, dot) : name;
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }

    public static int getDrawableId(String fileName, Context context) {
        return getResourceId(fileName, context);
    }

    /**
     * A colour written as "RRGGBB" or "AARRGGBB", with or without "#": "ff0000" becomes "#ff0000".
     * Color.parseColor throws IllegalArgumentException for text it cannot parse.
     */
    public static int parseColor(String color) {
        if (!color.startsWith("#"))
            color = "#" + color;
        return Color.parseColor(color);
    }
}
