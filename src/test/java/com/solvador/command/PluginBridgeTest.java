/*
 * Checks the path a page's plugin call takes through the Cordova bridge to the plugin and back as
 * a callback script, and also covers the storage permission gate and the loading popup. Each test
 * starts the launcher screen behind the licence check through AppTestSupport.start and calls
 * plugins with the page's JSON argument strings. Several tests set static MxpBaseProperties fields
 * directly to choose the case they check.
 */
package com.solvador.command;

import static com.solvador.AppTestSupport.waitFor;
import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.result;
import static com.solvador.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.PopupWindow;

import com.solvador.MXPApplication;
import com.solvador.command.loading.LoadingState;
import com.solvador.nativeapi.MXPNativePluginHandler;
import com.wellevel.gmms.__Template__;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest {


    @Test
    public void aBridgeCallReachesThePluginAndItsAnswerReachesThePage() throws Exception {
        __Template__ activity = start(new Intent());

        String js = call(activity, "BMXPLayout", "getDarkModeStatus", "[]");

        // The callback names this call's id, and the plugin's answer is the message field.
        assertTrue(js.startsWith("cordova.callbackSuccess(\"BMXPLayout"));
        assertEquals("LIGHT", result(js).getString("message"));
    }

    @Test
    public void anUnknownActionOrServiceIsAnsweredWithAnError() throws Exception {
        __Template__ activity = start(new Intent());

        String unknownAction = call(activity, "BMXPLayout", "noSuchAction", "[]");
        assertTrue(unknownAction.startsWith("cordova.callbackError("));
        // The bridge answers an unknown action of a known service with status 7, and an unknown
        // service with status 2.
        assertEquals(7, result(unknownAction).getInt("status"));
        String unknownService = call(activity, "NoSuchService", "any", "[]");
        assertTrue(unknownService.startsWith("cordova.callbackError("));
        assertEquals(2, result(unknownService).getInt("status"));
    }

    @Test
    public void aDeniedStorageCallWithPolicyNoneGetsThePermissionError() throws Exception {
        __Template__ activity = start(new Intent());
        // With the permission denied and the policy "none", the call fails at once with code 900
        // and nothing is written.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MxpBaseProperties.storageRequestUserPermission = "none";
        File file = new File(activity.getFilesDir(), "note.txt");

        // The arguments are the path, the text and 0, passed as a JSON array string.
        String js = call(activity, "FileUtils", "write", "[\"" + file + "\",\"hello\",0]");

        assertTrue(js.startsWith("cordova.callbackError("));
        assertEquals("{\"code\":900,\"message\":\"Permission denied.\"}", result(js).getJSONObject("message").toString());
        assertFalse(file.exists());
    }

    @Test
    public void aStorageCallWaitsForThePromptAndRunsWhenGranted() throws Exception {
        __Template__ activity = start(new Intent());
        // Under policy "always" the call waits for the prompt, so right after the call the file is
        // still absent.
        MxpBaseProperties.storageRequestUserPermission = "always";
        File file = new File(activity.getFilesDir(), "note.txt");

        call(activity, "FileUtils", "write", "[\"" + file + "\",\"hello\",0]");
        assertFalse(file.exists());
        // Answering the prompt with a grant lets the waiting write go on; the test waits for a
        // status 1 script, then checks the file and an answer whose message is 5.
        activity.onRequestPermissionsResult(119909, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(100, () -> shadowOf(activity.getAppView()).getLastEvaluatedJavascript().contains("\"status\":1"));

        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(shadowOf(activity.getAppView()).getLastEvaluatedJavascript().contains("\"message\":5"));
    }

    @Test
    public void loadingPropertiesRefuseAMissingImageAndKeepGoodOnes() throws Exception {
        __Template__ activity = start(new Intent());

        // One missing name refuses the whole list with code 3, and loadingImages keeps the earlier
        // pair instead of taking the good name alone.
        String bad = call(activity, "BLoadingHandler", "setProperties", "[{\"images\":[\"mxp_loading_2\",\"no_such_image\"]}]");
        assertTrue(bad.contains("{\"code\":3,\"message\":\"Not Exist Files\"}"));
        assertEquals("mxp_loading_1,mxp_loading_2", MxpBaseProperties.loadingImages);

        // A good list sent together with text and opacity is kept as given, and getProperties
        // returns those same values.
        call(activity, "BLoadingHandler", "setProperties", "[{\"images\":[\"mxp_loading_2\"],\"text\":\"Wait\",\"opacity\":\"0.5\"}]");
        String js = call(activity, "BLoadingHandler", "getProperties", "[]");
        JSONObject properties = result(js).getJSONObject("message");
        assertEquals("mxp_loading_2", properties.getString("images"));
        assertEquals("Wait", properties.getString("text"));
        assertEquals("0.5", properties.getString("opacity"));
    }

    @Test
    public void aRefusedLoadingValueIsNotKeptForTheNextCall() throws Exception {
        __Template__ activity = start(new Intent());

        // A missing image gives code 3 and an opacity of 1.5 gives code 2; neither refused value
        // is carried into the third call, which succeeds.
        assertTrue(call(activity, "BLoadingHandler", "setProperties", "[{\"images\":[\"no_such_image\"]}]").contains("\"code\":3"));
        assertTrue(call(activity, "BLoadingHandler", "setProperties", "[{\"opacity\":\"1.5\"}]").contains("\"code\":2"));
        String js = call(activity, "BLoadingHandler", "setProperties", "[{\"text\":\"Wait\"}]");

        assertTrue(js.startsWith("cordova.callbackSuccess("));
        assertEquals("Wait", MxpBaseProperties.loadingText);
    }

    @Test
    public void theLoadingPopupShowsWhileAPageLoads() throws Exception {
        __Template__ activity = start(new Intent());
        MXPWebView view = activity.getAppView();

        // The handler is called directly; the popup appears once the looper has run, and
        // LoadingState follows the popup.
        MXPApplication.getNativePluginHandler(activity).onPageLoadingStart(activity, view, "file:///android_asset/www/other.html", null);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertTrue(LoadingState.isShowing());

        // Finishing hides the popup at once, with no looper turn.
        MXPApplication.getNativePluginHandler(activity).onPageLoadingFinish(activity, view, "file:///android_asset/www/other.html");
        assertFalse(popup.isShowing());
        assertFalse(LoadingState.isShowing());
    }

    @Test
    public void theLoadingPopupTakesSpacedNamesEndsOnTheStartPageAndABuildFailureLeavesNoDimming() throws Exception {
        __Template__ activity = start(new Intent());
        MXPWebView view = activity.getAppView();
        MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(activity);
        // splashEndpoint "finish" and a space after the comma set up the case, and the spaced list
        // still shows the popup on a page link.
        MxpBaseProperties.splashEndpoint = "finish";
        MxpBaseProperties.loadingImages = "mxp_loading_1, mxp_loading_2";

        handler.onPageLink(activity, view, "file:///android_asset/www/other.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        // Finishing on the start page ends the loading, and a window alpha of 1 shows that the
        // screen is not dimmed.
        handler.onPageLoadingFinish(activity, view, MxpBaseProperties.startPage);
        assertFalse(LoadingState.isShowing());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);

        // With a missing image the popup cannot be built, and neither a page link nor a load start
        // leaves the window dimmed.
        MxpBaseProperties.loadingImages = "no_such_image";
        handler.onPageLink(activity, view, "file:///android_asset/www/other.html");
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
        handler.onPageLoadingStart(activity, view, "file:///android_asset/www/other.html", null);
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
    }
}
