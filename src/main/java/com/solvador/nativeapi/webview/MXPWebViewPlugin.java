package com.solvador.nativeapi.webview;

import com.solvador.nativeapi.MXPNativePlugin;

/**
 * Base of a native plugin that follows the web views and their pages.
 */
public abstract class MXPWebViewPlugin extends MXPNativePlugin implements MXPWebViewPluginIF {
}
