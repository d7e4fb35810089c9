/*
 * Adapter that lets plugins written against the legacy callback-id API run inside MxpActivity. It
 * keeps the hosting MxpActivity and an optional layout and passes result reporting to the legacy
 * base class. It sends JavaScript through the activity so it runs on the UI thread.
 */
package com.solvador.api;

import android.webkit.WebView;
import android.widget.LinearLayout;

import com.solvador.log.MxpLogger;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

@Deprecated
public abstract class Plugin extends org.apache.cordova.api.Plugin implements PluginIF{

	public MxpActivity ctx;
	public LinearLayout mxpLinearLayout;
	
	
	public Plugin(){
		
	}
	
	@Override
	public void setContext(CordovaInterface ctx)
	{
		// The Cordova host activity must be an MxpActivity, or the cast throws ClassCastException.
		this.ctx = (MxpActivity)ctx.getActivity();
	}	
	
	@Override
	public void setContext(MxpActivity ctx)
	{
		this.ctx = ctx;
	}
	
	public void setView(WebView view)
	{
		// The argument must actually be a CordovaWebView despite the WebView parameter type.
		super.setView((CordovaWebView) view);
	}
	
	public void setMxpLinearLayout(LinearLayout mxpLinearLayout)
	{
		this.mxpLinearLayout = mxpLinearLayout;
	}

	@Override
	public abstract PluginResult execute(String action, JSONArray args,
			String callbackId);
	
	public void success(PluginResult pluginResult, String callbackId)
	{
		super.success(pluginResult, callbackId);
	}
	
	public void error(PluginResult pluginResult, String callbackId)
	{
		super.error(pluginResult, callbackId);
	}
	
	public void sendPluginResult(PluginResult pluginResult, String callbackId)
	{
		super.sendPluginResult(pluginResult, callbackId);
	}
	
	public void sendPluginResult(PluginResult pluginResult, String callbackId, boolean isError)
	{
		// Records a profiling "Plugin End" marker with the callback id and the JSON result before
		// delivery.
		MxpLogger.profile("4", "Native", "Plugin End", String.valueOf(System.currentTimeMillis()), callbackId, "", "", pluginResult.getJSONString());
		// Unlike the overloads above, this one skips the base class and injects the success or
		// error callback script straight into the web view through loadUrl.
		this.webView.loadUrl("javascript:"+(isError ? pluginResult.toErrorCallbackString(callbackId) : pluginResult.toSuccessCallbackString(callbackId)));
	}
	
	@Override
	public void sendJavascript(String statement) {
		this.ctx.sendJavascript(statement);
	}
	
	@Override
	public Boolean shouldAllowBridgeAccess(String url)
	{
		return super.shouldAllowBridgeAccess(url);
	}

}
