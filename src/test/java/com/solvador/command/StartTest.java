package com.solvador.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.solvador.MXPApplication;
import com.wellevel.gmms.__Template__;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutLicenceTheLicenceDialogShowsAndNothingLoads() {
        __Template__ activity = Robolectric.buildActivity(__Template__.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("The license file does not exist.", shadowOf(dialog).getMessage().toString());
        assertEquals(null, activity.getMxpBaseDelegator().getAppView());
    }

    @Test
    public void behindTheLicenceTheResourcesAreInstalledAndTheStartPageLoads() throws Exception {
        __Template__ activity = Robolectric.buildActivity(__Template__.class).create().get();
        MXPApplication.getNativePluginHandler(activity).onAppCreate(activity, null);
        for (int i = 0; i < 500 && !new File(activity.getFilesDir(), "www/index.html").exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        File index = new File(activity.getFilesDir(), "www/index.html");
        assertTrue(index.exists());
        WebView webView = activity.getAppView();
        assertEquals("file://" + index.getPath(), shadowOf(webView).getLastLoadedUrl());
    }
}
