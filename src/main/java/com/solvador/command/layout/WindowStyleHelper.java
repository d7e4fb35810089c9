/*
 * Holds the full-screen and status-bar-hidden choices as static flags shared by every helper
 * instance, and turns them into window flags on the helper's activity. Callers set one or both
 * flags through the synchronized static setters and then call applyWindowFlags, which hands the
 * change to the UI thread. The task reads the flags when it runs, so a setter called before it
 * runs also takes effect. getDarkModeStatus maps the activity's night-mode bits to DARK, LIGHT or
 * UNDEFINED.
 */
package com.solvador.command.layout;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.WindowManager;

/**
 * The Class WindowStyleHelper.
 */
public final class WindowStyleHelper
{
    /**
     * Static, so a value set through the class is read by every helper's applyWindowFlags,
     * whichever instance calls it.
     */
    private static boolean fullScreen = false;
    private static boolean statusBarHidden = false;
    /* The SDK Activity. */
    Activity activity = null;

    /**
     * Instantiates a new window style helper.
     *
     * @param activity
     *            the activity
     */
    public WindowStyleHelper( final Activity activity )
    {
        this.activity = activity;
    }

    /**
     * Sets the full screen.
     *
     * @param isFullScreen
     *            the full mode
     */
    public static synchronized void setFullScreen( boolean isFullScreen )
    {
        fullScreen = isFullScreen;
    }
    
    /**
     * Sets the status bar
     *
     * @param isStatusBarHidden
     *            the status bar
     */
    public static synchronized void setStatusBarHidden( boolean isStatusBarHidden )
    {
        statusBarHidden = isStatusBarHidden;
    }

    /**
     * Retrieve dark mode's current status
     *
     * @return String
     *         LIGHT/DARK/UNDEFINED
     */
    public final String getDarkModeStatus( ) {
        // Same mapping that BMXPLayout performs inline: the night bits of uiMode are masked out,
        // and any value not listed stays UNDEFINED.
        int currentNightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        String modeName = "UNDEFINED";

        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                modeName = "DARK";
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                modeName = "LIGHT";
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                modeName = "UNDEFINED";
                break;
        }

        return modeName;
    }

    /** Apply the window flags for the full screen and status bar settings. */
    public final void applyWindowFlags()
    {
        // With no activity nothing is scheduled, and the stored flags wait for the next call.
        if ( activity != null )
        {
            // Window flags are changed from the UI thread. runOnUiThread runs the task at once
            // when already on that thread and posts it otherwise.
            activity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    // statusBarHidden only matters while fullScreen is true. With fullScreen
                    // false, the same flags are set the same way whatever statusBarHidden holds.
                    if ( fullScreen )
                    {
                        if ( statusBarHidden )
                        {
                            // Both on: FLAG_FULLSCREEN hides the status bar and
                            // FLAG_LAYOUT_NO_LIMITS lets content extend past the screen edges.
                            // FLAG_FORCE_NOT_FULLSCREEN is cleared so it cannot override the
                            // hiding.
                            activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
                            activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );
                            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
                        }
                        else
                        {
                            // Full screen with the status bar shown: the layout spans the whole
                            // screen, while FLAG_FORCE_NOT_FULLSCREEN keeps the bar visible and
                            // FLAG_FULLSCREEN is removed.
                            activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );
                            activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );
                            activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
                            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
                        }
                    }
                    else
                    {
                        // Leaving full screen forces the status bar back and removes both the
                        // hiding flag and the no-limits layout.
                        activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
                        activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
                        activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );
                    }
                }
            } );
        }
    }
}
