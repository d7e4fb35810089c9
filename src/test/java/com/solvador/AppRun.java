/*
 * Boots the app the way a launch does and reports its first screen. It finds the launcher activity
 * through the manifest's launch intent and builds it with Robolectric. It can then run the
 * post-licence part of onCreate, before it starts and resumes the activity and lets the main
 * looper drain. It prints the latest dialog and, in the behind-licence mode, the URL the web view
 * last loaded together with that page's text.
 */
package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric as Android does (the Application, then the launcher activity of
 * the manifest through create, start and resume) and prints what the screen shows. It is not part
 * of the test run: mvn -q test -Dtest=AppRun. With -Dmxp.behindLicence=true the run begins behind
 * the licence check, as the tests do: it runs the lines of onCreate that follow the check itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest, so the run follows whichever activity the launch
        // intent names; it must be an MXPBaseActivity or the cast below throws.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();
        MXPBaseActivity activity = (MXPBaseActivity) controller.get();
        boolean behindLicence = Boolean.getBoolean("mxp.behindLicence");
        // This runs after create and before start, the same point that AppTestSupport.start uses.
        if (behindLicence) {
            AppTestSupport.behindLicence(activity);
        }
        controller.start().resume();
        // About 3 seconds in 30 ms sleeps, with the looper idled each turn so work posted from
        // background threads gets run.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("=== " + launcher.getName());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (behindLicence) {
            WebView webView = activity.getAppView();
            String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("web view: " + url);
            if (url != null && url.startsWith("file://") && new File(url.substring(7)).exists()) {
                String page = new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.UTF_8);
                // Keeps what lies between the body tags, turns each tag into a space and collapses
                // runs of whitespace.
                String body = page.replaceAll("(?s).*<body>|</body>.*", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
                System.out.println("page text: " + body);
            }
        }
    }
}
