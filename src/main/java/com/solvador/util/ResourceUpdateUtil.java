/*
 * Copies the bundled asset folder into rootDir/www and deletes the installed files on reset. It
 * also starts a server update whose end always lands on proceedToMainPage unless a caller passes
 * its own callback. The delegator is held in a static field that each constructor replaces, so the
 * last one built decides which screen proceedToMainPage reloads, and one must have been built
 * before that call.
 */
package com.solvador.util;

import android.content.res.AssetManager;

import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.resourceUpdate.ResourceUpdateIF;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the app's web resources into the resource folder, updates them from the patch server,
 * and then opens the main page of the screen that started it.
 */
public final class ResourceUpdateUtil implements ResourceUpdateIF {
    /**
     * Set by MxpFileSystem; rootDir keeps the resources and unpacked patches, and baseDir (the
     * cache) keeps the downloads.
     */
    public static File rootDir;
    public static File baseDir;
    public static String resourceDirName = "www";
    public static String patchDirName = "patch";

    private static MxpBaseDelegator delegator;

    public ResourceUpdateUtil(MxpBaseDelegator delegator, String type) {
        ResourceUpdateUtil.delegator = delegator;
        MxpEnvironment.mainActivity = delegator.getMxpActivity();
    }

    /** The bytes missing to store this many: negative when there is room enough. */
    public static long getAvailableSize(long needed) {
        return needed - rootDir.getUsableSpace();
    }

    /** Copies an asset folder into the resource folder. */
    public void installResources(String assetDir) throws IOException {
        copyAssets(delegator.getMxpActivity().getAssets(), assetDir, new File(rootDir, resourceDirName));
    }

    private static void copyAssets(AssetManager assets, String path, File dest) throws IOException {
        String[] children = assets.list(path);
        // An asset path that lists children is treated as a folder and walked recursively; any
        // other path is copied as a file.
        if (children != null && children.length > 0) {
            dest.mkdirs();
            for (String child : children) {
                copyAssets(assets, path + "/" + child, new File(dest, child));
            }
            return;
        }
        // Ensures the parent folder exists before FileOutputStream opens the file.
        dest.getParentFile().mkdirs();
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports the end.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Removes the installed resources and patches. */
    public void reset() {
        delete(new File(rootDir, resourceDirName));
        delete(new File(rootDir, patchDirName));
        delete(new File(baseDir, patchDirName));
    }

    /** Deletes a file, or a folder with all it holds. */
    static void delete(File file) {
        // Empties a folder depth-first before deleting it, since File.delete fails on a non-empty
        // folder; listFiles is null for plain or missing files, and failures are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Applies the patches the server offers, then opens the main page; callback may be null. */
    public void updateFromServer(String url, ResourceUpdateIF callback) throws JSONException {
        // Without a callback, this object answers, so success and failure both open the main page.
        new ResourceUpdater(delegator.getMxpActivity()).startAutoPatch(url, callback != null ? callback : this);
    }

    @Override
    public void sendSuccessCallback(int code) {
        proceedToMainPage();
    }

    @Override
    public void sendFailCallback(int code) {
        proceedToMainPage();
    }

    /** Loads the first page of the screen and lets the R2 engine run again. */
    public static void proceedToMainPage() {
        // Copies the delegator now so the posted task uses the one current at this call.
        final MxpBaseDelegator owner = delegator;
        owner.getMxpActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.loadPage(true, true);
                owner.reRunR2Client();
            }
        });
    }
}
