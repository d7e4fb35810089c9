/*
 * Stand-in for the Cordova camera plugin. takePicture goes through the system's own screens: with
 * source type 1 (args[2]) the capture screen, whose picture is written to a file of the app's,
 * else the image picker. The page gets the picture's URI, or an error when the user cancels. The
 * camera is a device: a run or test plays the camera app by answering the screen.
 */
package org.apache.cordova.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraLauncher extends CordovaPlugin {
    private static final int CAMERA = 1;
    private static final int TAKE_PICTURE = 32;
    private static final int PICK_PICTURE = 16;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"takePicture".equals(action)) {
            return false;
        }
        this.callbackContext = callbackContext;
        if (args.getInt(2) == CAMERA) {
            cordova.startActivityForResult(this, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
        } else {
            cordova.startActivityForResult(this, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            callbackContext.error("The picture was cancelled.");
        } else if (requestCode == TAKE_PICTURE) {
            // The picture comes from the capture screen's small "data" preview and is always
            // compressed at quality 90, while Cordova's plugin reads args[0] as the quality and
            // has the camera write the full picture to a file.
            File file = new File(cordova.getActivity().getCacheDir(), "picture" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                ((Bitmap) intent.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
                return;
            }
            callbackContext.success(Uri.fromFile(file).toString());
        } else {
            callbackContext.success(intent.getData().toString());
        }
    }
}
