/*
 * Declares the application and activity events that the handler's first plugin list receives, one
 * method each; every method reports whether the event should go on. MXPAppContextPlugin pairs this
 * interface with the base class's defaults, which return true.
 */
package com.solvador.nativeapi.app;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;

/**
 * Native plugin hooks of the application and its activities. Returning false stops the handler
 * from handing the event to the plugins after this one.
 */
public interface MXPAppContextPluginIF {
    boolean onApplicationCreate(Application application);

    boolean onMemoryLow(Application application);

    boolean onConfigurationChange(Application application, Configuration newConfig);

    boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState);

    boolean onAppIntent(MXPBaseActivity activity, Intent intent);

    boolean onAppOrientationChange(MXPBaseActivity activity, Configuration newConfig);

    boolean onAppDestroy(MXPBaseActivity activity);

    boolean onAppForeground(MXPBaseActivity activity);

    boolean onAppBackground(MXPBaseActivity activity);

    /**
     * requestCode and resultCode reach every plugin in the list unchanged, so each plugin can pick
     * out its own request.
     */
    boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent intent);
}
