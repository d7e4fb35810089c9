/*
 * Wraps barcode work for an Android activity: registerBarcode posts content as JSON to a server
 * URL read from the activity's configuration, and has the HTTP manager save the response under a
 * given directory and file name. deleteBarcodeFiles clears the app's external "barcode" folder.
 * Both rely on the activity and config set by the one-argument constructor; the no-argument
 * constructor leaves them null. The two private helpers build ZXing scan and encode intents
 * limited to this app's package and keep the callback in a shared field.
 */
package com.wellevel.mxp.module.barcode;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.wellevel.mxp.module.comm.callback.KeyValuePair;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.command.MxpBaseProperties;
import com.solvador.configuration.ConfigLoader;
import com.solvador.configuration.ConfigurationSection;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MBarcode {

    /**
     * Section and key names in the configuration; lookups use name(), so renaming a constant
     * changes the key that is read.
     */
    enum confKey {
        barcode,
        barcodeRegistServerUrl,
        qrcodeRegistServerUrl;
    }



    /**
     * Type codes used by the scanner, encoder and server-URL lookup: 1 selects one-dimensional
     * CODE_128 handling and 2 selects QR.
     */
    private static int TYPE_ONE_D = 1;
    private static int TYPE_QR_CODE = 2;
    private static String EXTRA_CALLBACK = "CALLBACK";
    private static String EXTRA_FILE_NAME = "FILE_NAME";

    private String value;
    private Activity activity = null;
    private MBarcodeCallBack callBack = null;
    private ConfigurationSection config = null;

    private static String KEY_TYPE = "type";
    private static String KEY_MODE = "mode";
    private static String KEY_HEADER = "header";
    private static String KEY_FOOTER = "footer";
    private static String KEY_CONTENT = "content";
    private static String KEY_USE_CLIPBOARD = "useClipboard";
    private static String KEY_USE_THUMBNAIL = "useThumbnail";
    private static String KEY_TEXT = "text";
    private static String KEY_SIZE = "size";
    private static String KEY_MARGIN = "margin";
    private static String KEY_COLOR = "color";
    private static String KEY_SCAN_PROPERTY = "scanProperty";
    private static String KEY_PORTRAIT = "portrait";
    private static String KEY_FRAME_TYPE = "frameType";
    private static String KEY_FRAME_COLOR = "frameColor";
    private static String KEY_CROSS = "cross";
    private static String KEY_NONE = "none";
    private static String KEY_LSHAPE = "lshape";

    public MBarcode(Activity activity) {
        this.activity = activity;
        this.config = ConfigLoader.getConfiguration(activity);
    }

    public MBarcode() {
    }

    private void startScanner(MBarcodeCallBack callBack, int type) {

        this.callBack = callBack;

        String action = "com.google.zxing.client.android.SCAN";
        Intent intent = new Intent(action);

        if (type == TYPE_ONE_D) {
            intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        } else if (type == TYPE_QR_CODE) {
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        }

        // Setting the package makes the SCAN action resolve only to an activity inside this app,
        // not to another installed scanner.
        intent.setPackage(activity.getPackageName());
        intent.putExtra(EXTRA_CALLBACK, this.callBack);
        activity.startActivity(intent);

    }
    private void startEncoder(MBarcodeCallBack callBack, int type, String fileName, String data) {
        this.callBack = callBack;
        String action = "com.google.zxing.client.android.ENCODE";
        Intent intent = new Intent(action);

        if (type == TYPE_ONE_D) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.name());
        } else if (type == TYPE_QR_CODE) {
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        }

        intent.putExtra("ENCODE_DATA", data);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.setPackage(activity.getPackageName());
        intent.putExtra(EXTRA_CALLBACK, this.callBack);
        activity.startActivity(intent);

    }

    /**
     * Returns the barcode or QR registration URL from the "barcode" config section, or null for
     * any type other than 1 or 2.
     */
    private String getRegistServerUrl(int type) {

        String serverUrl = null;

        if(type == TYPE_ONE_D){
            serverUrl = config.getValue(confKey.barcode.name(), confKey.barcodeRegistServerUrl.name());
        }else if(type == TYPE_QR_CODE){
            serverUrl = config.getValue(confKey.barcode.name(), confKey.qrcodeRegistServerUrl.name());
        }else{
            serverUrl = null;
        }
        return serverUrl;
    }

    public final void registerBarcode(String dir, int type, String fileName, String content, KeyValuePair.RequestListener listener) {

        MHttpManager httpManager = new MHttpManager();

        httpManager.setRequestMethod("POST");

        String serverUrl = getRegistServerUrl(type);

        httpManager.setRequestURL(serverUrl);

        StringEntity payload = null;
        JSONObject stackObj = null;

        try {

        	// Example body: content "ABC" with type 1 holds Contents "ABC" and CodeType "CODE128";
        	// type 2 sends Contents alone.
        	stackObj = new JSONObject();

        	stackObj.put("Contents", content);

        	if(type == TYPE_ONE_D) {
        		stackObj.put("CodeType", "CODE128");
        	}

            payload = new StringEntity(stackObj.toString(), "utf-8");
            httpManager.setPostData(payload);

        } catch (UnsupportedCharsetException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("MBarcode", e);
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("MBarcode", e);
        }

        httpManager.setRequestHeader("Content-Type", "application/json");
        httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);

        // The target directory is created before the download target is set; a failed mkdirs is
        // only logged and the request goes ahead.
        File barcodeDir = new File(dir);
    	if(!barcodeDir.exists()) {
    		if(!barcodeDir.mkdirs()) {
    			LogUtil.log("MBarcode", "Couldn't make dir " + barcodeDir);
    		}
    	}

        httpManager.setDownloadTarget(dir, fileName);

        httpManager.execute(listener);

    }

    /**
     * Returns true only if every plain file in <external files>/barcode was deleted and the folder
     * itself was then removed; a missing folder returns false.
     */
    public final boolean deleteBarcodeFiles() {

    	File barcodeDir = new File(activity.getExternalFilesDir(null) + "/barcode");

    	if(!barcodeDir.exists()) {
    		return false;
    	}

    	// bool holds the latest file deletion result, so a non-file entry passes only if the entry
    	// before it was a deleted file, and a subfolder listed first returns false at once.
    	boolean bool = false;

    	File[] barcodeImg = barcodeDir.listFiles();

    	for(File f : barcodeImg) {
    		if(f.isFile()) {
    			bool = f.delete();
    		}

    		// Stops at the first failure, leaving the remaining files and the folder in place.
    		if(!bool) {
    			return bool;
    		}
    	}

    	// File.delete removes only an empty directory, so this succeeds only once nothing is left
    	// inside.
    	bool = barcodeDir.delete();

    	return bool;
    }

}
