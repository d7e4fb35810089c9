/*
 * Stand-in for the Cordova media plugin. A microphone and a speaker are devices this build has
 * none of, so every media request is answered through its CallbackContext with an error saying so.
 */
package org.apache.cordova.media;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioHandler extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        callbackContext.error("No audio device is available for " + action + ".");
        return true;
    }
}
