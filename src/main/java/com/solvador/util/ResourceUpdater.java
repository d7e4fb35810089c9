/*
 * Offers two ways to reach the patch server. requestPatchInfo, downloadFile and unzip are separate
 * steps that a caller drives with listeners. startAutoPatch instead runs the whole update on its
 * own thread: one synchronous POST for the patch list, then for each patch a synchronous download
 * into the cache folder, a space check, a decrypt into dataDir/userDir and an unzip into
 * rootDir/www, recording each applied patch version as it goes. Requests are POSTs of JSON, with
 * the app's stored versions as the default body.
 */
package com.solvador.util;

import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.resourceUpdate.ResourceUpdateIF;
import com.solvador.log.LogUtil;
import com.solvador.util.crypto.DecryptCipher;
import com.solvador.util.crypto.StreamDecryptor;
import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.RequestListener;
import com.wellevel.mxp.module.comm.callback.StatusListener;
import com.wellevel.mxp.module.comm.http.MHttpManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Talks to the patch server: asks for the patches of this app version, downloads them, decrypts
 * and unpacks them into the resource folder.
 */
public class ResourceUpdater {
    private static final String TAG = "ResourceUpdater";

    private final MxpActivity activity;

    public ResourceUpdater(MxpActivity activity) {
        this.activity = activity;
    }

    /** The app's versions, sent when the page gives no body of its own. */
    private static String versionBody() throws JSONException {
        PrefManager pref = PrefManager.getInstance(MXPApplication.getContext());
        JSONObject body = new JSONObject();
        // org.json drops a key whose value is null, so before any patch is applied the body has no
        // patchVersion.
        body.put(PrefManager.PatchKey.appVersion.name(), pref.getValue(PrefManager.PatchKey.appVersion.name()));
        body.put("patchVersion", pref.getValue(PrefManager.PatchKey.currentPatchVersion.name()));
        body.put("appId", MxpBaseProperties.appId);
        body.put("platformName", "android");
        return body.toString();
    }

    private static MHttpManager post(String url, CallBackManager cbm, JSONObject headers, String body) throws JSONException {
        MHttpManager http = new MHttpManager(cbm);
        http.setRequestMethod("POST");
        http.setRequestURL(url);
        http.setRequestHeader("Content-Type", "application/json");
        if (headers != null) {
            // Caller headers are applied after the JSON content type.
            http.setRequestHeaders(headers);
        }
        http.setRequestBody(body != null ? body : versionBody());
        return http;
    }

