/*
 * Stand-in for Firebase's FirebaseMessagingService (the push service can't be reached here): a
 * service that is handed each message and each new token; a test or run delivers them by calling
 * onMessageReceived and onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
