/*
 * Singleton timer that sets LockSettings.locked after a delay read from the default shared
 * preferences. startTimer posts the lock task on the main thread's handler and stopTimer removes
 * it, so callers restart the countdown by stopping and then starting.
 */
package com.solvador.command.lock;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * The inactivity timer of the app lock: when no touch comes for "mxp_lock_timeout" seconds, the
 * app is locked.
 */
public final class LockManager {
    private static LockManager instance;

    private final Context context;
    /**
     * Main-looper handler, so the lock task runs on the UI thread whichever thread starts the
     * timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable lock = new Runnable() {
        @Override
        public void run() {
            LockSettings.locked = true;
        }
    };

    private LockManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LockManager getInstance(Context context) {
        if (instance == null) {
            instance = new LockManager(context);
        }
        return instance;
    }

    public void startTimer() {
        // An absent preference reads 0, which posts the task with no delay; a value of 30 waits
        // 30000 ms.
        int timeout = PreferenceManager.getDefaultSharedPreferences(context).getInt("mxp_lock_timeout", 0);
        // The 1000L makes the product a long, so a large timeout doesn't overflow int; each call
        // posts another copy, and stopTimer removes every pending one.
        handler.postDelayed(lock, timeout * 1000L);
    }

    public void stopTimer() {
        handler.removeCallbacks(lock);
    }
}
