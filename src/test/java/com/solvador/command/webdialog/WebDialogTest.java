/*
 * Tests BWebDialog, where a page in the opener asks for a dialog page, which starts
 * WebDialogActivity for a result. That activity's header and web view are then driven by commands
 * sent to it. The open helper replays the launch Robolectric records and keeps the request intent
 * in a static field so the close can be answered back to the opener. It also waits until the
 * dialog's web view has loaded. The tests check the header title and page, title properties set
 * and read back, a custom left button sending a page event without closing, and close data
 * reaching the opener's callback.
 */
package com.solvador.command.webdialog;

import static com.solvador.AppTestSupport.waitFor;
import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.result;
import static com.solvador.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wellevel.gmms.__Template__;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {

    /**
     * The latest dialog launch intent, kept because receiveResult on the opener needs the original
     * request.
     */
    private static Intent request;

    /** Opens a web dialog from the start page and starts its activity as Android would. */
    private static WebDialogActivity open(__Template__ opener, String options) throws Exception {
        // The arguments are the page, the options JSON and the name of the opener's callback that
        // receives the close data.
        call(opener, "BWebDialog", "open", "[\"detail.html\"," + options + ",\"onClosed\"]");
        Intent intent = shadowOf(opener).getNextStartedActivityForResult().intent;
        request = intent;
        // Robolectric only records the launch, so the dialog activity is built here from the
        // recorded intent.
        WebDialogActivity dialog = Robolectric.buildActivity(WebDialogActivity.class, intent).create().start().resume().get();
        // Loading may finish after resume, so waitFor polls until the dialog's web view has
        // recorded a loaded URL.
        waitFor(100, () -> shadowOf(dialog.getAppView()).getLastLoadedUrl() != null);
        return dialog;
    }

    @Test
    public void openStartsTheDialogWithItsTitleAndPage() throws Exception {
        __Template__ opener = start(new Intent());

        WebDialogActivity dialog = open(opener, "{\"headerTitleText\":\"Details\",\"headerCloseButtonText\":\"Close\"}");

        TextView title = dialog.findViewById(WebDialogActivity.getHeaderTitleId());
        assertEquals("Details", title.getText().toString());
        // The page name resolves to the installed www copy, as the start page does.
        assertEquals("file://" + new File(opener.getFilesDir(), "www/detail.html"), shadowOf(dialog.getAppView()).getLastLoadedUrl());
    }

    @Test
    public void titlePropertiesSetByThePageAreShownAndAnswered() throws Exception {
        WebDialogActivity dialog = open(start(new Intent()), "{\"headerTitleText\":\"Details\"}");

        // backgroundColor is hex without a leading #. It reads back unchanged and is applied as
        // #336699 to the header view two levels above the title.
        call(dialog, "BWebDialog", "setHeaderTitleProperties", "[{\"text\":\"Changed\",\"backgroundColor\":\"336699\"}]");
        JSONObject properties = result(call(dialog, "BWebDialog", "getHeaderTitleProperties", "[]")).getJSONObject("message");

        assertEquals("Changed", properties.getString("text"));
        assertEquals("336699", properties.getString("backgroundColor"));
        TextView title = dialog.findViewById(WebDialogActivity.getHeaderTitleId());
        assertEquals("Changed", title.getText().toString());
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) ((View) title.getParent().getParent()).getBackground()).getColor());
    }

    @Test
    public void aCustomLeftButtonClickReachesThePage() throws Exception {
        WebDialogActivity dialog = open(start(new Intent()), "{\"headerTitleText\":\"Details\",\"headerBackButtonText\":\"Back\",\"custom\":{\"headerLeftButton\":{\"text\":\"Menu\",\"useCustomClickEvent\":true}}}");

        // With useCustomClickEvent, the left button sends a Clicked event to the page and the
        // dialog stays open.
        dialog.findViewById(WebDialogActivity.getHeaderLeftButtonId()).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Mxp.fireMessageEvent('webdialog', {\"eventSourceType\":\"HeaderLButton\",\"eventType\":\"Clicked\"}, false);", shadowOf(dialog.getAppView()).getLastEvaluatedJavascript());
        assertTrue(!dialog.isFinishing());
    }

    @Test
    public void closeWithDataRunsTheOpenersCallback() throws Exception {
        __Template__ opener = start(new Intent());
        WebDialogActivity dialog = open(opener, "{\"headerTitleText\":\"Details\"}");

        // close takes the data meant for the opener and finishes the dialog.
        call(dialog, "BWebDialog", "close", "[{\"picked\":7}]");
        assertTrue(dialog.isFinishing());
        // The dialog's result code and intent are forwarded to the opener as Android would, using
        // the saved request.
        shadowOf(opener).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The opener evaluates the callback named at open, with the close data as its argument.
        assertEquals("onClosed({\"picked\":7})", shadowOf(opener.getAppView()).getLastEvaluatedJavascript());
    }
}
