/*
 * Holds a multi-webview host, its web view, an icon and a Cordova callback context as plain
 * fields, next to private static helpers that query external storage. The host and web view come
 * only from the two-argument constructor, while the icon and callback context start null and
 * change only through their setters. Every storage helper first compares the storage state with
 * MEDIA_MOUNTED. When storage is not mounted they return false or -1, or fall back to the app's
 * internal cache directory. Relative names are joined under the external storage root, and names
 * that already start with that root are used as given.
 */
package com.solvador.command.file;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.solvador.command.MXPWebView;
import com.solvador.command.multiwebview.model.WebviewOptions;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;

import org.apache.cordova.CallbackContext;

@Deprecated
public class DirectoryManager {
    private static final String TAG = "DirectoryManager";
    private WebviewOptions multiWebViewHost;
    private MXPWebView webView;
    private Drawable icon = null;
    private CallbackContext callbackContext = null;

    /**
     * The empty-name check matters because "" would otherwise become root plus "/", which exists
     * whenever the root does, so the method would report true.
     */
    private static boolean isExternalFileExists(String filename)  {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return false;
        }
        String rootPath = Environment.getExternalStorageDirectory().toString();
        if (filename.equals("")){
            return false;
        }
        File file;
        if (filename.startsWith(rootPath)) {
            file = new File(filename);
        } else {
            file = new File(rootPath + "/" + filename);
        }
        return file.exists();
    }

    /**
     * When storage is not mounted this returns -1, which keeps that case apart from 0. It also
     * returns 0 when StatFs throws, because remaining starts at 0.
     */
    private static long getExternalAvailableKb() {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return -1;
        } else {
            long remaining = 0;
            try {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = 0;
                long availableBlocks = 0;
                // The long getters exist from API 18. Older levels use the int getters, whose
                // values widen into the long locals.
                if (Build.VERSION.SDK_INT >= 18) {
                    blockSize = stat.getBlockSizeLong();
                    availableBlocks = stat.getAvailableBlocksLong();
                } else {
                    blockSize = stat.getBlockSize();
                    availableBlocks = stat.getAvailableBlocks();
                }
                // The multiply happens in long before the divide. For example, 1000 free blocks of
                // 4096 bytes gives 4096000 / 1024 = 4000 KB.
                remaining = availableBlocks
                        * blockSize
                        / 1024;
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log(TAG, e);
            }

            return remaining;
        }
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * This uses the same joining rule as isExternalFileExists but skips the mount and empty-name
     * checks. With root "/sdcard", "docs/a.txt" becomes "/sdcard/docs/a.txt".
     */
    private static File resolveFile(String rootPath, String filename) {
        if (filename.startsWith(rootPath)) {
            return new File(filename);
        } else {
            return new File(rootPath + "/" + filename);
        }
    }


    /**
     * It returns the external per-package cache path when storage is mounted, otherwise
     * Context.getCacheDir(). The directory is created first if it does not exist.
     */
    private static String getCacheDirPath(Context app) {
        File f;
        if (isExternalStorageMounted()) {
            f = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/Android/data/" + app.getPackageName() + "/cache/");
        } else {
            f = app.getCacheDir();
        }
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }



    /**
     * With this constructor the host and web view stay null for the object's whole life, because
     * no setters exist for them.
     */
    public DirectoryManager() {}

    public DirectoryManager(WebviewOptions multiWebViewHost, MXPWebView webView) {
        this.multiWebViewHost = multiWebViewHost;
        this.webView = webView;
    }

    public WebviewOptions getMultiWebViewHost() {
        return multiWebViewHost;
    }

    public MXPWebView getWebView() {
        return webView;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

}
