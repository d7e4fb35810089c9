package com.solvador.nativeapi.app;

import com.solvador.nativeapi.MXPNativePlugin;

/**
 * Base of a native plugin that follows the application and its activities.
 */
public abstract class MXPAppContextPlugin extends MXPNativePlugin implements MXPAppContextPluginIF {
}
