/*
 * Stand-in for Firebase's InstanceIdResult: the push token handed out by FirebaseInstanceId.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
