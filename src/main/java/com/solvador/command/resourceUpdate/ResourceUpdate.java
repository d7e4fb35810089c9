/*
 * Runs resource patching for a Cordova web app, serving four actions called from JavaScript.
 * executeAutoPatch and executeAutoPatchUrl hand the whole job to ResourceUpdater, which reports
 * back through sendSuccessCallback and sendFailCallback. retrievePatchList asks the server for
 * patch information through PatchInfoCallback. executePatch drives PatchDownloadCallback: it
 * downloads every patch file in order, then decrypts and unzips each one in order, pushing
 * progress to a named JavaScript function. The requestUrl and callbackContext fields are written
 * when an auto patch starts and read when the updater calls back, so a new auto patch replaces the
 * context of an earlier one.
 */
package com.solvador.command.resourceUpdate;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.RequestListener;
import com.wellevel.mxp.module.comm.callback.StatusListener;
import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;
import com.solvador.util.MessageResources;
import com.solvador.util.MxpEnvironment;
import com.solvador.util.PrefManager;
import com.solvador.util.ResourceUpdater;
import com.solvador.util.crypto.DecryptCipher;
import com.solvador.util.crypto.StreamDecryptor;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 리소스 패치 조회, 다운로드, 적용을 담당하는 Cordova 플러그인<br>
 */
public class ResourceUpdate extends CordovaPlugin implements ResourceUpdateIF {

    /**
     * 패치 조회/다운로드/압축해제 담당 updater
     */
	ResourceUpdater updater = null;

    /**
     * 플러그인을 사용하는 activity
     */
    protected MxpActivity activity = null;

    /**
     * executeAutoPatchUrl 로 전달된 요청 URL
     */
    private String requestUrl = null;

