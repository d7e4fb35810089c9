/*
 * Bridges push-notification actions from JavaScript to the application's native plugin handler, as
 * a Cordova plugin. execute dispatches on the action name. Synchronous actions call the handler
 * and answer the callback at once from the handler's result data, while updateRegistration,
 * getCustomServerData and sendFeedbackData store the callback and pass this object so the handler
 * can report back later through sendResult. That single stored callback is shared, so sendResult
 * answers whichever of those three actions ran last. initialize must run first, since every
 * handler lookup uses the activity saved there.
 */
package com.solvador.command.push;

import android.content.Context;

import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeCallbackIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeIF;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BPushNotification extends CordovaPlugin implements MXPPushPluginForBridgeCallbackIF {

	private final String PROJECT_NAME = "BPushNotification";
	Context context = null;
	
	/**
	 * Callback that sendResult answers; each asynchronous action overwrites it.
	 */
	CallbackContext updateRegistrationCallback = null;

	/**
	 * JavaScript의 이벤트를 해당 Plugin에 연동 하기 위한 초기화 작업
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		context = cordova.getActivity();
		super.initialize(cordova, webView);
	}


	@Override
	public boolean execute(String action, JSONArray params, CallbackContext callbackContext) throws JSONException
	{
		LogUtil.log(PROJECT_NAME,"execute call, action : "+action + ", data : "+params.toString());
		try
		{
			if(action.equals("updateRegistration")) 
			{
				updateRegistrationCallback = callbackContext;
				
				// Colons and hyphens are stripped from a non-null id, so "AA:BB-CC" becomes
				// "AABBCC"; a null id is passed on as null.
				String deviceId = DeviceUtil.getUniqueId(context);
				
				if(deviceId != null) 
				{
					deviceId = deviceId.replaceAll(":", "");
					deviceId = deviceId.replaceAll("-", "");
				}
				// The first parameter must be a JSON object of custom data; otherwise
				// getJSONObject throws JSONException and the catch below answers with the
				// custom-data error.
				MXPApplication.getNativePluginHandler(context).onUpdateRegistration(
						MxpBaseProperties.pushServerURL, 
						MxpBaseProperties.deviceToken, 
						deviceId, 
						MxpBaseProperties.appId,						
						params.getJSONObject(0), //customData
						this, //push Plugin IF 
						callbackContext.getCallbackId());
				
				return true;
			} 
			else if(action.equals("deletePushNotificationData")) 
			{
				// The push id arrives as a string; a non-numeric value throws
				// NumberFormatException, which is not a JSONException and so is not handled by the
				// catch below.
				int pushId = Integer.parseInt(params.getString(0));
				
				if(MXPApplication.getNativePluginHandler(context).deletePushNotificationData(pushId))
				{
					MXPApplication.getNativePluginHandler(context).getResultData();
					callbackContext.success();
				}
				else
				{
					MXPApplication.getNativePluginHandler(context).getResultData();
					callbackContext.error();
				}
				
				return true;
			} 
			else if(action.equals("setPushBadgeNumber")) 
			{
				// The badge is set to a fixed 0; params are not read.
				if(MXPApplication.getNativePluginHandler(context).setPushBadgeNumber(0))
				{
					callbackContext.success(MXPApplication.getNativePluginHandler(context).getResultData());
				}
				else
				{
					callbackContext.error(MXPApplication.getNativePluginHandler(context).getResultData());
				}
				
				return true;
			} 
			else if(action.equals("deleteAllPushNotificationData")) 
			{
				if(MXPApplication.getNativePluginHandler(context).deleteAllPushNotificationData())
				{
					callbackContext.success();
				}
				else
				{
					callbackContext.error(MXPApplication.getNativePluginHandler(context).getResultData());
				}
				
				return true;
			} 
			else if(action.equals("setPushMultiNotification")) 
			{
				// The first parameter must be a JSON boolean, and it is passed straight to the
				// handler.
				boolean boolenn = params.getBoolean(0);
				
				if(MXPApplication.getNativePluginHandler(context).setPushMultiNotification(boolenn))
				{
					callbackContext.success();
				}
				else
				{
					callbackContext.error(MXPApplication.getNativePluginHandler(context).getResultData());
				}
				
				return true;
			} 
			else if(action.equals("getPushNoticationNumber")) 
			{
				if(MXPApplication.getNativePluginHandler(context).getPushNoticationNumber())
				{
					// The count is read from the handler's result object under
					// "pushNotificationNumber" and sent as an integer.
					JSONObject resutObj = MXPApplication.getNativePluginHandler(context).getResultData();
					if(resutObj.has("pushNotificationNumber")) 
					{
						callbackContext.success(resutObj.getInt("pushNotificationNumber"));
					}
				}
				else
				{
					callbackContext.error(MXPApplication.getNativePluginHandler(context).getResultData());
				}
				
				return true;
			}
			else if(action.equals("getCustomServerData")) 
			{
				updateRegistrationCallback = callbackContext;
				
				MXPApplication.getNativePluginHandler(context).getCustomServerData(this, callbackContext.getCallbackId());
				
				return true;
			} 
			else if(action.equals("sendFeedbackData")) 
			{
				updateRegistrationCallback = callbackContext;
				
				MXPApplication.getNativePluginHandler(context).sendFeedbackData(
						params.getJSONObject(0), //rptJson
						this, 
						callbackContext.getCallbackId());
				
				return true;
			}
		} 
		catch (JSONException e) 
		{
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(PROJECT_NAME,e);
			
			JSONObject resultObj = new JSONObject();
			JSONObject messageObj = new JSONObject();
			
			try {
				messageObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
				messageObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
				resultObj.put("error", messageObj);
			} catch (JSONException e1) {
				LogUtil.log(PROJECT_NAME,e1);
			}
			
			callbackContext.error(resultObj);
			
			return true;
		}
		
		// Unknown action names fall through to the base class, whose default returns false, so
		// Cordova reports the action as invalid.
		return super.execute(action, params, callbackContext);
	}

	@Override
	public void sendResult(boolean result, String category) 
	{
		// Called by the native handler when an asynchronous action finishes; either outcome sends
		// the handler's current result data, to success or to error. Expects an asynchronous
		// action to have set updateRegistrationCallback first.
		if(result)
		{
			JSONObject resutObj = MXPApplication.getNativePluginHandler(context).getResultData();
			updateRegistrationCallback.success(resutObj);
		}
		else
		{
			JSONObject resutObj = MXPApplication.getNativePluginHandler(context).getResultData();
			updateRegistrationCallback.error(resutObj);
		}
	}

}
