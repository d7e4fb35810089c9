/*
 * Prepares process-wide services at startup and forwards application lifecycle events to a native
 * plugin handler. The constructor stores the instance in a static field, so getContext works from
 * anywhere. onCreate builds the file system helper and loads base properties. It then installs an
 * exception reporting handler that wraps the previous default handler, clears expired WebView
 * cookies, and creates the handler. The static accessors find the handler from any Context by way
 * of its application context.
 */
package com.solvador;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.multidex.MultiDexApplication;

import com.solvador.command.MxpBaseProperties;
import com.solvador.command.loading.MXPLoadingPlugins;
import com.solvador.nativeapi.MXPNativePluginHandler;
import com.solvador.report.ExceptionReportingHandler;
import com.solvador.util.MxpFileSystem;

public class MXPApplication extends MultiDexApplication {
	
	/**
	 * Set in the constructor, so it is filled before onCreate runs; getContext returns null only
	 * if no MXPApplication has been constructed.
	 */
	private static MXPApplication instance;
	
	private static synchronized void setInstance(MXPApplication application) {
		instance = application;
	}
	
	public MXPApplication() {
		setInstance(this);
	}
	
	private MXPNativePluginHandler nativeHandler;
	
	
	@Override
	public void onCreate() {
		new MxpFileSystem(this,"file");
		//기본값을 가지고 온다.
		MxpBaseProperties.getInstance(this);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionReportingHandler(Thread.getDefaultUncaughtExceptionHandler(), this));

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.removeExpiredCookie();


		// The handler is created before super.onCreate but is notified only after it; onLowMemory
		// and onConfigurationChanged use it without a null check.
		nativeHandler = new MXPNativePluginHandler(this);
		super.onCreate();
		//네이티브 플러그인 핸들러를 호출한다.
		nativeHandler.onApplicationCreate(this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		nativeHandler.onMemoryLow(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		nativeHandler.onConfigurationChange(this, newConfig);
	}
	
	public static Context getContext() {
		return instance;
	}
	
	/**
	 * Works for an Activity or Service too, since a non-application context is unwrapped through
	 * getApplicationContext; that context must be an MXPApplication or the cast throws
	 * ClassCastException.
	 */
	public static MXPNativePluginHandler getNativePluginHandler(Context ctx) {
		if (ctx instanceof MXPApplication) {
			return ((MXPApplication) ctx).nativeHandler;
		} else {
			return ((MXPApplication) ctx.getApplicationContext()).nativeHandler;
		}
	}
	
	/**
	 * 네이티브 플러그인 핸들러의 loading plugin을 리턴한다.
	 * @return mxp loading plugin
	 */
	public static MXPLoadingPlugins getMXPLoadingPlugin(Context ctx) {
		return getNativePluginHandler(ctx).getLoadingPlugins();
	}
}
