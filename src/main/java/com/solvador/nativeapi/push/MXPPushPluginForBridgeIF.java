/*
 * Declares the operations a push-notification plugin offers to the bridge, plus the error codes it
 * reports. Most calls return a boolean, and some take a MXPPushPluginForBridgeCallbackIF to
 * receive results later. getResultData exposes a JSONObject of result data, and PushRegErr pairs
 * each numeric error code with a message.
 */
package com.solvador.nativeapi.push;

import com.solvador.util.MessageResources;

import org.json.JSONObject;

public interface MXPPushPluginForBridgeIF {

    boolean sendFeedbackData(JSONObject resultData, MXPPushPluginForBridgeCallbackIF callback, String pushMessageId);

    boolean getPushNoticationNumber();

    boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF callback, String flag);

    boolean deleteAllPushNotificationData();

    boolean deletePushNotificationData(int pushMessageId);

    boolean setPushBadgeNumber(int badgeNumber);

    boolean setPushMultiNotification(boolean multiNotify);

    @Deprecated
    boolean onUpdateRegistration(String ip, String port, String overwrite, String logLevel, JSONObject resultData, MXPPushPluginForBridgeCallbackIF callback, String flag);

    boolean getPushServiceInfo();

    JSONObject getResultData();

    public enum PushRegErr {
        /**
         * Messages for codes 400 to 700 are read from MessageResources by key when the enum is
         * first initialized, so the resources must be loadable by then; codes 100 and 300 take no
         * resource.
         */
        CONNECTION_ERROR(100, ""), UNKNOWN_ERROR(300, ""), NOT_SUPPORT_ERROR(400, MessageResources.getInstance().getString("mxp_push_msg_unsupport")), INVALID_CUSTOM_DATA_ERROR(
                500, MessageResources.getInstance().getString("mxp_push_msg_invalidData")), INVALID_DEVICE_TOKEN_ERROR(600,
	        MessageResources.getInstance().getString("mxp_push_msg_invalidToken")), PUSH_NOT_SUPPORT_FUNCTION_ERROR(700, MessageResources
	        .getInstance().getString("mxp_push_msg_not_support_function"));
        private int code;
        private String message;

        PushRegErr(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public final int getCode() {
            return code;
        }

        public final String getMessage() {
            return message;
        }
    }

}
