/*
 * Drives the __Template__ activity under Robolectric through its start-up paths and checks what
 * reaches the web view or the screen. One test builds the activity bare, and the licence check
 * then fails. The others go through AppTestSupport.start, after which www/index.html exists and is
 * loaded. Those tests then feed the activity new intents, web view client callbacks or native
 * plugin events. They read back the last loaded URL, the last evaluated script, the latest dialog
 * or the next started activity from Robolectric's shadows, idling the main looper first wherever
 * the effect is posted.
 */
package com.solvador.command;

import static com.solvador.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvador.AppTestSupport;
import com.solvador.MXPApplication;
import com.solvador.api.MXPSystemWebViewEngine;
import com.wellevel.gmms.__Template__;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {


    /** A web view that records every URL loaded into it. */
    @Test
    public void withoutLicenceTheLicenceDialogShowsAndNothingLoads() {
        // The activity is built directly rather than through start, so the licence step does not
        // pass and the test expects the licence error dialog with nothing attached.
        __Template__ activity = Robolectric.buildActivity(__Template__.class).create().start().resume().get();
        // Robolectric holds posted main-thread work until the looper is idled, so a dialog shown
        // from a posted task only becomes visible to getLatestDialog after this.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("License Error", shadowOf(dialog).getTitle().toString());
        assertEquals("The license file does not exist.", shadowOf(dialog).getMessage().toString());
        // An android.R.id.content with no children means no web view was ever attached.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void behindTheLicenceTheResourcesAreInstalledAndTheStartPageLoads() throws Exception {
        __Template__ activity = start(new Intent());

        File index = new File(activity.getFilesDir(), "www/index.html");
        assertTrue(index.exists());
        WebView webView = activity.getAppView();
        assertEquals("file://" + index.getPath(), shadowOf(webView).getLastLoadedUrl());
        // Both the engine and the web view client must be the MXP types, because later tests call
        // the client's callbacks directly.
        assertTrue(activity.getEngine() instanceof MXPSystemWebViewEngine);
        assertTrue(((MXPWebView) webView).getSystemWebViewClient() instanceof MxpWebViewClient);
    }

    @Test
    public void aNewLocalNotificationIntentReachesThePageAsItsEvent() throws Exception {
        __Template__ activity = start(new Intent());

        // newIntent on the shared controller delivers a second intent to the running activity. The
        // extras mark it as a local notification, and its title is expected as a JSON field of the
        // event.
        AppTestSupport.controller.newIntent(new Intent().putExtra("isLocalNotification", true).putExtra("title", "Hi"));
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(activity.getAppView()).getLastEvaluatedJavascript();
        // The script is passed as the failure message, so a mismatch shows what was actually
        // evaluated.
        assertTrue(js, js.startsWith("Mxp.fireMessageEvent('localnotification', {") && js.contains("\"title\":\"Hi\""));
    }

    @Test
    public void anInvokeIntentOpensItsOwnUrl() throws Exception {
        // With isInvoke set, the url extra is loaded in place of the start page.
        Intent intent = new Intent().putExtra("url", "https://example.invalid/page.html").putExtra("isInvoke", true);
        __Template__ activity = start(intent);

        assertEquals("https://example.invalid/page.html", shadowOf(activity.getAppView()).getLastLoadedUrl());
    }

    @Test
    public void aFailedPageLoadShowsTheErrorDialog() throws Exception {
        __Template__ activity = start(new Intent());
        MXPWebView view = activity.getAppView();

        // The client's error callback is called directly with an error code, a description and the
        // failing URL. The generic error dialog is expected once posted work has run.
        view.getSystemWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.invalid/");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("The page could not be loaded.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aDataUriReachesThePageAsAnAppIntentEvent() throws Exception {
        // The query parameter of the data URI and the intent extra are merged into one appintent
        // payload. The extra keeps its percent sequence undecoded.
        __Template__ activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("gmms://open?item=42")).putExtra("note", "a%22b"));
        // A fresh MXPWebView, not the app view, so the only script it can have evaluated is the
        // one triggered by the call below.
        MXPWebView view = new MXPWebView(activity);

        // Reporting the start page as finished is what makes the plugin handler fire the intent's
        // data into the given view as an appintent event.
        MXPApplication.getNativePluginHandler(activity).onPageLoadingFinish(activity, view, MxpBaseProperties.startPage);

        // run as script, not as a javascript: URL whose %22 a web view would decode into a quote
        assertEquals("Mxp.fireMessageEvent('appintent', {\"note\":\"a%22b\",\"item\":\"42\"}, false);", shadowOf(view).getLastEvaluatedJavascript());
        // After delivery the intent no longer carries its data URI.
        assertNull(activity.getIntent().getData());
    }

    @Test
    public void aTelLinkGoesToTheDialerInsteadOfThePage() throws Exception {
        __Template__ activity = start(new Intent());
        MXPWebView view = activity.getAppView();

        // True tells the web view not to load the URL itself; the client starts a dial intent
        // instead.
        assertTrue(view.getSystemWebViewClient().shouldOverrideUrlLoading(view, "tel:0101234"));

        // The started intent is ACTION_DIAL with the tel: URI passed through unchanged.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0101234"), dial.getData());
    }
}
