/*
 * The handler creates one concrete subclass and gives it a context through setContext. That plugin
 * is then told the device token, the messages that arrive and the notifications that opened the
 * activity.
 */
package com.solvador.nativeapi.push;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import com.solvador.command.MXPBaseActivity;

/**
 * Base of the push plugin that the native plugin handler owns: it is told the device token and
 * the notifications that opened the app.
 */
public abstract class MXPPushPlugin {
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Receives the server url and the device and app ids along with the token.
     */
    public abstract boolean onDeviceTokenReceive(String url, String token, String deviceId, String appId);

    public abstract boolean onPushMessageNotify(MXPBaseActivity activity, Intent intent);

    /** Shows a push message that arrived, opening the given activity when it is touched. */
    public abstract boolean onPushMessageReceive(Intent intent, Class aClass, String pushIconFile);

    @Deprecated
    public abstract boolean onPushServerRegist(HashMap param);
}
