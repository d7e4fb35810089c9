/*
 * Firebase calls onMessageReceived for each incoming message and onNewToken when the registration
 * token changes; both run in this service rather than in an activity.
 */
package com.solvador.nativeapi.push;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.log.LogUtil;

import java.util.Map;

/**
 * The app's push receiver: each message becomes an intent with the message's data and sender as
 * extras, handed to the push plugin to be shown for the launcher screen; each new token goes to
 * the delegator.
 */
public class MXPMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = new Intent();
        // Data values become string extras under the sender's keys.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // This is set after the data, so a data key named "from" is overwritten by the sender.
        intent.putExtra("from", message.getFrom());
        Class<?> target = null;
        try {
            // The launcher activity's class name is resolved to a class; if that class cannot be
            // loaded, target stays null and the message is still handed on.
            target = Class.forName(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            LogUtil.log("MXPMessagingService", e);
        }
        MXPApplication.getNativePluginHandler(this).onPushMessageReceive(intent, target, "material_push_icon");
    }

    @Override
    public void onNewToken(String token) {
        // The new token is handed on at once, with this service as the context.
        MxpBaseDelegator.onNewToken(this, token);
    }
}
