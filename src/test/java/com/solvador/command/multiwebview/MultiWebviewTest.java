/*
 * Tests the BMultiWebview commands that stack extra web views over the root one, keyed by unique
 * id in the MMultiWebviewManager singleton. Opening makes the new web view the activity's app
 * view, and the manager lists ids in opening order after MXPRoot. sendData evaluates an event only
 * in the target page, and close removes an id and brings back the view below it. Because the
 * manager is a singleton, it is cleared after every test. The last test writes hybridlayout.xml
 * and starts a second activity, so start-up builds one web view per layout pane.
 */
package com.solvador.command.multiwebview;

import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.result;
import static com.solvador.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solvador.command.MXPWebView;
import com.wellevel.gmms.__Template__;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MultiWebviewTest {

    @After
    public void forgetTheWebViews() {
        // The singleton outlives each activity, so without clearing, ids opened in one test would
        // show up in the next test's list.
        MMultiWebviewManager.getInstance().clear();
    }

    private static String open(__Template__ activity, String id, String page) throws Exception {
        // Only the id and page vary; every other open option is fixed at false, empty or zero so
        // the tests compare just the stacking.
        return call(activity, "BMultiWebview", "open", "[{\"uniqueId\":\"" + id + "\",\"strUrl\":\"" + page + "\",\"refresh\":false,\"customData\":{},"
                + "\"clearCache\":false,\"clearSessionCache\":false,\"transitionDirection\":\"\",\"transitionDuration\":0}]");
    }

    @Test
    public void openingTwoIdsGivesTwoWebViewsThatAreListed() throws Exception {
        __Template__ activity = start(new Intent());
        MXPWebView main = activity.getAppView();

        // open answers with the id it was given.
        assertEquals("first", result(open(activity, "first", "first.html")).getString("message"));
        MXPWebView first = MMultiWebviewManager.getInstance().get("first").getWebView();
        open(activity, "second", "second.html");
        MXPWebView second = MMultiWebviewManager.getInstance().get("second").getWebView();

        assertNotEquals(first, second);
        // The most recently opened web view becomes the activity's app view.
        assertEquals(second, activity.getAppView());
        // The relative page name is resolved against the installed www folder.
        assertTrue(shadowOf(first).getLastLoadedUrl().endsWith("/www/first.html"));
        JSONArray list = result(call(activity, "BMultiWebview", "getWebviewList", "[]")).getJSONArray("message");
        // The root web view is listed as MXPRoot, ahead of the opened ids in opening order.
        assertEquals("[\"MXPRoot\",\"first\",\"second\"]", list.toString());
        assertEquals(main, MMultiWebviewManager.getInstance().get("MXPRoot").getWebView());
    }

    @Test
    public void sendDataReachesOnlyTheNamedPage() throws Exception {
        __Template__ activity = start(new Intent());
        open(activity, "first", "first.html");
        open(activity, "second", "second.html");
        MXPWebView first = MMultiWebviewManager.getInstance().get("first").getWebView();
        MXPWebView second = MMultiWebviewManager.getInstance().get("second").getWebView();

        // The arguments are sender, receiver and data. Only the receiver's page gets a recvData
        // event naming both ends.
        call(activity, "BMultiWebview", "sendData", "[\"second\",\"first\",{\"n\":1}]");

        assertEquals("Mxp.fireMessageEvent('multiwebview', {\"type\":\"recvData\",\"from\":\"second\",\"to\":\"first\",\"data\":{\"n\":1}}, false);",
                shadowOf(first).getLastEvaluatedJavascript());
        // second may have evaluated nothing at all, so null is accepted before looking for
        // recvData.
        assertTrue(shadowOf(second).getLastEvaluatedJavascript() == null
                || !shadowOf(second).getLastEvaluatedJavascript().contains("recvData"));
    }

    @Test
    public void closeOfAnUnknownIdIsNotFound() throws Exception {
        __Template__ activity = start(new Intent());

        // The arguments are the id, an empty string and 0. An unknown id answers the error
        // callback with NOT_FOUND_WEBVIEW's code.
        String js = call(activity, "BMultiWebview", "close", "[\"nobody\",\"\",0]");

        assertTrue(js.startsWith("cordova.callbackError("));
        assertEquals(MMultiError.NOT_FOUND_WEBVIEW.getCode(), result(js).getJSONObject("message").getInt("code"));
    }

    @Test
    public void closeRemovesTheWebViewAndShowsTheOneBelow() throws Exception {
        __Template__ activity = start(new Intent());
        MXPWebView main = activity.getAppView();
        open(activity, "first", "first.html");

        call(activity, "BMultiWebview", "close", "[\"first\",\"\",0]");
        // Posted work from close is run before the list and the app view are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[\"MXPRoot\"]", result(call(activity, "BMultiWebview", "getWebviewList", "[]")).getJSONArray("message").toString());
        assertEquals(main, activity.getAppView());
    }

    @Test
    public void aHybridLayoutFileGivesAWebViewPerPaneLoadingItsPage() throws Exception {
        __Template__ first = start(new Intent());
        // The layout is written into the files directory, where the next start reads it: a
        // vertical layout with two panes weighted 1 and 2.
        try (FileOutputStream out = new FileOutputStream(new File(first.getFilesDir(), "hybridlayout.xml"))) {
            out.write(("<layout orientation=\"vertical\"><webview url=\"top.html\" weight=\"1\"/>"
                    + "<webview url=\"bottom.html\" weight=\"2\"/></layout>").getBytes(StandardCharsets.UTF_8));
        }

        // The second start picks the file up; the first activity is used only to find the files
        // directory.
        __Template__ activity = start(new Intent());

        android.webkit.WebView[] panes = com.solvador.layout.manager.HybridLayoutManager.getInstance().getWebViews();
        assertEquals(2, panes.length);
        assertTrue(activity.isUseUIConfiguration());
        assertTrue(shadowOf(panes[0]).getLastLoadedUrl().endsWith("/www/top.html"));
        assertTrue(shadowOf(panes[1]).getLastLoadedUrl().endsWith("/www/bottom.html"));
        // Both panes share one parent and can be found by id from the activity, so they are part
        // of its view tree.
        assertEquals(panes[0].getParent(), panes[1].getParent());
        assertEquals(panes[0], activity.findViewById(panes[0].getId()));
    }
}
