/*
 * Two unrelated static helpers: a free-space check on the data partition and a drawable lookup by
 * file name.
 */
package com.solvador.r2client.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public final class StorageUtils {
    public static boolean hasFreeSpace(long size, boolean de) {
        boolean result = false;

        try {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            // The cast to long before multiplying avoids int overflow, since 2,000,000 blocks of
            // 4096 bytes is 8,192,000,000. Any exception, and a size equal to the free space, both
            // give false.
            long availSize = (long)fs.getAvailableBlocks() * fs.getBlockSize();
            result = availSize > size;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int getDrawableId(String fileName, Context context) {
        String name;
        // Cuts at the last dot, so "a.b.png" becomes "a.b". getIdentifier returns 0 when no
        // drawable has that name.
        int lastIndex = fileName.lastIndexOf('.');

        if (lastIndex != -1) {
            name = fileName.substring(0, lastIndex);
        }
        else {
            name = fileName;
        }

        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
