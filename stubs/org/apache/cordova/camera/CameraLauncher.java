/*
 * Stand-in for the Cordova camera plugin. A camera is a device this build has none of, so a
 * picture request is answered through its CallbackContext with an error saying so.
 */
package org.apache.cordova.camera;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CameraLauncher extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("takePicture".equals(action)) {
            callbackContext.error("No camera is available.");
            return true;
        }
        return false;
    }
}
