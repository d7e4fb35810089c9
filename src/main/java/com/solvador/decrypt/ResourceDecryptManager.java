package com.solvador.decrypt;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.crypto.DecryptCipher;
import com.solvador.util.crypto.StreamDecryptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Decrypts resource files and caches the decrypted content
 */
public final class ResourceDecryptManager {

    // static singleton object
    private static ResourceDecryptManager instance;

    /**
     * Returns the shared {@link ResourceDecryptManager} object, creating it on first use
     *
     * @param context ApplicationContext
     * @return the shared instance
     */
    public static ResourceDecryptManager getInstance(Context context) {
        // The first caller's context is kept for the life of the process; later calls ignore their
        // argument.
        if (instance == null) {
            instance = new ResourceDecryptManager(context);
        }
        return instance;
    }

    /**
     * Constructor
     *
     * @param context ApplicationContext
     */
    private ResourceDecryptManager(Context context) {
        this.context = context;
        streamDecryptor = new StreamDecryptor(new DecryptCipher());
        decryptedCache = new HashMap<String, String>();
    }

    private String path;

    /**
     * Javascript content cache
     */
    private HashMap<String, String> decryptedCache;

    /**
     * ApplicationContext
     */
    private Context context;

    private StreamDecryptor streamDecryptor;

    /**
     * return Javascript content string
     *
     * @param url  page url, only file:// urls are decrypted
     * @param path Javascript file path
     * @return Javascript content string, empty if nothing was decrypted
     */
    public final String decrypt(String url, String path) {
        LogUtil.log("MXPResourceDecryptManager", "Javascript is decrypting[" + url + "] [" + path + "]");
        String result = "";
        if (url.indexOf("file://") == 0) {
            String valueForCacheKey = "url:" + url + ";path:" + path;

            if (decryptedCache == null) {
                decryptedCache = new HashMap<String, String>();
            }

            for (Map.Entry<String, String> entry : decryptedCache.entrySet()) {
                String existForCacheKey = entry.getKey();
                String existForCacheValue = entry.getValue();
                if (valueForCacheKey.equals(existForCacheKey)) {
                    // A cached empty string is not returned, so an empty result is read and
                    // decrypted again on the next call.
                    if (existForCacheValue != null && !existForCacheValue.isEmpty()) {
                        return existForCacheValue;
                    }
                }
            }

            // On any failure the exception is reported and logged, nothing is cached and the empty
            // string is returned.
            try {
                result = readResource(path);
                LogUtil.log("MXPResourceDecryptManager", "Success => " + "Javascript is decrypted[" + path + "]");
                decryptedCache.put(valueForCacheKey, result);
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("MXPResourceDecryptManager", e);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * read decrypted file, from the files directory when resource patching is used
     * or the application is debuggable, otherwise from the assets
     *
     * @param path resource path
     * @return decrypted file content string
     */
    private String readResource(String path) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        InputStream is = null;
        try {
            boolean isOnApplicationDebugMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // Patched or debuggable builds read from the app files directory. All others read the
            // packaged assets.
            if (MxpBaseProperties.useResourcePatch || isOnApplicationDebugMode) {
                // A relative path is anchored under the files directory, e.g. www/a.js becomes
                // <filesDir>/www/a.js.
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                is = new FileInputStream(context.getFilesDir().getAbsolutePath() + path);
            } else {
                is = context.getAssets().open(path);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            streamDecryptor.decryptStream(is, baos);
            try {
                baos.close();
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("MXPResourceDecryptManager", e);
                e.printStackTrace();
            }
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            return new String(baos.toByteArray());
        } finally {
            // The input stream is closed on every path, including a decryption failure. A close
            // error is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.log("MXPResourceDecryptManager", e);
                }
            }
        }
    }
}
