/*
 * Drives the barcode plugin through the Cordova bridge and checks the images it writes by decoding
 * them with ZXing. startGranted grants camera and storage permissions and clears the plugin's
 * permission-prompt setting, so no prompt interrupts a call. runStartedScreen does Android's part:
 * it builds the activity the plugin asked for, hands that activity's result back and returns the
 * JavaScript last evaluated on the app view. The tests take a QR code from encoding to decoding to
 * a camera scan, and save, delete and refuse server-rendered codes.
 */
package com.wellevel.mxp.module.barcode;

import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.result;
import static com.solvador.AppTestSupport.setSetting;
import static com.solvador.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.google.zxing.common.HybridBinarizer;
import com.wellevel.gmms.__Template__;

import localserver.BarcodeServer;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    private static __Template__ startGranted() throws Exception {
        __Template__ activity = start(new Intent());
        // Permissions are granted before any plugin call checks them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setSetting(activity, "barcode", "requestUserPermission", "");
        return activity;
    }

    /** Runs the screen the plugin started, as Android would, and hands its result back. */
    private static String runStartedScreen(__Template__ activity, Class<? extends Activity> screen) {
        // Only create is run on the built screen, so the screen must set its result during
        // onCreate; it gets a copy of the request intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity started = Robolectric.buildActivity(screen, new Intent(request)).create().get();
        // receiveResult delivers the result code and data the way onActivityResult would; idling
        // then lets the callback JavaScript reach the web view.
        shadowOf(activity).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getAppView()).getLastEvaluatedJavascript();
    }

    private static int[] pixels(BufferedImage image) {
        // Passing the width as scansize returns packed ARGB ints row by row, which is the layout
        // RGBLuminanceSource expects.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static String decode(File png) throws Exception {
        BufferedImage image = ImageIO.read(png);
        // HybridBinarizer turns luminance into a bit matrix and MultiFormatReader tries each
        // supported format; if no code is found, decode throws and the test fails.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels(image))))).getText();
    }

    @Test
    public void anEncodedQrCodeDecodesBackAndScansBack() throws Exception {
        __Template__ activity = startGranted();

        call(activity, "BBarcode", "encode", "[2,\"hello\",\"HELLO\"]");
        String path = result(runStartedScreen(activity, EncodeActivity.class)).getString("message");
        // The third argument is what the image holds: the saved PNG decodes to "HELLO".
        assertEquals("HELLO", decode(new File(path)));

        BufferedImage image = ImageIO.read(new File(path));
        // The saved image's pixels are set as the camera frame, so the scan that follows decodes
        // the same code.
        CameraManager.setFrame(pixels(image), image.getWidth(), image.getHeight());
        call(activity, "BBarcode", "scan", "[2]");
        assertEquals("HELLO", result(runStartedScreen(activity, CaptureActivity.class)).getString("message"));
    }

    @Test
    public void aServerRenderedCodeIsSavedAndCanBeDeleted() throws Exception {
        LocalServer server = new LocalServer();
        BarcodeServer.attach(server);
        __Template__ activity = startGranted();
        setSetting(activity, "barcode", "qrcodeRegistServerUrl", server.url() + "/barcode");
        try {
            String path = result(call(activity, "BBarcode", "remoteEncode", "[2,\"remote\",\"안녕 QR\"]")).getString("message");

            // The second argument names the file: "remote" is saved as barcode/remote.png under
            // the external files folder, and the Korean text survives the round trip.
            assertEquals(new File(activity.getExternalFilesDir(null), "barcode/remote.png").getPath(), path);
            assertEquals("안녕 QR", decode(new File(path)));
            assertTrue(call(activity, "BBarcode", "deleteBarcodeFiles", "[]").startsWith("cordova.callbackSuccess("));
            assertTrue(!new File(path).exists());
            // A name that climbs out with "../" ends in the error callback.
            assertTrue(call(activity, "BBarcode", "remoteEncode", "[2,\"../outside\",\"x\"]").startsWith("cordova.callbackError("));
        } finally {
            // The server is stopped in finally, so its port is freed even when an assertion fails.
            server.stop();
        }
    }
}
