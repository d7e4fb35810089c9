/*
 * Stand-in for Firebase's FirebaseInstanceId (the push service can't be reached here): it hands out
 * an instance id and a token made on the device, kept for the life of the process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString();
    private final String token = id.replace("-", "") + ":" + Long.toHexString(System.currentTimeMillis());

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<InstanceIdResult>();
        // The task is already complete when it is returned; Firebase's task completes only after a
        // server round trip.
        source.setResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
        return source.getTask();
    }

    public String getToken() {
        return token;
    }
}