    /** Asks the server for the patch list; false when there is no server to ask. */
    public boolean requestPatchInfo(String url, RequestListener listener, CallBackManager cbm, JSONObject headers, String body) {
        // A blank URL sends nothing and answers false; the listener is never called.
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            // The result goes to the listener through execute; true only means the request was
            // handed to execute.
            post(url, cbm, headers, body).execute(listener);
            return true;
        } catch (JSONException e) {
            LogUtil.log(TAG, e);
            return false;
        }
    }

    public void downloadFile(String url, String dir, String fileName, RequestListener listener, CallBackManager cbm, JSONObject headers, String body) {
        // Creates the target folder first so the download has somewhere to land.
        new File(dir).mkdirs();
        MHttpManager http = new MHttpManager(cbm);
        http.setRequestMethod("GET");
        http.setRequestURL(url);
        if (headers != null) {
            http.setRequestHeaders(headers);
        }
        http.setDownloadTarget(dir, fileName);
        http.execute(listener);
    }

    public static void decryptFile(StreamDecryptor decryptor, File in, File out) throws Exception {
        // Both streams are closed even when decryption throws, which leaves the output file
        // holding only what was written before the failure.
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            decryptor.decryptStream(is, os);
        }
    }

    /** Unpacks a zip of the patch folder into the resource folder. */
    public void unzip(String zipFileName, StatusListener listener) {
        File src = new File(new File(MxpEnvironment.dataDir, MxpEnvironment.userDir), zipFileName);
        try {
            // IOExceptions are only logged; the listener is adapted by method reference.
            new ZipHelper().unzip(src, new File(ResourceUpdateUtil.rootDir, ResourceUpdateUtil.resourceDirName), listener == null ? null : listener::onStatus);
        } catch (IOException e) {
            LogUtil.log(TAG, e);
        }
    }

    /** Deletes a file or folder under the data folder. */
    public void deleteFile(String relativePath) {
        ResourceUpdateUtil.delete(new File(MxpEnvironment.dataDir, relativePath));
    }

    /**
     * Applies every patch the server offers, in order, on a background thread, then answers the
     * callback: 0 when done (or none offered), 100 when the server can't be asked or a patch can't
     * be downloaded, 203 without room, 301 when a patch can't be decrypted, else 500.
     */
    public void startAutoPatch(final String url, final ResourceUpdateIF callback) {
        // The callback runs on this background thread, not the UI thread, and must not be null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = autoPatch(url);
                if (code == 0) {
                    callback.sendSuccessCallback(0);
                } else {
                    callback.sendFailCallback(code);
                }
            }
        }).start();
    }

    private static boolean failed(HashMap<String, Object> result) {
        Object code = result.get("responseCode");
        // A missing responseCode counts as a failure; "200" passes and "404" fails.
        return code == null || !HttpUtil.isSuccessHttpCode(Integer.parseInt(code.toString()));
    }

    private int autoPatch(String url) {
        if (url == null || url.trim().isEmpty()) {
            return 100;
        }
        try {
            // Blocks this thread until the list arrives, sending the default version body.
            HashMap<String, Object> info = post(url, new CallBackManager(), null, null).requestSynchronous();
            if (failed(info)) {
                return 100;
            }
            // Expects response.body.appPatch; any missing key throws JSONException and ends with
            // 500.
            JSONObject appPatch = new JSONObject(String.valueOf(info.get("response"))).getJSONObject("body").getJSONObject("appPatch");
            // patchCount arrives as text: "2" runs patches 0 and 1, while "0" applies nothing and
            // succeeds.
            int count = Integer.parseInt(appPatch.getString("patchCount"));
            File downloads = new File(MxpEnvironment.downloadDir, MxpEnvironment.userDir);
            File work = new File(MxpEnvironment.dataDir, MxpEnvironment.userDir);
            downloads.mkdirs();
            work.mkdirs();
            for (int i = 0; i < count; i++) {
                // patchInformation must hold at least patchCount entries, or the missing index
                // ends with 500.
                JSONObject patch = appPatch.getJSONArray("patchInformation").getJSONObject(i);
                MHttpManager http = new MHttpManager(new CallBackManager());
                http.setRequestMethod("GET");
                http.setRequestURL(patch.getString("patchUrl"));
                http.setDownloadTarget(downloads.getPath(), "download_enc" + i + ".zip");
                if (failed(http.requestSynchronous())) {
                    return 100;
                }
                File enc = new File(downloads, "download_enc" + i + ".zip");
                // Asks for twice the encrypted size: a 30 MB download needs more than 60 MB
                // usable, since a shortfall of exactly 0 also counts as no room.
                if (MxpEnvironment.compareFreeSpace(enc.length() << 1) >= 0) {
                    return 203;
                }
                File zip = new File(work, "download_" + i + ".zip");
                try {
                    decryptFile(new StreamDecryptor(new DecryptCipher()), enc, zip);
                } catch (Exception e) {
                    LogUtil.log(TAG, e);
                    return 301;
                }
                // Each patch unzips into the same folder as the ones before it, in list order.
                new ZipHelper().unzip(zip, new File(ResourceUpdateUtil.rootDir, ResourceUpdateUtil.resourceDirName), null);
                // The version is stored after each patch, so a later failure keeps the versions of
                // the patches already applied.
                PrefManager.getInstance(MXPApplication.getContext()).putString(PrefManager.PatchKey.currentPatchVersion.name(), patch.getString("patchVersion"));
            }
            // Only the unpack folder under dataDir is removed; the encrypted downloads stay in the
            // cache folder, and nothing is removed on an early return.
            deleteFile(MxpEnvironment.userDir);
            return 0;
        } catch (Exception e) {
            LogUtil.log(TAG, e);
            // Any other exception, such as a patchCount that isn't a number, answers 500.
            return 500;
        }
    }
}
