/*
 * Cordova plugin that lets web code scan, encode and delete barcodes. execute dispatches on the
 * action name: it either starts a ZXing scan or encode activity inside this app's package, using a
 * type number as the request code, or hands a remote encode to MBarcode's HTTP request with this
 * plugin as listener. Results arrive later through onActivityResult or the request callbacks. Both
 * answer through the callbackContext field, which every execute call overwrites. remoteEncode also
 * stores barcodeDir and fileName so that requestSuccessed can report the saved image path.
 */
package com.wellevel.mxp.module.barcode.bridge;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.wellevel.mxp.module.barcode.MBarcode;
import com.wellevel.mxp.module.barcode.bridge.model.ContentProperty;
import com.wellevel.mxp.module.barcode.bridge.model.MessageProperty;
import com.wellevel.mxp.module.barcode.bridge.model.ScanProperty;
import com.wellevel.mxp.module.comm.callback.KeyValuePair;
import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBarcode extends CordovaPlugin implements KeyValuePair.RequestListener {

	/**
	 * Request codes: 1 and 2 are the scan types sent from JavaScript, while 3 and 4 are encode
	 * codes that onActivityResult detects so it reads ENCODE_RESULT instead of SCAN_RESULT.
	 */
	private final static int SCAN_ONE_D_TYPE = 1;
	private final static int SCAN_QR_TYPE = 2;
	private final static int ENCODE_BARCODE_TYPE = 3;
	private final static int ENCODE_QR_TYPE = 4;

	private CallbackContext callbackContext = null;
	private MBarcode barcode = null;

	private String lastAction = null;
	private String lastData = null;
	private String barcodeDir = null;
	private String fileName = null;

	private String lastHeader = null;
	private String lastFooter = null;
	private String lastContent = null;
	private String lastFrame = null;

	protected MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The cast requires the host activity to be an MxpActivity; MBarcode is created only on
		// the first initialize and reused afterwards.
		this.activity = (MxpActivity) cordova.getActivity();
		if (this.barcode == null) {
			this.barcode = new MBarcode(this.activity);
		}
		super.initialize(cordova, webView);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

		LogUtil.log("BBarcode" ,"execute call, action : "+action+", data : "+data.toString());
		PluginResult.Status status = PluginResult.Status.OK;
		// Results that arrive later go to whichever context was stored last.
		this.callbackContext = callbackContext;

		try {
		    if (action.equals("scan")) {

				// data[0] is the type and also becomes the request code; a value other than 1 or 2
				// adds no SCAN_MODE extra.
				int type = data.getInt(0);

				Intent intent = new Intent("com.google.zxing.client.android.SCAN");

				// 스캔 타입에 따라 바코드, QR 구분
				if (type == SCAN_ONE_D_TYPE) {
					intent.putExtra("SCAN_MODE", "ONE_D_MODE");
				} else if (type == SCAN_QR_TYPE) {
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				}

				intent.setPackage(activity.getPackageName());

				this.cordova.startActivityForResult(this, intent, type);

			} else if (action.equals("encode")) {

				// "encode" 로 들어오므로 아래와 같이 처리한다.
				int type = data.getInt(0);

				// Maps scan types to encode request codes, e.g. 2 becomes 4 so onActivityResult
				// reads ENCODE_RESULT; any other value is kept as given.
				if (type == SCAN_ONE_D_TYPE) {
					type = ENCODE_BARCODE_TYPE;
				} else if (type == SCAN_QR_TYPE) {
					type = ENCODE_QR_TYPE;
				}

				// Arguments are [type, fileName, data]; the file name goes to the encoder as
				// given, without the .png suffix that remoteEncode adds.
				String fileName = data.getString(1);
				String encodeData = data.getString(2);

				Intent intent = new Intent("com.google.zxing.client.android.ENCODE");

				if (type == ENCODE_BARCODE_TYPE) {
					intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.name());
				} else if (type == ENCODE_QR_TYPE) {
					intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
				}

				intent.putExtra("ENCODE_DATA", encodeData);
				intent.putExtra("FILE_NAME", fileName);
				intent.setPackage(activity.getPackageName());
				this.cordova.startActivityForResult(this, intent, type);

			} else if (action.equals("deleteBarcodeFiles")) {

				// deleteBarcodeFiles 에 대한 결과값 여부에 따라 OK / ERROR로 처리한다.
				status = PluginResult.Status.ERROR;

				// Answers at once: OK with an empty message when deletion returns true, ERROR
				// otherwise.
				boolean bool = this.deleteBarcodeFiles();

				if (bool == true) {
					status = PluginResult.Status.OK;
				}

				LogUtil.log("BBarcode", "");

				PluginResult result = new PluginResult(status, "");
				callbackContext.sendPluginResult(result);

				return true;
			} else if (action.equals("remoteEncode")) {

				int type = data.getInt(0);
				// Kept in fields because requestSuccessed later joins them into the path it
				// returns.
				this.barcodeDir = activity.getExternalFilesDir(null) + "/barcode";
				// 문자열로 넘어오기 때문에 .png 를 추가한다.
				this.fileName = data.getString(1) + ".png";
				String content = data.getString(2);
				// Rejects names that resolve outside the barcode folder, such as "../x", before
				// any request is made.
				if (!isInsideDir(this.barcodeDir, this.fileName)) {
					callbackContext.error("error");
					return true;
				}
				// No result is sent here; requestSuccessed or requestFailed answers later.
				barcode.registerBarcode(this.barcodeDir, type, this.fileName, content, this);

			} else if (action.equals("runScanner")) {

				// Only type is required: getInt throws JSONException when it is missing, and the
				// catch below handles that. Under org.json, missing optional strings become "",
				// booleans become false and objects become null.
				JSONObject scanPropertyJson = data.getJSONObject(0);

				// 타입 (Mandatory)
				int type = scanPropertyJson.getInt("type");

				// 모드 (Optional)
				String mode = scanPropertyJson.optString("mode");

				// 스캔 상단 메시지 프로퍼티 (Optional)
				JSONObject headerJson = scanPropertyJson.optJSONObject("header");

				// 스캔 하단 메시지 프로퍼티 (Optional)
				JSONObject footerJson = scanPropertyJson.optJSONObject("footer");

				// 스캔 컨텐츠 프로퍼티 (Optional)
				JSONObject contentJson = scanPropertyJson.optJSONObject("content");

				// 클립보드 사용 (Optional)
				boolean useClipboard = scanPropertyJson.optBoolean("useClipboard");

				// 썸네일 사용 (Optional)
				boolean useThumbnail = scanPropertyJson.optBoolean("useThumbnail");

				MessageProperty header = parseMessageProperty(headerJson);
				MessageProperty footer = parseMessageProperty(footerJson);
				ContentProperty content = null;
				// Parsed the same way as in parseContentProperty, so a missing frameColor or
				// frameType becomes an empty string.
				if(contentJson != null) {
					String frameColor = contentJson.optString("frameColor");
					String frameType = contentJson.optString("frameType");
					content = new ContentProperty(frameColor, frameType);
				}

				// ScanProperty 로 변환한다.
				ScanProperty scanProperty = new ScanProperty(type, mode, header, footer, content, useClipboard, useThumbnail);

				Intent intent = new Intent("com.google.zxing.client.android.SCAN");

				// 스캔 타입에 따라 바코드, QR 구분
				if (scanProperty.getType() == SCAN_ONE_D_TYPE) {
					intent.putExtra("SCAN_MODE", "ONE_D_MODE");
				} else if (scanProperty.getType() == SCAN_QR_TYPE) {
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				}
				intent.putExtra("scanProperty", scanProperty);
				intent.setPackage(activity.getPackageName());

				// The request code is the scan type, so the result takes the SCAN_RESULT branch
				// unless the type is 3 or 4.
				this.cordova.startActivityForResult(this, intent, scanProperty.getType());
			}

		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("BBarcode", e);
			// Any malformed argument ends the call with JSON_EXCEPTION and a false return to
			// Cordova.
			PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			callbackContext.sendPluginResult(result);
			return false;
		}
		// Actions not matched above also return true, but no result is sent for them.
		return true;
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
	 * For example, base /x/barcode with "../a.png" gives /x/a.png, which lacks the "/x/barcode/"
	 * prefix and fails. The added separator keeps a sibling such as /x/barcode2 from matching, and
	 * an IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			LogUtil.log("BBarcode", e);
			return false;
		}
	}

	/**
	 * json -> MessageProperty
	 */
	private static MessageProperty parseMessageProperty(JSONObject mPrJson) {
		if(mPrJson == null) {
			return null;
		}
		String text = mPrJson.optString("text");
		int size = mPrJson.optInt("size");
		String color = mPrJson.optString("color");
		int margin = mPrJson.optInt("margin");

		return new MessageProperty(text, size, color, margin);
	}

	/**
	 * json -> ContentProperty
	 */
	private static ContentProperty parseContentProperty(JSONObject cPrJson) {
		if(cPrJson == null) {
			return null;
		}

		String frameColor = cPrJson.optString("frameColor");
		String frameType = cPrJson.optString("frameType");

		return new ContentProperty(frameColor, frameType);
	}

	/**
	 * Uses the barcodeDir and fileName fields, which only the remoteEncode action sets.
	 */
	private void encodeRemote(int type, String content) {
		barcode.registerBarcode(this.barcodeDir, type, this.fileName, content, this);
	}

	private void startScan(int type) {

		Intent intent = new Intent("com.google.zxing.client.android.SCAN");

		if (type == SCAN_ONE_D_TYPE) {
			intent.putExtra("SCAN_MODE", "ONE_D_MODE");
		} else if (type == SCAN_QR_TYPE) {
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		}

		intent.setPackage(activity.getPackageName());
		this.cordova.startActivityForResult(this, intent, type);
	}

	private void startScanWithProperty(ScanProperty scanProperty) {

		Intent intent = new Intent("com.google.zxing.client.android.SCAN");

		if (scanProperty.getType() == SCAN_ONE_D_TYPE) {
			intent.putExtra("SCAN_MODE", "ONE_D_MODE");
		} else if (scanProperty.getType() == SCAN_QR_TYPE) {
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		}

		intent.putExtra("scanProperty", scanProperty);
		intent.setPackage(activity.getPackageName());
		this.cordova.startActivityForResult(this, intent, scanProperty.getType());
	}

	/**
	 * Expects an encode code (3 or 4), not a scan type, because the value both picks the format
	 * and becomes the request code.
	 */
	private void startEncode(int type, String fileName, String data) {

		Intent intent = new Intent("com.google.zxing.client.android.ENCODE");

		if (type == ENCODE_BARCODE_TYPE) {
			intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.name());
		} else if (type == ENCODE_QR_TYPE) {
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		}

		intent.putExtra("ENCODE_DATA", data);
		intent.putExtra("FILE_NAME", fileName);
		intent.setPackage(activity.getPackageName());
		this.cordova.startActivityForResult(this, intent, type);

	}

	private boolean deleteBarcodeFiles() {
		return barcode.deleteBarcodeFiles();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any other result code, such as a cancelled activity, sends an empty error.
		if (resultCode == Activity.RESULT_OK) {

			String barcodeValue = "";

			// 3 and 4 are ENCODE_BARCODE_TYPE and ENCODE_QR_TYPE; every other code reads the
			// scanner's SCAN_RESULT.
			if (requestCode == 3 || requestCode == 4) {
				barcodeValue = intent.getExtras().getString("ENCODE_RESULT");
			} else {
				barcodeValue = intent.getExtras().getString("SCAN_RESULT");
			}

			LogUtil.log("BBarcode", barcodeValue);

			callbackContext.success(barcodeValue);

		} else {
			callbackContext.error("");
		}
	}

	/**
	 * KeyValuePair.RequestListener Implements
	 *
	 */
	@Override
	public void requestSendDataSize(HashMap<?, ?> params, int uniqueId, int curSize, int totalSize) {

	}

	@Override
	public void requestReceiveDataSize(HashMap<?, ?> params, int uniqueId, int curSize, int totalSize) {

	}

	/**
	 * 바코드(or QR 메시지)를 이미지로 변환 요청 성공시
	 */
	@Override
	public void requestSuccessed(HashMap<?, ?> response) {

		// A result is sent only when both "responseCode" and "response" are present. A response
		// with only "responseCode" sends the error.
		if (response != null && response.containsKey("responseCode")) {

			if (response != null && response.containsKey("response")) {
				// For example, fileName "code1.png" gives <external files>/barcode/code1.png, the
				// same dir and name that registerBarcode passed as the download target.
				String path = this.barcodeDir + "/" + this.fileName;

				// 바코드 이미지 저장후 콜백 호출
				PluginResult result = new PluginResult(PluginResult.Status.OK, path);
				result.setKeepCallback(true);	// 지난 콜백 기억
				this.callbackContext.sendPluginResult(result);
			} else {
				callbackContext.error("error");
			}
		} else {
			LogUtil.log("BBarcode", "Error with requesting barcode/qrcode to server...");
			callbackContext.error("error");
		}
	}

	@Override
	public void requestFailed(HashMap<?, ?> response) {
		// Every failed request ends with the fixed message "error", without the response details.
		callbackContext.error("error");
	}
}
