/*
 * Exercises native plugin commands of a running __Template__ activity through AppTestSupport. call
 * returns the Cordova callback script a command produces, and result parses its payload. exec is
 * used where the answer arrives later in the app view, after an activity result or a permission
 * answer. The tests cover device info, document picking through a stub content provider, text
 * writing and reading, camera permission policy and capture, the microphone prompt, the idle lock
 * timer, launching another app by scheme, EXIF copying and orientation. Settings and permissions
 * are changed after start and before the command, so the plugins must read them when the command
 * runs.
 */
package com.solvador.command.device;

import static com.solvador.AppTestSupport.startWithStorage;
import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.result;
import static com.solvador.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.exifinterface.media.ExifInterface;

import com.solvador.AppTestSupport;
import com.solvador.command.lock.LockSettings;
import com.solvador.command.orientation.OrientationController;
import com.solvador.exception.MXPCreCommonException;
import com.solvador.plugins.ExifEditor;
import com.wellevel.gmms.__Template__;
import com.wellevel.mxp.module.comm.engine.operation.AppIntentLauncher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndFilesTest {

    /** A document provider with one picked file. */
    public static final class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one row whatever the URI, filling only the requested columns:
         * name notes.txt, size 42, MIME type text/plain, and null for anything else. The
         * projection must not be null, since its length sizes the row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection, so column indexes line up with what the
            // caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                row[i] = OpenableColumns.DISPLAY_NAME.equals(column) ? "notes.txt"
                        : OpenableColumns.SIZE.equals(column) ? 42L
                        : DocumentsContract.Document.COLUMN_MIME_TYPE.equals(column) ? "text/plain" : null;
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        /**
         * Inserts, deletes and updates do nothing, because the test only queries this provider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void deviceInfoAnswersTheModelAndTheAppVersion() throws Exception {
        __Template__ activity = start(new Intent());

        // call returns a callback script; result extracts its JSON payload, whose message field
        // holds the device info object.
        JSONObject info = result(call(activity, "Device", "getDeviceInfo", "[]")).getJSONObject("message");

        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals("1.0", info.getString("appVersion"));
        // clearWebCache returns nothing worth checking, so only the success callback form is
        // asserted.
        assertTrue(call(activity, "Device", "clearWebCache", "[]").startsWith("cordova.callbackSuccess("));
    }

    @Test
    public void aPickedDocumentComesBackWithItsNameAndSize() throws Exception {
        __Template__ activity = start(new Intent());
        // The stub provider is registered under the authority used by the picked URI below, so
        // resolving that content URI reaches PickedFiles.query.
        Robolectric.buildContentProvider(PickedFiles.class).create("com.example.picked");

        call(activity, "StorageAccess", "openDocument", "[{\"mimeType\":\"text/plain\"}]");
        // openDocument launches the system picker for a result, and the next started-for-result
        // intent is that request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Intent picked = new Intent().setData(Uri.parse("content://com.example.picked/document/1")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The picked URI is handed back with a read grant, as a real picker would return it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        // Posted work is run so the plugin's answer is evaluated in the app view before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(activity.getAppView()).getLastEvaluatedJavascript();
        JSONObject file = result(js).getJSONArray("message").getJSONObject(0);
        assertEquals("notes.txt", file.getString("name"));
        // name and length come from the provider's DISPLAY_NAME and SIZE columns.
        assertEquals(42, file.getLong("length"));
    }

    @Test
    public void writtenTextReadsBack() throws Exception {
        __Template__ activity = startWithStorage();
        File file = new File(activity.getFilesDir(), "memo.txt");

        // The arguments are the path, the text and 0. The text mixes non-ASCII and ASCII
        // characters, so reading it back as UTF-8 shows the encoding survives the round trip.
        call(activity, "FileUtils", "write", "[\"" + file + "\",\"안녕 hello\",0]");
        String js = call(activity, "FileUtils", "readAsText", "[\"" + file + "\",\"UTF-8\"]");

        assertEquals("안녕 hello", result(js).getString("message"));
        // An empty argument array comes back through the error callback rather than as a thrown
        // exception.
        assertTrue(call(activity, "FileUtils", "write", "[]").startsWith("cordova.callbackError("));
    }

    @Test
    public void aDeniedCameraWithPolicyNoneGetsThePermissionError() throws Exception {
        __Template__ activity = start(new Intent());
        // CAMERA is denied on the application shadow before the call is made.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the camera setting requestUserPermission set to none, the test expects the error
        // straight from the call rather than a permission prompt.
        AppTestSupport.setSetting(activity, "camera", "requestUserPermission", "none");

        String js = call(activity, "CameraLauncher", "takePicture", "[50,0,1]");

        assertTrue(js.startsWith("cordova.callbackError("));
        // The error payload is an object whose code the test expects to be 900.
        assertEquals(900, result(js).getJSONObject("message").getInt("code"));
    }

    @Test
    public void aPictureFromTheCaptureScreenReachesThePageAsItsUri() throws Exception {
        __Template__ activity = start(new Intent());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // An empty requestUserPermission value with CAMERA granted lets takePicture go straight to
        // the capture screen.
        AppTestSupport.setSetting(activity, "camera", "requestUserPermission", "");

        // exec is used instead of call because the answer only arrives after the capture result
        // below.
        AppTestSupport.exec(activity, "CameraLauncher", "takePicture", "[50,0,1]");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 4x4 bitmap comes back in the data extra; the plugin then writes it to a file and
        // answers with that file's URI.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));

        String js = shadowOf(activity.getAppView()).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("cordova.callbackSuccess("));
        File picture = new File(Uri.parse(result(js).getString("message")).getPath());
        // A non-empty file shows the bitmap was actually written out.
        assertTrue(picture.length() > 0);
    }

    @Test
    public void aMediaCallWaitsForTheMicrophonePromptThenReachesThePlugin() throws Exception {
        __Template__ activity = start(new Intent());

        // The recording call first asks for the microphone permission, and the test expects that
        // prompt to use request code 119900.
        AppTestSupport.exec(activity, "AudioHandler", "startRecordingAudio", "[\"rec\",\"a.mp3\"]");
        assertEquals(119900, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The prompt is answered as granted with the same request code through the activity's own
        // callback, which releases the held media call.
        activity.onRequestPermissionsResult(119900, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});

        String js = shadowOf(activity.getAppView()).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("cordova.callbackError("));
        // Getting the plugin's own error message shows the call reached the audio plugin after the
        // grant.
        assertEquals("No audio device is available for startRecordingAudio.", result(js).getString("message"));
    }

    @Test
    public void theLockTurnsOnAfterTheTimeoutOnlyWhenLockModeIsSet() throws Exception {
        __Template__ activity = start(new Intent());
        // The lock reads its mode, timeout and passcode from the default shared preferences.
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        // locked is a static flag, reset here so the test starts unlocked.
        LockSettings.locked = false;

        // A user interaction starts the idle timer, but with lock mode unset, ten seconds of
        // idling still leaves it unlocked.
        activity.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(LockSettings.locked);

        // Lock mode is enabled with a timeout of 5. After 4 idle seconds the app is still unlocked
        // and after 6 it is locked, so the timeout counts seconds from the last interaction.
        prefs.edit().putBoolean("mxp_lock_mode", true).putInt("mxp_lock_timeout", 5).putString("mxp_lock_passcode", "1234").commit();
        activity.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(LockSettings.locked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(LockSettings.locked);
    }

    @Test
    public void launchStartsAResolvingAppWithTheParamsAndRefusesAnUnknownScheme() throws Exception {
        __Template__ activity = start(new Intent());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        // An app is registered that resolves the intent buildIntent makes for the otherapp scheme,
        // so launch finds a handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(AppIntentLauncher.buildIntent("otherapp"), info);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user", "kim");
        ArrayList<String> flags = new ArrayList<String>();
        // Flags are given as the names of Intent constants, as strings.
        flags.add("FLAG_ACTIVITY_NEW_TASK");

        AppIntentLauncher.launch(activity, "otherapp", params, flags, false);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("otherapp://"), started.getData());
        assertEquals("kim", started.getStringExtra("user"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        try {
            // A scheme with no resolving app throws MXPCreCommonException instead of starting
            // anything.
            AppIntentLauncher.launch(activity, "nobodyhandles", params, flags, false);
            fail();
        } catch (MXPCreCommonException expected) {
            assertEquals("No application handles nobodyhandles.", expected.getMessage());
        }
    }

    @Test
    public void exifEditorCopiesTheOrientationTag() throws Exception {
        __Template__ activity = start(new Intent());
        File source = new File(activity.getFilesDir(), "source.jpg");
        File target = new File(activity.getFilesDir(), "target.jpg");
        // ImageIO writes two small real JPEGs on the JVM, so ExifInterface has files to read and
        // edit.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", source);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", target);
        ExifInterface exif = new ExifInterface(source.getPath());
        // Only the source gets the rotate-90 orientation; the target starts without any.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The editor opens both files, reads attributes from the source, then writes them to the
        // target.
        ExifEditor editor = new ExifEditor();
        editor.openSource(source.getPath());
        editor.openTarget(target.getPath());
        editor.readAttributes();
        editor.writeAttributes();

        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(target.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // getRotationDegrees turns ORIENTATION_ROTATE_90 into 90.
        assertEquals(90, editor.getRotationDegrees());
    }

    @Test
    public void aRecordedOrientationIsApplied() throws Exception {
        __Template__ activity = start(new Intent());
        OrientationController controller = new OrientationController(activity);

        // The name is recorded first and checked only after applyOrientation. Here portraitup maps
        // to SCREEN_ORIENTATION_PORTRAIT.
        controller.recordOrientation("portraitup");
        controller.applyOrientation();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
