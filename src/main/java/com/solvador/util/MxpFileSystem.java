/*
 * Its constructor sets the shared folders for resources and patches, so it must run before any
 * install or update reads them.
 */
package com.solvador.util;

import android.content.Context;

/**
 * Chooses where the engine keeps its web resources and patches: "file" is the app's files folder.
 */
public final class MxpFileSystem {

    public MxpFileSystem(Context context, String type) {
        // Any type other than "file" picks the app's external files folder.
        ResourceUpdateUtil.rootDir = "file".equals(type) ? context.getFilesDir() : context.getExternalFilesDir(null);
        ResourceUpdateUtil.baseDir = context.getCacheDir();
        MxpEnvironment.dataDir = ResourceUpdateUtil.rootDir;
        MxpEnvironment.downloadDir = ResourceUpdateUtil.baseDir;
        MxpEnvironment.userDir = ResourceUpdateUtil.patchDirName;
    }
}
