/*
 * Cordova host activity that adds a vertical root layout, a JavaScript dispatch helper, and typed
 * pass-throughs that let PluginIF objects start activities for a result. It also queues
 * permission-request callbacks. Each registration appends a plugin, an action and args to parallel
 * lists, plus either a callback id for Plugin subclasses or a CallbackContext for other plugins.
 * onRequestPermissionsResult replays every queued entry with the result, clears the queue, and
 * then calls the superclass.
 */
package com.solvador.api;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.solvador.command.MXPWebView;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONArray;

public class MxpActivity extends CordovaActivity {
	LinearLayout root;

	/**
	 * Entry i of permissionResultCallbacks, actions and args describe one request; callbackIds and
	 * callbackContexts are shorter, holding one entry per registration of each overload, consumed
	 * in order.
	 */
	protected ArrayList<CordovaPlugin> permissionResultCallbacks = new ArrayList<CordovaPlugin>();
	protected ArrayList<String> actions = new ArrayList<String>();
	protected ArrayList<JSONArray> args = new ArrayList<JSONArray>();
	protected ArrayList<String> callbackIds = new ArrayList<String>();
	protected ArrayList<CallbackContext> callbackContexts = new ArrayList<CallbackContext>();


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Built before super.onCreate so getRootLayout returns it during and after the superclass
		// setup; it is not attached to any view here.
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		root.setLayoutParams(rootParams);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * keepRunning을 설정한 뒤 plugin용 startActivityForResult를 호출한다.
	 */
	public void startActivityForResultKeepRunning(PluginIF command, Intent intent, int requestCode) {
		// keepRunning is the CordovaActivity field; it is set before launching, whereas the plain
		// startActivityForResult below leaves it unchanged.
		keepRunning = true;
		this.cordovaInterface.startActivityForResult((CordovaPlugin) command, intent, requestCode);
	}
	
	public LinearLayout getRootLayout()
	{
		return root;
	}
	
	public void sendJavascript(String statement) {
		// The prefix is added only when missing, so "foo()" and "javascript:foo()" both become
		// "javascript:foo()"; the call is posted because the web view must be used on the UI
		// thread.
		if(!statement.startsWith("javascript:"))
			statement = "javascript:"+statement;
		
		final String fStatement = statement;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appView.sendJavascript(fStatement);
			}
		});		
	}
	
	public MXPWebView getAppView()
	{
		// Returns null before the Cordova web view exists; the cast assumes the engine's view is
		// an MXPWebView.
		return this.appView == null ? null : (MXPWebView)this.appView.getView();
	}
	
	/**
	 * getAppView의 이전 이름.
	 */
	public MXPWebView getXWalkView()
	{
		return getAppView();
	}
	
	/**
	 * hybrid layout 사용 여부를 설정한다. 화면 구성을 가진 하위 클래스가 재정의한다.
	 */
	public void setUseUIConfiguration(boolean useUIConfiguration)
	{
	}
	
	public CordovaWebViewEngine getEngine()
	{
		// No null check here, unlike getAppView.
		return this.appView.getEngine();
	}
	
	/**
	 * plugin용 startActivityForResult
	 */
	public void startActivityForResult(PluginIF command, Intent intent, int requestCode) {
		this.cordovaInterface.startActivityForResult((CordovaPlugin)command, intent, requestCode);
	}
	
	/**
	 * plugin용 setActivityResultCallback
	 */
	public void setActivityResultCallback(PluginIF plugin) {
		this.cordovaInterface.setActivityResultCallback((CordovaPlugin)plugin);
	}
	
	/**
	 * mxp Plugin용 - setRequestPermissionsResult
	 * callbackId로 권한 요청 결과 콜백을 등록한다.
	 */
	public synchronized void setRequestPermissionsResult(CordovaPlugin plugin, String action, JSONArray args, String callbackId){
		
		// Synchronized with the other queue methods so the parallel lists grow together.
		permissionResultCallbacks.add(plugin);
		this.actions.add(action);
		this.args.add(args);
		this.callbackIds.add(callbackId);
		
	}
	
	
	/**
	 * Cordova Plugin용 - setRequestPermissionsResult
	 * CallbackContext로 권한 요청 결과 콜백을 등록한다.
	 */
	public synchronized void setRequestPermissionsResult(CordovaPlugin plugin, String action, JSONArray args, CallbackContext callbackContext){
		permissionResultCallbacks.add(plugin);
		this.actions.add(action);
		this.args.add(args);
		this.callbackContexts.add(callbackContext);
		
	}
	
	public synchronized void clearRequestPermissionsResult(){
		permissionResultCallbacks.clear();
		actions.clear();
		args.clear();
		callbackIds.clear();
		callbackContexts.clear();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		
		// Two cursors walk the shorter lists. For a queue of [Plugin A, Cordova plugin B, Plugin
		// C], A and C read callbackIds[0] and [1] while B reads callbackContexts[0]. The pairing
		// holds only if each Plugin subclass registered through the callbackId overload and every
		// other plugin through the CallbackContext overload.
		int idIndex = 0, contextIndex = 0;
		for (int i = 0; i < permissionResultCallbacks.size(); i++) {
			CordovaPlugin plugin = permissionResultCallbacks.get(i);
			String action = actions.get(i);
			JSONArray args = this.args.get(i);
			
			if(plugin instanceof com.solvador.api.Plugin){
				String callbackId = callbackIds.get(idIndex++);
				if(plugin != null){
					((Plugin)plugin).onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackId);
				}
			} else {
				CallbackContext callbackContext = callbackContexts.get(contextIndex++);
				// An entry with a null CallbackContext is skipped but still uses up its slot.
				if(callbackContext != null){
					plugin.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
				}
			}
			
		}
		
		// Every queued callback gets this one result whatever the requestCode, then the queue is
		// emptied so nothing is delivered twice.
		clearRequestPermissionsResult();
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}
	
}
