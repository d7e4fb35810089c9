/*
 * Static helpers that turn names from settings or pages into Android resources: drawable ids by
 * name, colours from hex text, and typefaces from a family name or an asset file.
 */
package com.solvador.configuration;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.solvador.log.LogUtil;

/**
 * Finds resources named in the settings or by the page.
 */
public final class ResourceLookup {

    private ResourceLookup() {
    }

    /** The drawable of a name, with or without its file extension; 0 when there is none. */
    public static int getResourceId(String name, Context context) {
        int dot = name.lastIndexOf('.');
        // Only the last extension is cut, and a leading dot is kept: "icon.png" looks up "icon",
        // "a.b.png" looks up "a.b", and ".png" stays ".png".
        String resName = dot > 0 ? name.substring(0, dot) : name;
        // getIdentifier returns 0 when the package has no drawable of that name.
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

    /**
     * The font family of a name. When there is no such family (create gives the default), the
     * name is loaded as a font file path under assets; no such asset keeps the default.
     */
    public static Typeface getTypeface(String font, Context context) {
        Typeface typeface = Typeface.create(font, Typeface.NORMAL);
        if (Typeface.DEFAULT.equals(typeface)) {
            try {
                // A failed asset load is only logged, so the caller gets the default typeface
                // rather than an exception.
                typeface = Typeface.createFromAsset(context.getAssets(), font);
            } catch (RuntimeException e) {
                LogUtil.log("ResourceLookup", e);
            }
        }
        return typeface;
    }
}
