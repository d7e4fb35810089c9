package com.solvador.command.plugin;

import com.solvador.nativeapi.webview.MXPWebViewPlugin;

/**
 * The native plugin that follows the page of a web view opened by the multi-webview plugin. It
 * lets every page event go on to the plugins after it.
 */
public final class JsPlugin extends MXPWebViewPlugin {
}
