/*
 * Static fields filled by MxpFileSystem and ResourceUpdateUtil and read by ResourceUpdater.
 */
package com.solvador.util;

import com.solvador.api.MxpActivity;

import java.io.File;

/**
 * Where a resource patch is downloaded (downloadDir/userDir) and unpacked (dataDir/userDir): the
 * folders of {@link ResourceUpdateUtil}.
 */
public final class MxpEnvironment {
    public static File dataDir;
    public static File downloadDir;
    public static String userDir;
    public static boolean skipDownload;
    public static MxpActivity mainActivity;

    private MxpEnvironment() {
    }

    /** The bytes missing to store this many: negative when there is room enough. */
    public static long compareFreeSpace(long needed) {
        // Needing 200 bytes with 150 usable answers 50; with 250 usable, it answers -50.
        return ResourceUpdateUtil.getAvailableSize(needed);
    }
}
