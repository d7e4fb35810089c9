/*
 * Runs the hybrid activity through its lifecycle via the app-context plugin hooks. onAppCreate
 * sets capture policy, the view delegator, the root layout and the first page, and falls back to
 * the activity's own root when the hybrid layout cannot be used. The destroy, background,
 * foreground and intent hooks forward to the same MxpAppViewDelegator and start or stop its static
 * cookie sync. onActivityResult stores results for request code 88990011 as the activity's intent.
 */
package com.solvador.command.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.wellevel.mxp.module.comm.engine.operation.AppIntentLauncher;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpAppViewDelegator;
import com.solvador.layout.exception.MXPHybridLayoutException;
import com.solvador.layout.manager.HybridLayoutManager;
import com.solvador.log.LogUtil;
import com.solvador.log.MxpLogger;
import com.solvador.nativeapi.app.MXPAppContextPlugin;
import com.solvador.util.ScreenCaptureUtil;

/**
 * Application Lifecycle Handler
 */
public final class MainAppPlugin extends MXPAppContextPlugin {

	private String tag = "MXPMainAppPlugin";

	@Override
	public final boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState) {
	
		ScreenCaptureUtil.setScreenCapturable(activity);
		activity.prepareR2();

		MxpAppViewDelegator delegator = (MxpAppViewDelegator) activity.getMxpBaseDelegator();
		delegator.onCreate(savedInstanceState);
		
		if (activity.isUseUIConfiguration()) {
			try {
				// The layout is cast to LinearLayout. Another root type throws ClassCastException,
				// which the Throwable catch sends down the unknown-error log path.
				LinearLayout configLayout = (LinearLayout) HybridLayoutManager.getInstance().getLayout(activity);
				if (configLayout != null) {
					delegator.setRoot(configLayout);
				} else {
					// A null layout becomes error code 3, so it takes the invalid-layout branch
					// below.
					throw new MXPHybridLayoutException(new Exception(), 3);
				}
			} catch (Throwable ex) {
				if (ex instanceof MXPHybridLayoutException) {
					MXPHybridLayoutException exception = (MXPHybridLayoutException) ex;
					if (exception.getErrorCode() == 1) {
						LogUtil.log(tag, "This app don't use MXP Hybrid Layout [" + exception.getMessage() + "]");
					} else {
						LogUtil.log(tag, "Invalid hybridlayout.xml. check hybridlayout.xml");
					}
				} else {
					LogUtil.log(tag, "Unkown Error Occured. check hybridlayout.xml");
				}
				// Any failure turns off UI configuration and uses the activity's root layout
				// instead, so creation carries on.
				activity.setUseUIConfiguration(false);
				delegator.setRoot(activity.getRootLayout());
			}
		} else {
			delegator.setRoot(activity.getRootLayout());
		}

		// These four steps run in this order, and only after the delegator has received its root.
		activity.init();
		activity.loadSplashImage();
		activity.initUpdatePatch();
		activity.loadMXPPage();
		
		// The logger is set up only for the main activity, using the plugin's context, and
		// onAppDestroy tears it down under the same check.
		if (delegator.isMainActivty()) {
			MxpLogger.getInstance().init(context);
		}

		// Activities started with the webDialogCall extra return false; all others return true.
		// onAppDestroy follows the same rule.
		if (activity.getIntent() != null && activity.getIntent().hasExtra("webDialogCall")) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean onAppDestroy(MXPBaseActivity activity) {
		
		MxpAppViewDelegator delegator = (MxpAppViewDelegator) activity.getMxpBaseDelegator();
		if (delegator.isMainActivty()) {
			MxpLogger.getInstance().onDestroy();
		}
		delegator.onAppDestroy();

		if (activity.getIntent() != null && activity.getIntent().hasExtra("webDialogCall")) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean onAppBackground(MXPBaseActivity activity) {

		activity.getMxpBaseDelegator();
		// Cookie sync is stopped here and started again in onAppForeground and after each finished
		// page load.
		MxpAppViewDelegator.stopCookieSync();
		return true;
	}

	@Override
	public final boolean onAppForeground(MXPBaseActivity activity) {
		MxpAppViewDelegator delegator = (MxpAppViewDelegator) activity.getMxpBaseDelegator();
		delegator.onAppForeground();
		MxpAppViewDelegator.startCookieSync();
		
		// Pending intents are delivered only when a web view exists and the root layout is
		// visible.
		if (activity != null && activity.getAppView() != null && activity.getRootLayout() != null && activity.getRootLayout().getVisibility() == View.VISIBLE) {
			AppIntentLauncher.handlePendingIntent(activity, activity.getAppView());
		}
		return true;
	}

	@Override
	public final boolean onAppIntent(MXPBaseActivity activity, Intent intent) {

		MxpAppViewDelegator delegator = (MxpAppViewDelegator) activity.getMxpBaseDelegator();
		delegator.onNewIntent(intent);
		return true;
	}

	@Override
	public final boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent intent) {

		if (resultCode == Activity.RESULT_OK) {
			// For request 88990011, a successful result becomes the activity's intent as it is,
			// even if it is null.
			if (requestCode == 88990011) {
				activity.setIntent(intent);	
			}
		} else if (requestCode == 88990011) {
			Intent resultIntent = intent;
			if (resultIntent == null) {
				resultIntent = new Intent();
				resultIntent.setData(Uri.parse("mxp_intent_onactivityresult://"));
			}
			activity.setIntent(resultIntent);	
		}
		return super.onActivityResult(activity, requestCode, resultCode, intent);
	}
}