    /**
     * 자동 패치 결과를 전달할 callback context
     */
    private CallbackContext callbackContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast requires the host activity to be an MxpActivity; any other activity throws
        // ClassCastException here. The updater is built before super.initialize, so it exists
        // before any execute call.
        this.activity = (MxpActivity) cordova.getActivity();
        updater = new ResourceUpdater(activity);
        super.initialize(cordova, webView);
    }
	
	/*
	 * 웹뷰에서 스크립트를 실행한다 <br> param sData : 실행할 스크립트 <br>
	 */
	public final void evaluateScript(String sData) {
		// PatchDownloadCallback uses this to call the page's progress function and to set
		// device.patchVersion; the string runs as given, with no escaping.
		activity.sendJavascript(sData);
	}

	/**
	 * 서버에서 patch 정보를 조회한다 <br>
	 * 
	 * @param url
	 *            patch 정보를 받을 서버 URL
	 * @param param
	 *            http 통신 시 전달할 parameter 데이터 data
	 * @param callbackContext
	 *            callback context
	 * @return boolean
	 */
	private boolean retrievePatchInfo(String url, JSONObject param,
			final CallbackContext callbackContext) {
		try {
			// With patching turned off, the request is refused with code 600 before any network
			// call.
			if (false == MxpBaseProperties.useResourcePatch) {
				JSONObject error = new JSONObject();
				error.put("code", 600);
				error.put("message", (MessageResources.getInstance()).getMessage(
						"mxp_resourceupdate_error_unsupport"));
				callbackContext.error(buildConnectionError(error));
				return true;
			}
			// The listener reads the Cordova context back from the callBackManager entry of the
			// map it receives, so the context must be attached before the request starts.
			CallBackManager cbm = new CallBackManager();
			cbm.setCallbackContext(callbackContext);
			JSONObject headers;
			// Both headers and bodyData are optional and stay null when the parameter object lacks
			// them.
			if (param.has("headers")) {
				headers = param.getJSONObject("headers");
			} else {
				headers = null;
			}

			String bodyData;
			if (param.has("bodyData")) {
				bodyData = param.getString("bodyData");
			} else {
				bodyData = null;
			}

			PatchInfoCallback callback = new PatchInfoCallback(this, headers,
					bodyData, url);
			// A false result means the request could not be started; the reply is code 100, with a
			// message built from MxpBaseProperties.patchServerUrl.
			if (!updater.requestPatchInfo(url, callback, cbm, headers, bodyData)) {
				JSONObject error = new JSONObject();
				error.put("code", 100);
				error.put("message", (MessageResources.getInstance()).formatMessage(
						"mxp_resourceupdate_error_retrieveURL",
						MxpBaseProperties.patchServerUrl));
				callbackContext.error(buildConnectionError(error));
			}
			// Always true, so Cordova treats the action as handled; the real result arrives later
			// through PatchInfoCallback.
			return true;
		} catch (JSONException e1) {
			MXPReportHandler.getInstance().reportException(e1);
			LogUtil.log("ResourceUpdate", e1);
			try {
				JSONObject error = new JSONObject();
				error.put("code", 400);
				error.put("message", "Invalid Parameter.");
				callbackContext.error(buildConnectionError(error));
				return true;
			} catch (JSONException e2) {
				LogUtil.log("ResourceUpdate", e2);
				callbackContext.error("unknown error");
				return true;
			}
		}
	}
	/**
	 * 글로벌 어플리케이션 버전 업데이트 기능을 실행한다 <br>
	 * @param url patch server url
	 * @param callbackContext callback 함수
	 * @return 항상 true
	 */
	private boolean runAutoPatch(String url, CallbackContext callbackContext) {
		// Kept in a field because sendSuccessCallback and sendFailCallback are called later by the
		// updater and answer through this context.
		this.callbackContext = callbackContext;
		try {
			if( MxpBaseProperties.useResourcePatch == false ){
				JSONObject error = new JSONObject();
				error.put("code", 600);
				error.put("message",
						(MessageResources.getInstance()).getMessage("mxp_resourceupdate_error_unsupport"));
				callbackContext.error(error);
				return true;
			}
			// Passing the plugin as the ResourceUpdateIF listener is what routes the updater's
			// result codes into sendSuccessCallback and sendFailCallback.
			updater.startAutoPatch(url, ResourceUpdate.this);
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("ResourceUpdate", e);
			callbackContext.error("unknown error");
			return true;
		}
	}
    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        LogUtil.log("ResourceUpdate", "execute call, action : " + action + ", data : "
                + args.toString());
        // executeAutoPatch : 업데이트 시작
        if (action.equals("executeAutoPatch")) {
            // Cleared so that a later sendFailCallback with code 100 names the configured patch
            // server, not a URL left over from an earlier executeAutoPatchUrl call.
            requestUrl = null;
            return runAutoPatch(MxpBaseProperties.patchServerUrl, callbackContext);
        }
        // executeAutoPatchUrl : 전달된 URL 로 업데이트 시작
        if (action.equals("executeAutoPatchUrl")) {
            try {
                // args[0] must be the URL; it is kept so failure messages name the URL that was
                // actually used.
                requestUrl = args.getString(0);
                return runAutoPatch(requestUrl, callbackContext);
            } catch (JSONException e1) {
                MXPReportHandler.getInstance().reportException(e1);
                LogUtil.log("ResourceUpdate", e1);
                try {
                    JSONObject error = new JSONObject();
                    error.put("code", 400);
                    error.put("message", "Invalid Parameter.");
                    callbackContext.error(error);
                    return true;
                } catch (JSONException e2) {
                    LogUtil.log("ResourceUpdate", e2);
                    // Returning false here makes Cordova treat the action as not handled.
                    return false;
                }
            }

        }

        /** 서버에서 patch 정보를 조회 한다*/
        if (action.equals("retrievePatchList")) {
            try {
                JSONObject param = args.getJSONObject(0);
                // The default server is replaced only by a non-empty reqUrl; for example,
                // {"reqUrl":""} still queries patchServerUrl.
                String url = MxpBaseProperties.patchServerUrl;
                if (param.has("reqUrl")) {
                    String tmpUrl = param.getString("reqUrl");
                    if (!"".equals(tmpUrl))
                        url = tmpUrl;
                }
                return retrievePatchInfo(url, param, callbackContext);
            } catch (JSONException e1) {
                MXPReportHandler.getInstance().reportException(e1);
                LogUtil.log("ResourceUpdate", e1);
                try {
                    JSONObject error = new JSONObject();
                    error.put("code", 400);
                    error.put("message", "Invalid Parameter.");
                    callbackContext.error(error);
                    return true;
                } catch (JSONException e2) {
                    LogUtil.log("ResourceUpdate", e2);
                    return false;
                }
            }
        }

        // executePatch :: patch
        if (action.equals("executePatch")) {
            try {
            	// 업데이트 지원여부 Check
    			if( MxpBaseProperties.useResourcePatch == false ){
    				JSONObject error = new JSONObject();
    				error.put("code", 600);
    				error.put("message",
    						(MessageResources.getInstance()).getMessage("mxp_resourceupdate_error_unsupport"));
    				callbackContext.error(error);
    				return true;
    			}
                // Expected argument layout: args[0] is the progress callback name and args[1]
                // holds the options with patchCount, appVersion and patchInformation.
                JSONObject options = args.getJSONObject(1);
                JSONObject headers = null;
                if (options.has("headers")) {
                    headers = options.getJSONObject("headers");
                }
                String bodyData = null;
                if (options.has("bodyData")) {
                    bodyData = options.getString("bodyData");
                }
                String callbackName = args.getString(0);
                CallBackManager cbmPatch = new CallBackManager();
                cbmPatch.setCallbackContext(callbackContext);
                cbmPatch.setCallbackName(callbackName);

                // patchCount arrives as a string, such as "3", and must parse as a decimal
                // integer; it sets how many entries of patchInformation are processed.
                int patchCnt = Integer
                        .parseInt(options.getString("patchCount"));
                // The key is the enum constant's name, so the page must send the field under
                // exactly that name.
                String appVersion = options.getString(PrefManager.PatchKey.appVersion
                        .name());
                JSONArray patchInfo = options.getJSONArray("patchInformation");
                PatchDownloadCallback pdc = new PatchDownloadCallback(patchInfo, patchCnt, cbmPatch, appVersion, callbackName, headers, bodyData);
                // Only the first download starts here; each later download, and then the decrypt
                // and extract chain, is started from the callbacks.
                pdc.downloadPatch(0);
                return true;
            } catch (JSONException e1) {
                MXPReportHandler.getInstance().reportException(e1);
                LogUtil.log("ResourceUpdate", e1);
                try {
                    JSONObject error = new JSONObject();
                    error.put("code", 400);
                    error.put("message", "Invalid Parameter.");
                    callbackContext.error(error);
                    return true;
                } catch (JSONException e2) {
                    LogUtil.log("ResourceUpdate", e2);
                    return true;
                }
            }
        }

        // Any other action name is left unhandled.
        return false;
    }
    /**
     * Http 통신 중 예외상황(Connection Error 인경우 추가로 처리 해야 할부분들) 처리 함수<br>
     * 이미 code 가 설정된 경우 전달된 객체를, 그렇지 않으면 Connection Error 객체를 돌려준다.
     */
    public static JSONObject buildConnectionError(JSONObject objError) {
        // The fallback code 100 object is always built first, so it is ready whenever the input
        // cannot be used.
        try {
            JSONObject conError = new JSONObject();
            conError.put("code", 100);
            conError.put("message", "Connection Error["
                    + MxpBaseProperties.patchServerUrl + "]");
            // Example: null or {"message":"x"} becomes {"code":100,"message":"Connection
            // Error[<patchServerUrl>]"}, while any object that already has a code is returned
            // unchanged, message included.
            if (objError == null) {
                objError = conError;
            } else if (objError.has("code")) {
                objError = objError;
            } else {
                objError = conError;
            }
            return objError;
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("ResourceUpdate", e);
            // If building the fallback fails, the input is returned as it came, which may be null.
            return objError;
        }
    }

    @Override
    public void sendSuccessCallback(int code) {
        // Only code 0 resolves the call; any other code sends nothing through this path.
        if (code == 0) {
            callbackContext.success();
        }
    }

    @Override
    public void sendFailCallback(int code) {
        try {
            // Code 100 names the executeAutoPatchUrl URL when one was given, otherwise the
            // configured server; 202 means the update was cancelled; every other code, such as
            // 203, is reported as 500 unknown.
            if (code == 100) {
                JSONObject error = new JSONObject();
                error.put("code", 100);
                error.put("message", requestUrl != null
                        ? (MessageResources.getInstance()).formatMessage(
                                "mxp_resourceupdate_error_retrieveURL", requestUrl)
                        : (MessageResources.getInstance()).formatMessage(
                                "mxp_resourceupdate_error_retrieveURL",
                                MxpBaseProperties.patchServerUrl));
                callbackContext.error(buildConnectionError(error));
            } else if (code == 202) {
                JSONObject error = new JSONObject();
                error.put("code", 202);
                error.put("message", (MessageResources.getInstance()).getMessage(
                        "mxp_resourceupdate_error_updateCancel"));
                callbackContext.error(error);
            } else {
                JSONObject error = new JSONObject();
                error.put("code", 500);
                error.put("message", (MessageResources.getInstance()).getMessage(
                        "mxp_resourceupdate_error_unknown"));
                callbackContext.error(buildConnectionError(error));
            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("ResourceUpdate", e);
        }
    }


	/*
	 * ------------------------- private class -------------------------------
	 * -------------
	 */
	/**
	 * 서버에 patch 정보를 요청한 callback 함수<br>
	 */
	public class PatchInfoCallback implements RequestListener {
		private ResourceUpdate owner;
		private JSONObject headers;
		private String bodyData;
		/**
		 * The URL that was queried; it is used only to build the code 100 messages below.
		 */
		private String requestUrl = null;

		public PatchInfoCallback(ResourceUpdate plugin,  JSONObject headers,
                String bodyData, String url) {
			this.owner = plugin;
			this.requestUrl= url;
		}
	
		/**
		 * 서버 호출 성공시 callback 함수.
		 * 
		 * @param success
		 */
		@Override
		public final void requestSuccessed(HashMap<?, ?> success) {
			// A single error object is filled in by whichever branch fails; each failing branch
			// sends one error and returns.
			JSONObject error = new JSONObject();
			if (success.containsKey("responseCode")) {
				// A non-success HTTP status is reported as a code 100 retrieval failure, not as
				// the status itself.
				if (!HttpUtil.isSuccessHttpCode(Integer.parseInt(success.get(
						"responseCode").toString()))) {
					try {
						error.put("code", 100);
						error.put("message", (MessageResources.getInstance()).formatMessage(
								"mxp_resourceupdate_error_retrieveURL", requestUrl));
						((CallBackManager) success.get("callBackManager")).getCallbackContext().error(buildConnectionError(error));
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log("ResourceUpdate", e);
					}
					return;
				}
				CallbackContext cbCtx;
				try {
					if (success.containsKey("response")) {
						String response = success.get("response").toString();
						cbCtx = ((CallBackManager) success.get("callBackManager"))
								.getCallbackContext();
						// An empty body is treated like a failed connection, code 100.
						if( (response == null)||("".equals(response)) ){
							error.put("code", 100);
							error.put("message", (MessageResources.getInstance()).formatMessage(
									"mxp_resourceupdate_error_retrieveURL", requestUrl));
							cbCtx.error(buildConnectionError(error));
							return;
						}
						// A body that is not valid JSON throws JSONException and is answered with
						// code 400 in the catch below.
						JSONObject objRet = new JSONObject(response);
						JSONObject body = new JSONObject();
						if (!objRet.has("body")){
							error.put("code", 100);
							error.put("message", (MessageResources.getInstance()).formatMessage(
									"mxp_resourceupdate_error_retrieveURL", requestUrl));
							cbCtx.error(buildConnectionError(error));
							return;
						}
						body=objRet.getJSONObject("body");
						// Example: body.appPatch.patchCount "2" passes the whole response to
						// success, while "0" gives code 201, meaning no update exists; a response
						// without appPatch gives code 100.
						if(body.has("appPatch")){
							JSONObject appPatch = body.getJSONObject("appPatch");
							int patchCnt = Integer
									.parseInt(appPatch.getString("patchCount"));
							if(patchCnt >0) 
								cbCtx.success(objRet);
							else{
								error.put("code", 201);
								error.put("message", (MessageResources.getInstance()).getMessage(
										"mxp_resourceupdate_error_updateresourcenotexist"));
								cbCtx.error(buildConnectionError(error));
							}
						} else{
							error.put("code", 100);
							error.put("message", (MessageResources.getInstance()).formatMessage(
									"mxp_resourceupdate_error_retrieveURL", requestUrl));
							cbCtx.error(buildConnectionError(error));
						}
						
					}

				} catch (JSONException e1) {
					MXPReportHandler.getInstance().reportException(e1);
					LogUtil.log("ResourceUpdate", e1);
					// The context is looked up again because the exception may have been thrown
					// before cbCtx was assigned in the try block.
					cbCtx = ((CallBackManager) success.get("callBackManager"))
							.getCallbackContext();
					try {
						error = new JSONObject();
						error.put("code", 400);
						error.put("message", "Invalid Parameter.");
						cbCtx.error(error);
						return;
					} catch (JSONException e2) {
						MXPReportHandler.getInstance().reportException(e2);
						LogUtil.log("ResourceUpdate", e2);
						return;
					}

				}
			} else {
				// A result map without responseCode is answered with code 500.
				error = new JSONObject();
				try {
					error.put("code", 500);
					error.put("message", (MessageResources.getInstance()).getMessage(
							"mxp_resourceupdate_error_unknown"));
					((CallBackManager) success.get("callBackManager")).getCallbackContext()
							.error(buildConnectionError(error));
				} catch (JSONException e1) {
					MXPReportHandler.getInstance().reportException(e1);
					LogUtil.log("ResourceUpdate", e1);
				}
			}
		}

		/**
		 * 서버 호출 실패시 callback 함수.
		 * 
		 * @param error
		 */
		@Override
		public final void requestFailed(HashMap<?, ?> error) {
			
			// Any transport failure of the information request is reported as code 100, naming the
			// queried URL.
			CallbackContext cbCtx = ((CallBackManager) error
					.get("callBackManager")).getCallbackContext();
			JSONObject obj = new JSONObject();
			try {
				obj.put("code", 100);
				obj.put("message", (MessageResources.getInstance()).formatMessage(
						"mxp_resourceupdate_error_retrieveURL", requestUrl));
				cbCtx.error(buildConnectionError(obj));
			} catch (JSONException e1) {
				MXPReportHandler.getInstance().reportException(e1);
				LogUtil.log("ResourceUpdate", e1);
				// If even the detailed error cannot be built, the generic connection error from
				// buildConnectionError(null) is sent.
				cbCtx.error(buildConnectionError(null));
				return;
			}
		}

		/**
		 * Progress of the information request is not reported, so both size callbacks do nothing.
		 */
		@Override
		public final void requestSendDataSize(
				HashMap<?, ?> success, int status, int ssize, int tsize) {
		}

		@Override
		public final void requestReceiveDataSize(
				HashMap<?, ?> success, int status, int rsize, int tsize) {
		}
	}

	/**
	 * patch 파일 다운로드, 복호화, 압축해제 진행 callback<br>
	 */
	public class PatchDownloadCallback implements RequestListener,
			StatusListener {
		/**
		 * While downloading, this is the index of the file being fetched; it is reset to 0 and
		 * then counts the file being decrypted and extracted.
		 */
		private int fileIndex = 0;
		private JSONArray patchInformation = null;
		private int patchCount = 0;
		private CallBackManager callBackManager = null;
		private String appVersion = null;
		/**
		 * Updated from the current patchInformation entry; it is sent in progress messages and
		 * saved once a file has been extracted.
		 */
		private String patchVersion = null;//서버에서 받아오는 패치 Version
		private String callbackName = null;
		private JSONObject headers = null;
		private String bodyData = null;

		/**
		 * Set on each successful download and used for the final success reply once every file has
		 * been extracted.
		 */
		public CallbackContext callbackContext = null;

		public PatchDownloadCallback(JSONArray patchInformation,
				int patchCount, CallBackManager callbackManager,
				String appVersion, String callbackName, JSONObject headers,
				String bodyData) {
			this.patchInformation = patchInformation;
			this.patchCount = patchCount;
			this.callBackManager = callbackManager;
			this.appVersion = appVersion;
			this.callbackName = callbackName;
			this.headers = headers;
			this.bodyData = bodyData;
		}

		public final void downloadPatch(final int position) {	// 패치파일 다운로드
			JSONObject patchObj = null;
			// Downloads go to downloadDir/userDir under the name download_enc<position>.zip, the
			// same name decryptPatch reads.
			String path = MxpEnvironment.downloadDir.toString()
					+ File.separator + MxpEnvironment.userDir;
			try {
				patchObj = patchInformation.getJSONObject(position);	// position 번째 패치 정보
				String sFileURL = patchObj.getString("patchUrl");		// 패치URL get
				patchVersion = patchObj.getString("patchVersion");		// 서버의 패치버전 get
				// When skipDownload is set, the file is assumed to be in place already and goes
				// straight to decryption.
				if( MxpEnvironment.skipDownload == false ) {
					updater.downloadFile(sFileURL, path,
						"download_enc" + position + ".zip", this,
						callBackManager, headers, bodyData);
				} else {
					decryptPatch(patchInformation, position);
				}
			} catch (JSONException e1) {
				MXPReportHandler.getInstance().reportException(e1);
				LogUtil.log("ResourceUpdate", e1);
				try {
					JSONObject error = new JSONObject();
					error.put("code", 201);
					error.put("message", (MessageResources.getInstance()).getMessage(
							"mxp_resourceupdate_error_updateresourcenotexist"));
					callBackManager.getCallbackContext().error(error);
				} catch (JSONException e2) {
					LogUtil.log("ResourceUpdate", e2);
				}
			}
		}

		private void decryptPatch(JSONArray patchInformation, int position) {	// 암호화된 패치 파일 복호화
            // enc -> zip  
			File encFile = new File(MxpEnvironment.downloadDir
					+ File.separator
					+ MxpEnvironment.userDir
					+ File.separator
					+ "download_enc"
					+ position + ".zip");

			// The decrypted zip goes under dataDir, not downloadDir, named
			// download_<position>.zip, which is the name unzip and the later delete use.
			File zipFile = new File(MxpEnvironment.dataDir
					+ File.separator
					+ MxpEnvironment.userDir
					+ File.separator
					+ "download_" + position
					+ ".zip");
			StreamDecryptor decryptor = new StreamDecryptor(
					new DecryptCipher());
			try {
				// The size check asks for twice the encrypted size; a 5 MB file shifted left by
				// one asks for 10 MB, and only a negative result from compareFreeSpace continues
				// to decryption.
				if( MxpEnvironment.compareFreeSpace((encFile.length()<<1) ) < 0 ){ // 암호화 파일 크기의 2배를 기준으로 여유 공간 Check
					try {
						ResourceUpdater.decryptFile(decryptor, encFile, zipFile);	// 복호화 xxx_enc1.zip --> xxx_1.zip
					}
					catch( Exception e1 ){
						MXPReportHandler.getInstance().reportException(e1);
						LogUtil.log("ResourceUpdate", e1);
						JSONObject error = new JSONObject();
		                error.put("code", 301);
		                error.put("message", (MessageResources.getInstance()).getMessage(
		                        "mxp_resourceupdate_error_decrypterror"));
		                callBackManager.getCallbackContext().error(error);
	    				return;
					}
					// Read again for this position so that extract progress and the saved version
					// belong to the file being unpacked.
					patchVersion = patchInformation.getJSONObject(position)
							.getString("patchVersion");
					// Unzipping reports back through onStatus, which starts the next file once
					// this one is complete.
					updater.unzip("download_" + position + ".zip", this);	// xxx.zip 압축풀기
				}else{ // 용량부족
					JSONObject error = new JSONObject();
                    error.put("code", 203);
                    error.put("message", (MessageResources.getInstance()).getMessage(
                            "mxp_resourceupdate_error_nospace"));
                    callBackManager.getCallbackContext().error(error);
				}
			} catch (JSONException e1) {
				MXPReportHandler.getInstance().reportException(e1);
				LogUtil.log("ResourceUpdate", e1);
            }
		}

		/** 패치 파일 다운로드 완료 callback */
		@Override
		public final void requestSuccessed(HashMap<?, ?> success) {
			CallbackContext cbCtx;
			// A missing response code or a non-success HTTP status both end the chain with code
			// 200, whose message names the configured patch server.
			if (!success.containsKey("responseCode")) {
				cbCtx = ((CallBackManager) success.get("callBackManager"))
						.getCallbackContext();
				JSONObject error = new JSONObject();
				try {
					error.put("code", 200);
					error.put("message", (MessageResources.getInstance()).formatMessage(
							"mxp_resourceupdate_error_downloadURL",
							MxpBaseProperties.patchServerUrl));
					cbCtx.error(error);
				} catch (JSONException e1) {
					MXPReportHandler.getInstance().reportException(e1);
					LogUtil.log("ResourceUpdate", e1);
				}
				return;
			}

			if (!HttpUtil.isSuccessHttpCode(Integer.parseInt(success.get(
					"responseCode").toString()))) {
				cbCtx = ((CallBackManager) success.get("callBackManager"))
						.getCallbackContext();

				JSONObject error = new JSONObject();
				try {
					error.put("code", 200);
					error.put("message", (MessageResources.getInstance()).formatMessage(
							"mxp_resourceupdate_error_downloadURL",
							MxpBaseProperties.patchServerUrl));
					cbCtx.error(error);
				} catch (JSONException e1) {
					MXPReportHandler.getInstance().reportException(e1);
					LogUtil.log("ResourceUpdate", e1);
				}
				return;
			}

			// The context from the last download is the one later resolved by onStatus.
			callbackContext = ((CallBackManager) success.get("callBackManager")).getCallbackContext();	// 완료 시 사용할 callback context
			// Example with patchCount 3: after file 0 finishes, 0 < 2 starts file 1; after file 1,
			// 1 < 2 starts file 2; after file 2, 2 < 2 fails, so fileIndex resets and decryption
			// begins at 0. Every file is downloaded before any is decrypted.
			if (fileIndex < patchCount - 1) {	// 남은 패치 파일이 있으면 다음 파일 다운로드
				this.downloadPatch(++fileIndex);
			} else {
				fileIndex = 0;
				decryptPatch(patchInformation, 0);	// 복호화 진행
			}
		}

		@Override
		public final void requestFailed(HashMap<?, ?> error) {
			// A failed download ends the chain with code 200, and the remaining files are not
			// requested.
			CallbackContext cbCtx = ((CallBackManager) error
					.get("callBackManager")).getCallbackContext();
			JSONObject obj = new JSONObject();
			try {
				obj.put("code", 200);
				obj.put("message", (MessageResources.getInstance()).formatMessage(
						"mxp_resourceupdate_error_downloadURL",
						MxpBaseProperties.patchServerUrl));
				cbCtx.error(obj);
			} catch (JSONException e1) {
				MXPReportHandler.getInstance().reportException(e1);
				LogUtil.log("ResourceUpdate", e1);
			}
		}

		@Override
		public final void requestSendDataSize(
				HashMap<?, ?> success, int status, int ssize, int tsize) {
		}

		@Override
		public final void requestReceiveDataSize(
				HashMap<?, ?> success, int status, int rsize, int tsize) {
			// An empty callback name turns off download progress messages.
			if ("".equals(callbackName))
				return;

			String targetFile = ((String) success.get("targetFileName"))
					.toString();
			JSONObject obj = new JSONObject();
			try {
				obj.put(PrefManager.PatchKey.appVersion.name(),
						appVersion);
				obj.put("patchVersion", patchVersion);
				obj.put("status", "download");

				JSONObject current = new JSONObject();
				current.put("progress", rsize);
				// The file number is shown one-based, so the first file reports 1 of patchCount.
				current.put("updateFileCount", (fileIndex + 1/*현재 처리(요청)중인 순번*/));
				current.put("targetFileName", targetFile);

				JSONObject total = new JSONObject();
				total.put("progress", tsize);
				total.put("updateFileCount", patchCount);

				obj.put("current", current);
				obj.put("total", total);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("ResourceUpdate", e);
			}

			// This calls the page function with the object as its argument, for example
			// name({...,"status":"download",...}).
			evaluateScript(callbackName + "(" + obj + ")");
		}

		/**
		 * Unzip progress for the current file, in the same shape as the download messages but with
		 * status "extract"; cnt and fileSize become current and total progress.
		 */
		@Override
		public final void onStatus(int cnt, int fileSize,
				String filePath) {
			/** report progress */

			JSONObject obj = new JSONObject();

			try {
				obj.put(PrefManager.PatchKey.appVersion.name(),
						appVersion);
				obj.put("patchVersion", patchVersion);
				obj.put("status", "extract");

				JSONObject current = new JSONObject();
				current.put("progress", cnt);
				current.put("updateFileCount", (fileIndex + 1/*현재 처리(요청)중인 순번*/));
				current.put("targetFileName", filePath);

				JSONObject total = new JSONObject();
				total.put("progress", fileSize);
				total.put("updateFileCount", patchCount);

				obj.put("current", current);
				obj.put("total", total);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("ResourceUpdate", e);
			}

			evaluateScript(callbackName + "(" + obj + ")");

			// Once cnt reaches fileSize, this file is fully extracted. Its zip is deleted, and its
			// version is saved before the next file starts, so an interrupted run keeps the
			// version of the last file that finished.
			if (cnt >= fileSize) {
				// after extract completed, remove previous patch zip.
				updater.deleteFile(MxpEnvironment.userDir + File.separator
						+ "download_" + fileIndex + ".zip");
				/* update patch version */
				PrefManager
						.getInstance(MXPApplication
								.getContext())
						.putString(PrefManager.PatchKey.currentPatchVersion
								.name(), patchVersion);

				// Keeps the page's device.patchVersion in step with the stored preference right
				// after each file.
				evaluateScript("device.patchVersion = " + toScriptLiteral(patchVersion)
						+ ";");

				// Continues with the next downloaded file, so decryption and extraction run in the
				// same order as the downloads.
				if (fileIndex < patchCount - 1) {
					decryptPatch(patchInformation, ++fileIndex);
				} else {
					// Posted to the UI thread because WebView methods such as clearCache must run
					// there; the work directory is removed and the cache cleared before success is
					// reported.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getOuter().updater.deleteFile(MxpEnvironment.userDir);
							MxpEnvironment.mainActivity.getAppView().clearCache(true);
							callbackContext.success();
						}
					});
				}
			}
		}

		/**
		 * Lets the anonymous Runnable reach the plugin's updater field.
		 */
		final ResourceUpdate getOuter() {
			return ResourceUpdate.this;
		}

		/**
		 * Numeric strings are written raw and anything else as a quoted JSON string; "2" becomes
		 * 2, "1.0.2" fails BigDecimal parsing and becomes "\"1.0.2\"", and null becomes null.
		 */
		private String toScriptLiteral(String value) {
			if (value == null) {
				return "null";
			}
			try {
				new BigDecimal(value);
				return value;
			} catch (NumberFormatException e) {
				return JSONObject.quote(value);
			}
		}


		/**
		 * Compares the available bytes on the data partition with paramLong; the count is cast to
		 * long before the multiply so large partitions do not overflow int. An equal amount, or
		 * any exception, gives false.
		 */
		public static boolean hasFreeSpace(long paramLong, boolean checkFreeSpace) {
			boolean bool = false;
			try {
				StatFs localStatFs = new StatFs(Environment
						.getDataDirectory().getPath());
				if ((long) localStatFs.getAvailableBlocks()
						* localStatFs.getBlockSize() > paramLong)
					bool = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bool;
		}

		/**
		 * Cuts the name at the last occurrence of character 46 and keeps it whole when there is
		 * none. It then looks up a drawable with that name in the app package; getIdentifier
		 * returns 0 when no such drawable exists.
		 */
		public static int getDrawableId(String fileName, Context cx) {
			int i = fileName.lastIndexOf(46);
			String str = i != -1 ? fileName.substring(0, i) : fileName;
			return cx.getResources().getIdentifier(str, "drawable",
					cx.getPackageName());
		}
	}
}
