/*
 * Handles web view events for the hybrid activity. onWebViewCreate initialises the delegator once
 * per engine. The page start and finish hooks reset bounds, remove the splash image at the point
 * that splashEndpoint selects, restart cookie sync, run dynamic scripts and route geolocation to
 * Cordova. The error hook shows the configured error page or steps back in history. onPageLink
 * hands apk, sms, tel, geo and mailto links to other apps and maps inner: links to local pages.
 */
package com.solvador.command.plugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellevel.mxp.module.comm.engine.operation.AppIntentLauncher;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpAppViewDelegator;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.webview.MXPWebViewPlugin;
import com.solvador.report.MXPReportHandler;

public final class MainWebViewPlugin extends MXPWebViewPlugin {

	private String tag = "MXPMainWebViewPlugin";

	@Override
	public final boolean onWebViewCreate(MXPBaseActivity activity, WebView[] engines, WebViewClient[] engineWebViewClients, WebChromeClient[] engineWebChromeClients) {
		
		MxpAppViewDelegator delegator = (MxpAppViewDelegator) activity.getMxpBaseDelegator();
		
		// Each engine is made the current app view before delegator.init runs, so init works on
		// each engine in turn.
		for (int i = 0; i < engines.length; i++) {
			activity.setCurrentAppView((MXPWebView) engines[i]);
			delegator.init();
		}
		return true;
	}

	@Override
	public final boolean onPageLoadingStart(MXPBaseActivity activity, WebView webview, String url, Bitmap favicon) {

		LogUtil.log(tag, "Engine : onPageStarted [ url = " + url + " ]");

		if (activity.getAppView() != null) {
			// Bounds are reset only for the activity's own app view, matched by view id. Loads in
			// other web views leave them alone.
			if (activity.getAppView().getId() == webview.getId()) {
				activity.getMxpBaseDelegator().setBounds(false);
			}
		}
		
		// With splashEndpoint "start", the splash is removed as loading begins; any other value
		// removes it in onPageLoadingFinish instead.
		if ("start".equals(MxpBaseProperties.splashEndpoint)) {
			MxpAppViewDelegator parentView = (MxpAppViewDelegator) activity.getMxpBaseDelegator();
			if (parentView != null) {
				parentView.removeSplashImage();
			}
		}
		return true;
	}

	@Override
	public final boolean onPageLoadingFinish(MXPBaseActivity activity, WebView webview, String url) {
		
		MxpAppViewDelegator delegator = (MxpAppViewDelegator) activity.getMxpBaseDelegator();
		LogUtil.log(tag, "Engine : onPageFinished [ url = " + url + " ]");
		
		// about:blank loads skip log setup and pending-intent delivery, but still restart cookie
		// sync and run the dynamic script.
		if (!url.equals("about:blank")) {
			LogUtil.setLogProperties(webview);
			AppIntentLauncher.handlePendingIntent(activity,  webview); 
		}
		MxpAppViewDelegator.startCookieSync();
		delegator.executeDynamicJavaScript();

		if (!"start".equals(MxpBaseProperties.splashEndpoint)) {
			delegator.removeSplashImage();
		}
		// After every finished load, including about:blank, this replaces navigator.geolocation's
		// getCurrentPosition, watchPosition and clearWatch with the Cordova geolocation plugin's
		// versions.
		webview.loadUrl("javascript:var cordova_geo = cordova.require('cordova/plugin/geolocation');navigator.geolocation.getCurrentPosition = cordova_geo.getCurrentPosition;navigator.geolocation.watchPosition = cordova_geo.watchPosition;navigator.geolocation.clearWatch = cordova_geo.clearWatch;");
		return true;
	}

	@Override
	public final boolean onPageLoadingError(MXPBaseActivity activity, WebView webview, int errorCode, String description, String failingUrl) {

		MxpAppViewDelegator delegator = (MxpAppViewDelegator) activity.getMxpBaseDelegator();
		LogUtil.log(tag, "onReceivedError: Error code=" + errorCode + " Description=" + description + " URL=" + failingUrl);

		// If we failed to load the page, then show the error message to the user.
		webview.stopLoading();
		webview.clearView();

		LogUtil.log(tag, "onReceivedError: Error code=" + errorCode + " Description=" + description + " URL=" + failingUrl);
		MXPBaseActivity mxpActivity = delegator.getMxpActivity();
		// errorPage is overwritten with the result of checkPageExist before it is tested, so the
		// branch below depends on that result.
		MxpBaseProperties.setErrorPage(mxpActivity.getMxpBaseDelegator().checkPageExist(MxpBaseProperties.errorPage));
		if ("".equals(MxpBaseProperties.errorPage)) {
			// Before Android O, an inline page that calls history.back() on load replaces the
			// failed page, using failingUrl as both base and history URL. On O and later, the web
			// view is left as it is and only the activity is notified.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				String errorText = "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {history.back();} </script></head><body onload='javascript:loadFinish();'></body></html>";
				webview.loadDataWithBaseURL(failingUrl, errorText, "text/html", "utf-8", failingUrl);
			}
			mxpActivity.onReceivedError(errorCode, description, failingUrl);
		} else {
			// When an error page is configured, older versions load a stub that redirects with
			// location.replace. O and later load the page URL directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				String errorText = "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {location.replace('" + MxpBaseProperties.errorPage + "')} </script></head><body onload='javascript:loadFinish();'></body></html>";
				webview.loadDataWithBaseURL(failingUrl, errorText, "text/html", "utf-8", failingUrl);
			} else {
				webview.loadUrl(MxpBaseProperties.errorPage);
			}
		}
		return true;
	}
	
    @Override
    public final boolean onPageLink(MXPBaseActivity activity, WebView webview, String url)
    {
        // Local apk files are opened with an ACTION_VIEW intent whose type comes from
        // FileUtils.getMimeType.
        if(url.startsWith("file://") && url.endsWith(".apk")) {
			LogUtil.log(tag,  "Detected Android Package Binary : " + url);
        	try {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url),  FileUtils.getMimeType(url));

				activity.startActivity(intent);
        	} catch (android.content.ActivityNotFoundException e) {
        		MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag, "Error loading url " + url);
				LogUtil.log(tag, e);
        	}
        	// Every matched scheme returns false, even when no activity can handle its intent;
        	// only unmatched URLs return true.
        	return false;
		} else if (url.startsWith("inner:")) {
            // The six-character prefix "inner:" is stripped, so "inner:main.html" passes
            // "main.html" to changePagePath, and the result loads in the activity.
            activity.loadUrl(MxpBaseProperties.changePagePath(url.substring(6)));
            return false;
        } else if (url.startsWith("sms:")) {
            try {
                // ACTION_SENDTO with the sms: URI as data opens a messaging app addressed from
                // that URI.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

                activity.startActivity(sendIntent);
            } catch (android.content.ActivityNotFoundException e) {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag,  "Error sending email " + url);
				LogUtil.log(tag, e);
            }
            return false;
        }

        else if(url.startsWith("tel:")) {
            try {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));

				activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag, e);
            }
            return false;
        }

        else if(url.startsWith("geo:")) {
            try {
                // geo: links use ACTION_VIEW with the URI as data, which leaves the choice of app
                // to the system.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));

				activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag, e);
            }
            return false;
        }
        else if (url.startsWith("mailto:")) {
            try {
                // mailto: links are handled the same way as geo:, through ACTION_VIEW with the URI
                // as data.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));

				activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag, e);
            }
            return false;
        }
        return true;
    }
}
