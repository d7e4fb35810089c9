/*
 * Opens, shows, hides and closes extra Cordova webviews inside the activity's root layout, and
 * routes JSON messages between them. Each webview is registered in the MMultiWebviewManager
 * singleton as a DirectoryManager entry, looked up by unique id or by view, which holds the
 * webview, a snapshot drawable of the root layout (its icon) and the caller's CallbackContext.
 * Every transition follows one pattern: build a slide animation, configure an
 * MMultiWebviewControler with an AnimationType and the views involved, then either attach it as
 * the animation listener or call its matching finish method at once when no animation is produced.
 * A root layout snapshot is painted as the root background or as an overlay frame, so the previous
 * screen stays visible behind the moving view. The open, close, show, hide, send and broadcast
 * entry points post their work to the UI thread; the do* variants run on the calling thread.
 */
package com.solvador.command.multiwebview;

import android.graphics.drawable.Drawable;
import android.os.Build.VERSION;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout.LayoutParams;

import com.wellevel.mxp.module.comm.engine.util.AnimationHelper;
import com.solvador.MXPApplication;
import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPSystemChromeClient;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.file.DirectoryManager;
import com.solvador.command.multiwebview.MMultiWebviewControler.AnimationType;
import com.solvador.command.multiwebview.MMultiWebviewManager.EventKey;
import com.solvador.command.multiwebview.MMultiWebviewManager.EventType;
import com.solvador.command.multiwebview.model.WebviewOptions;
import com.solvador.command.plugin.JsPlugin;
import com.solvador.command.plugin.MainWebViewPlugin;
import com.solvador.log.LogUtil;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no webview state of its own besides the activity; all bookkeeping lives in
 * MMultiWebviewManager, so several controllers on the same activity share one registry.
 */
public class MultiWebviewController {

	/**
	 * Package-visible, and every instance method reads it: the root layout, app view and view-id
	 * lookups all go through this activity.
	 */
	MXPBaseActivity activity = null;
	private String pendingId;
	
	public MultiWebviewController(MXPBaseActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * A registered unique id is reused and brought forward instead of being created again, so a
	 * repeat open with the same id never adds a second view; hidden creation takes no callback
	 * context and runs no animation.
	 */
	public final void openWebview(final WebviewOptions options, final CallbackContext callbackContext) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (MMultiWebviewManager.getInstance().contains(options.getUniqueId())) {
					showExistingWebview(options, callbackContext);
				} else {
					if (options.isHide()) {
						createHiddenWebview(options);
					} else {
						createWebview(options, callbackContext);
					}
				}
			}
		});
	}

	/**
	 * Same steps as doCloseWebview, but posted to the UI thread; an unknown id does nothing.
	 */
	public final void closeWebview(final String webviewId, final String transitionDirection, final int transitionDuration) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (MMultiWebviewManager.getInstance().contains(webviewId)) {
					MXPWebView webview = MMultiWebviewManager.getInstance().get(webviewId).getWebView();
					// The last argument is true here and in hide, false in open and show; a null
					// result means no animation, and the close then completes synchronously.
					Animation ani = AnimationHelper.createSlideAnimation(activity, transitionDirection, transitionDuration, true);
					DirectoryManager dm = MMultiWebviewManager.getInstance().getByView(webview);
					MXPWebView var = dm.getWebView();
					
					// The handler first targets the closing webview itself; for the app view it is
					// later pointed at the overlay frame instead.
					final MMultiWebviewControler handler = new MMultiWebviewControler(activity);
					handler.setAnimationType(AnimationType.close);
					handler.setView(webview);
					handler.setWebviewId(webviewId);
					
					// With no animation there is nothing to wait for, so finishClose runs straight
					// away, with the webview set only when the app view is closing.
					if (ani == null) {
						if (isAppView(webview))
							handler.setWebview(var);
						handler.finishClose();
						return;
					}
					
					if (isAppView(webview)) {
						handler.setWebview(var);

						// The snapshot is taken before the webview leaves the root layout, so it
						// still shows the screen as the user sees it.
						Drawable rootLayoutBm = AnimationHelper.captureRootLayout(activity);

						activity.getRootLayout().removeView(webview);
						activity.getRootLayout().invalidate();

						dm.setIcon(rootLayoutBm);

						// The overlay frame carries the snapshot as its background and is what
						// actually slides, since the real webview has already been detached.
						final FrameLayout frameview = new FrameLayout(activity);
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						// Offsetting by the scroll position keeps the overlay over the visible
						// area: if var is scrolled down 1200 px, the frame starts 1200 px into its
						// content, exactly where the viewport is.
						frameview.setTranslationY(var.getScrollY());
						frameview.setLayoutParams(lp);
						if (VERSION.SDK_INT>=16) {
							frameview.setBackground(rootLayoutBm);
						} else {
							frameview.setBackgroundDrawable(rootLayoutBm);
						}
						// Index 0 makes the frame the first child of var.
						var.addView(frameview, 0);

						handler.setView(frameview);
						
						ani.setAnimationListener(handler);
						
						// Returning true for ACTION_MOVE consumes drags so var does not scroll
						// under the overlay during the transition; other actions return false and
						// pass through.
						var.setOnTouchListener(new View.OnTouchListener() {
						    private MultiWebviewController controller = MultiWebviewController.this;
							
							public boolean onTouch(View view, MotionEvent event) {
								// 인터셉트
					 			if (event.getAction() == MotionEvent.ACTION_MOVE) {
					 				 // 무시
					 				 return true;
								 }
								 
					 			return false;
							}
						});

						// The animation starts 50 ms later on var's message queue, after the frame
						// has been added to var.
						var.postDelayed(new Runnable() {
								public void run() {
									frameview.startAnimation(ani);
								}
							}, 50);					
						
					} else {
						// Closing a webview that is not the app view skips every visual step and
						// goes directly to finishClose.
						handler.finishClose();
					}
				}
			}
		});
	}
	
	/**
	 * Thin UI-thread wrapper; all logic is in doShowWebview.
	 */
	public final void showWebview(final String webviewId, final String transitionDirection, final int transitionDuration) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				doShowWebview(webviewId, transitionDirection, transitionDuration);
			}
		});
	}
	
	/**
	 * Thin UI-thread wrapper; all logic is in doHideWebview.
	 */
	public final void hideWebview(final String webviewId, final String transitionDirection, final int transitionDuration) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				doHideWebview(webviewId, transitionDirection, transitionDuration);
			}
		});
	}
	
	private void createWebview(final WebviewOptions options, final CallbackContext callbackContext) {
		// makeWebView, createViews and the optional init must run in this order before the view
		// and engine are read from cwv.
		final CordovaWebView cwv = activity.makeWebView();
		activity.createViews(cwv);
		if (!cwv.isInitialized()) {
			activity.cordovaWebviewInit(cwv);
		}
		
		JsPlugin jsPlugin = new JsPlugin();
		jsPlugin.setContext(activity);
		
		MainWebViewPlugin wvPlugin = new MainWebViewPlugin();
		wvPlugin.setContext(activity);
		
		MXPApplication.getNativePluginHandler(activity).addJsPlugin(jsPlugin);
		MXPApplication.getNativePluginHandler(activity).addWebviewPlugin(wvPlugin);

		// The view and clients travel as single-element arrays; everything after onWebViewCreate
		// reads index 0, so whatever sits there after that call is what gets registered, loaded
		// and cast below.
		WebView[] webview = new WebView[1];
		webview[0] = (MXPWebView)cwv.getView();
		WebViewClient[] client = new WebViewClient[1];
		client[0] = new MultiWebViewClient((MXPSystemWebViewEngine)cwv.getEngine());
		WebChromeClient[] chromeClient = new WebChromeClient[1];
		chromeClient[0] = new MXPSystemChromeClient((MXPSystemWebViewEngine)cwv.getEngine());

		// set layout and id
		webview[0].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A fresh id matters because isAppView and isRootTopView compare webviews by id, not by
		// reference.
		webview[0].setId((generateViewId()));
		
		// set client
		webview[0].setWebViewClient(client[0]);
		webview[0].setWebChromeClient(chromeClient[0]);
		
		MXPApplication.getNativePluginHandler(activity).onWebViewCreate(activity, webview, client, chromeClient);
		
		// Registration must happen before getByView on the next lines, otherwise the lookup could
		// not find this webview.
		final DirectoryManager dm = new DirectoryManager(options, (MXPWebView)webview[0]);
		dm.setCallbackContext(callbackContext);
		MMultiWebviewManager.getInstance().add(dm);
		
		DirectoryManager appdm = MMultiWebviewManager.getInstance().getByView((MXPWebView)webview[0]);
		
		// Captured before the new view is added, so the icon shows the screen that was showing
		// before this open.
		Drawable drawable = AnimationHelper.captureRootLayout(activity);
		appdm.setIcon(drawable);
		
		// The requested URL is rewritten through changePagePath before loading; loading starts
		// before the view is attached or animated.
		String url = MxpBaseProperties.changePagePath(options.getStrUrl());
		
		((MultiWebViewClient)client[0]).setAllowLoad(true);
		((MXPWebView)webview[0]).loadUrl(url);

		// Setting the root background to the snapshot keeps the old screen behind the new webview
		// while it slides in.
		setRootBackground(appdm.getIcon());
		
		// Added as child 0, which is the slot isRootTopView checks in doShowWebview.
		activity.getRootLayout().addView(webview[0],0);
		
		Animation ani = AnimationHelper.createSlideAnimation(activity, options.getTransitionDirection(), options.getTransitionDuration(), false);
		final MMultiWebviewControler handler = new MMultiWebviewControler(activity);
		handler.setAnimationType(AnimationType.createWebview);
		// For createWebview the handler is given activity.getAppView(), not the new webview held
		// in webview[0].
		handler.setWebview(activity.getAppView());
		
		// No animation: finishCreate completes the open synchronously and no listener is attached.
		if (ani == null) {
			handler.finishCreate();
			return;
		}
		
		ani.setAnimationListener(handler);
		webview[0].startAnimation(ani);		
	}	
	
	/**
	 * Builds a webview the same way as createWebview but never shows it: no snapshot, no
	 * animation, no callback context.
	 */
	private void createHiddenWebview(WebviewOptions options) {
		final CordovaWebView cwv = activity.makeWebView();
		// The app view is read before createViews and put back afterwards with setCurrentAppView,
		// so the current app view after this call is the one from before it.
		MXPWebView view = activity.getAppView();
		activity.createViews(cwv);
		if (!cwv.isInitialized()) {
			activity.cordovaWebviewInit(cwv);
		}
		
		JsPlugin jsPlugin = new JsPlugin();
		jsPlugin.setContext(activity);
		
		MainWebViewPlugin wvPlugin = new MainWebViewPlugin();
		wvPlugin.setContext(activity);
		
		MXPApplication.getNativePluginHandler(activity).addJsPlugin(jsPlugin);
		MXPApplication.getNativePluginHandler(activity).addWebviewPlugin(wvPlugin);

		final WebView[] webview = new WebView[1];
		webview[0] = (MXPWebView)cwv.getView();
		WebViewClient[] client = new WebViewClient[1];
		client[0] = new MultiWebViewClient((MXPSystemWebViewEngine)cwv.getEngine());
		WebChromeClient[] chromeClient = new WebChromeClient[1];
		chromeClient[0] = new MXPSystemChromeClient((MXPSystemWebViewEngine)cwv.getEngine());

		// set layout and id
		webview[0].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Uses the same free-id search as createWebview so id comparisons stay unambiguous.
		webview[0].setId((generateViewId()));
		
		// set client
		webview[0].setWebViewClient(client[0]);
		webview[0].setWebChromeClient(chromeClient[0]);
		
		// invisible
		webview[0].setVisibility(View.GONE);
		
		// The plugin handler sees the hidden webview exactly as it sees a visible one, including
		// the GONE visibility already set.
		MXPApplication.getNativePluginHandler(activity).onWebViewCreate(activity, webview, client, chromeClient);
		
		activity.setCurrentAppView(view);
		
		final DirectoryManager dm = new DirectoryManager(options, (MXPWebView)webview[0]);
		// Inserted at index 0 of the manager, whereas createWebview appends with add(dm).
		MMultiWebviewManager.getInstance().add(0, dm);
		
		String url = MxpBaseProperties.changePagePath(options.getStrUrl());

		((MultiWebViewClient)client[0]).setAllowLoad(true);
		((MXPWebView)webview[0]).loadUrl(url);
		
		// Appended at the end of the root layout rather than at index 0, and it stays GONE until a
		// later show or open.
		activity.getRootLayout().addView(webview[0]);
	}

	/**
	 * Applies per-request extras when an already registered webview is opened again; a null
	 * options object does nothing.
	 */
	private static void applyRequestOptions(WebviewOptions options, MXPWebView view) {
		if (options != null) {
			// 캐시 삭제 & 리프레쉬
			if (options.isClearCache()) view.clearCache(false);
			if (options.isClearSessionCache()) view.clearCache(true);
			if (options.isRefresh()) {
				String url = options.getStrUrl();
				// An empty URL skips the reload entirely; otherwise the path is rewritten, loaded,
				// and the client is then marked to allow loading.
				if (!"".equals(url)) {
					url = MxpBaseProperties.changePagePath(url);
					view.loadUrl(url);
					if (view.getMultiWebViewClient() != null) {
						view.getMultiWebViewClient().setAllowLoad(true);
					}
				}
			}
			
			// customData 전송
			if (options.getCustomData().length() > 0 && view != null) {
				// Custom data is sent only when the webview is registered and its entry has a
				// multi-webview host; otherwise it is dropped without notice.
				DirectoryManager dm = MMultiWebviewManager.getInstance().findByView(view);
				if (dm != null && dm.getMultiWebViewHost() != null) {
					MMultiWebviewManager.getInstance().sendEvent(EventType.customData, view, options.getCustomData());
				}
			}
		}
	}

	/**
	 * Re-shows a webview that is already registered: stores the new callback, snapshots the
	 * screen, moves the view to child 0 of the root layout, applies request options and slides it
	 * in.
	 */
	private void showExistingWebview(WebviewOptions options, CallbackContext callbackContext) {
		DirectoryManager dm = MMultiWebviewManager.getInstance().get(options.getUniqueId());
		dm.setCallbackContext(callbackContext);
		MXPWebView webview = dm.getWebView();
		// In debuggable builds with a client manager, the debug touch listener is attached to the
		// reopened webview.
		if (R2DeviceEngineStatus.isDebuggable && R2DeviceEngineStatus.getR2ClientManager() != null) {
			R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(webview);
		}
		
		DirectoryManager appdm = MMultiWebviewManager.getInstance().getByView(webview);
		appdm.setIcon(AnimationHelper.captureRootLayout(activity));
		webview.setVisibility(View.VISIBLE);
		
		Animation ani = AnimationHelper.createSlideAnimation(activity, options.getTransitionDirection(), options.getTransitionDuration(), false);
		
		// move the existing webview to the front of the root layout
		((ViewGroup) webview.getParent()).removeView(webview);
		// The view is detached first because a view that still has a parent cannot be added to
		// another layout.
		webview.requestFocusFromTouch();
		activity.getRootLayout().addView(webview, 0);
		
		MMultiWebviewControler handler = new MMultiWebviewControler(activity);
		handler.setWebview(webview);
		handler.setAnimationType(AnimationType.openWebview);
		handler.setWebviewId(options.getUniqueId());
		
		// Options are applied before the animation check, so cache clearing, reload and custom
		// data happen whether or not a transition runs.
		applyRequestOptions(options, webview);
		
		if (ani == null) {
			handler.finishOpen();
			return;
		}
		
		// Only the animated path paints the snapshot as root background; the instant path leaves
		// the background as it was.
		setRootBackground(appdm.getIcon());
		ani.setAnimationListener(handler);
		webview.startAnimation(ani);
	}
	
	/**
	 * For the app view with an animation, the root layout is snapshotted, the webview is removed,
	 * and the snapshot slides away on an overlay frame inside var; any other registered webview
	 * finishes closing at once.
	 */
	public final void doCloseWebview(final String webviewId, final String transitionDirection, final int transitionDuration) {
        if (MMultiWebviewManager.getInstance().contains(webviewId)) {
            MXPWebView webview = MMultiWebviewManager.getInstance().get(webviewId).getWebView();
            Animation ani = AnimationHelper.createSlideAnimation(activity, transitionDirection, transitionDuration, true);
            DirectoryManager dm = MMultiWebviewManager.getInstance().getByView(webview);
            MXPWebView var = dm.getWebView();
            
            final MMultiWebviewControler handler = new MMultiWebviewControler(activity);
            handler.setAnimationType(AnimationType.close);
            handler.setView(webview);
            handler.setWebviewId(webviewId);
            
            if (ani == null) {
                if (isAppView(webview))
                    handler.setWebview(var);
                handler.finishClose();
                return;
            }
            
            if (isAppView(webview)) {
                handler.setWebview(var);

                Drawable rootLayoutBm = AnimationHelper.captureRootLayout(activity);

                activity.getRootLayout().removeView(webview);
                activity.getRootLayout().invalidate();

                dm.setIcon(rootLayoutBm);

                final FrameLayout frameview = new FrameLayout(activity);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // Same scroll offset as in closeWebview, so the overlay lines up with var's
                // visible area.
                frameview.setTranslationY(var.getScrollY());
                frameview.setLayoutParams(lp);
                if (VERSION.SDK_INT>=16) {
                    frameview.setBackground(rootLayoutBm);
                } else {
                    frameview.setBackgroundDrawable(rootLayoutBm);
                }
                var.addView(frameview, 0);

                handler.setView(frameview);
                
                ani.setAnimationListener(handler);
                
                // Swallows ACTION_MOVE on var while the overlay animates, as in closeWebview.
                var.setOnTouchListener(new View.OnTouchListener() {
                    private MultiWebviewController controller = MultiWebviewController.this;
                    
                    public boolean onTouch(View view, MotionEvent event) {
                        // 인터셉트
                         if (event.getAction() == MotionEvent.ACTION_MOVE) {
                             // 무시
                             return true;
                         }
                         
                         return false;
                    }
                });

                // Delayed by 50 ms like closeWebview, with the frame already attached to var.
                var.postDelayed(new Runnable() {
                        public void run() {
                            frameview.startAnimation(ani);
                        }
                    }, 50);                    
                
            } else {
                handler.finishClose();
            }
        }
	}
	
	/**
	 * Slides a registered webview in only when it is the first child of the root layout; otherwise
	 * it just becomes visible and the show finishes with no webview on the handler.
	 */
	public final void doShowWebview(final String webviewId, final String transitionDirection, final int transitionDuration) {
        if (MMultiWebviewManager.getInstance().contains(webviewId)) {
            DirectoryManager dm = MMultiWebviewManager.getInstance().get(webviewId);

            // The current app view's entry gets a fresh snapshot, which becomes the root
            // background behind the incoming webview.
            DirectoryManager appdm = MMultiWebviewManager.getInstance().findByView(activity.getAppView());
            appdm.setIcon(AnimationHelper.captureRootLayout(activity));
            
            MXPWebView var = dm.getWebView();
            Animation ani = AnimationHelper.createSlideAnimation(activity, transitionDirection, transitionDuration, false);
            MMultiWebviewControler handler = new MMultiWebviewControler(activity);
            handler.setAnimationType(AnimationType.show);
            handler.setWebview(var);
            handler.setWebviewId(webviewId);
            // Visibility is set before any branch, so the webview becomes visible even when no
            // animation runs.
            var.setVisibility(View.VISIBLE);
            
            if (ani == null) {
                if (isRootTopView(var)) {
                    setRootBackground(appdm.getIcon());
                } else {
                    // Clearing the handler's webview is how a non-first child is reported to
                    // finishShow.
                    handler.setWebview((MXPWebView)null);
                }
                handler.finishShow();
                return;
            }
            
            // Example: if the root layout's child 0 has id 601 and var has id 601, var is animated
            // over the snapshot; if var is 602, finishShow runs at once.
            if (isRootTopView(var)) {
                setRootBackground(appdm.getIcon());

                if (var != null) {
                    ani.setAnimationListener(handler);
                    var.startAnimation(ani);
                }
                
            } else {
                handler.setWebview((MXPWebView)null);
                handler.finishShow();
            }
        }
	}
	
	/**
	 * Compares view ids, so it relies on the ids from generateViewId being distinct among the
	 * activity's views.
	 */
	public final boolean isAppView(MXPWebView webview) {
		return activity.getAppView().getId() == webview.getId();
	}
	
	/**
	 * Looks only at the first child of the root layout, the slot that createWebview and
	 * showExistingWebview insert into.
	 */
	private boolean isRootTopView(MXPWebView webview) {
		return activity.getRootLayout().getChildAt(0).getId() == webview.getId();
	}
	
	/**
	 * Hides a registered webview; for the app view with an animation, the screen is snapshotted,
	 * the webview goes GONE and an overlay frame carrying the snapshot slides out inside var.
	 */
	public final void doHideWebview(final String webviewId, final String transitionDirection, final int transitionDuration) {
        if (MMultiWebviewManager.getInstance().contains(webviewId)) {
            MXPWebView webview = MMultiWebviewManager.getInstance().get(webviewId).getWebView();
            Animation ani = AnimationHelper.createSlideAnimation(activity, transitionDirection, transitionDuration, true);
            DirectoryManager dm = MMultiWebviewManager.getInstance().getByView(webview);
            MXPWebView var = dm.getWebView();
            
            final MMultiWebviewControler handler = new MMultiWebviewControler(activity);
            handler.setAnimationType(AnimationType.hide);
            handler.setView(webview);
            handler.setWebviewId(webviewId);
            
            // Without animation, the app view still gets a fresh snapshot and the root background
            // set before finishHide; other webviews go straight to finishHide.
            if (ani == null) {
                if (isAppView(webview)) {
                    DirectoryManager appdm = MMultiWebviewManager.getInstance().findByView(webview);
                    if (appdm != null) {
                        appdm.setIcon(AnimationHelper.captureRootLayout(activity));
                        handler.setWebview(var);
                        setRootBackground(dm.getIcon());
                    }
                }
                handler.finishHide();
                return;
            }
            
            if (isAppView(webview)) {
                DirectoryManager appdm = MMultiWebviewManager.getInstance().findByView(webview);
                Drawable rootLayoutBm = AnimationHelper.captureRootLayout(activity);
                appdm.setIcon(rootLayoutBm);

                FrameLayout frameview = new FrameLayout(activity);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                frameview.setTranslationY(var.getScrollY());
                frameview.setLayoutParams(lp);
                if (VERSION.SDK_INT>=16) {
                    frameview.setBackground(rootLayoutBm);
                } else {
                    frameview.setBackgroundDrawable(rootLayoutBm);
                }
                
                // The real webview is hidden before the overlay is added, so only the snapshot is
                // seen moving.
                webview.setVisibility(View.GONE);
                var.addView(frameview,0);
                
                var.setOnTouchListener(new View.OnTouchListener() {
                    private MultiWebviewController controller = MultiWebviewController.this;
                    
                    public boolean onTouch(View view, MotionEvent event) {
                        // 인터셉트
                         if (event.getAction() == MotionEvent.ACTION_MOVE) {
                             // 무시
                             return true;
                         }
                         
                         return false;
                    }
                });
                
                handler.setView(frameview);
                handler.setWebview(var);
                ani.setAnimationListener(handler);
                // Unlike close, the hide animation starts immediately instead of after a 50 ms
                // post.
                frameview.startAnimation(ani);
            } else {
                handler.finishHide();
            }
        }
	}
	
	/**
	 * Wraps data in an envelope with type recvData, from, to and data, then delivers it only to
	 * the webview registered under the id in to.
	 */
	public final void sendDataToWebview(final String from, final String to, final JSONObject data) {
		final String fromId = from;
		activity.runOnUiThread(new Runnable() {
			private MultiWebviewController controller = MultiWebviewController.this;
			
			public void run() {
				JSONObject json;
				try {
					json = new JSONObject();
					json.put(EventKey.type.name(), EventType.recvData.name());
					json.put(EventKey.from.name(), fromId);
					json.put(EventKey.to.name(), to);
					json.put(EventKey.data.name(), data);
					// The target is resolved when the posted task runs, not when this method is
					// called, so it is the registration at that moment that counts.
					MXPWebView webview = MMultiWebviewManager.getInstance().get(to).getWebView();
					MMultiWebviewManager.getInstance().sendEvent(EventType.recvData, webview, json);
				} catch (JSONException ex) {
					MXPReportHandler.getInstance().reportException(ex);
					LogUtil.log("MMultiWebview", ex);
				}				
			}			
		});
	}
	
	/**
	 * Same envelope as sendDataToWebview but without a to key, sent to every webview the manager
	 * returns.
	 */
	public final void broadcastData(final String from, final JSONObject data) {
		final String fromId = from;
		activity.runOnUiThread(new Runnable() {
			private MultiWebviewController controller = MultiWebviewController.this;
			
			public void run() {
				// send to all
				JSONObject json;
				try {
					json = new JSONObject();
					json.put(EventKey.type.name(), EventType.recvData.name());
					json.put(EventKey.from.name(), fromId);
					json.put(EventKey.data.name(), data);
					
					Collection<MXPWebView> webviews =  MMultiWebviewManager.getInstance().getAllWebviews();
					
					// The one JSON object is passed to each sendEvent call; the sender is not
					// excluded here.
					for (MXPWebView webview : webviews) {
						MMultiWebviewManager.getInstance().sendEvent(EventType.recvData, webview, json);
					}
				} catch (JSONException ex) {
					MXPReportHandler.getInstance().reportException(ex);
					LogUtil.log("MMultiWebview", ex);
				}	
			}
		});
	}

	/**
	 * Static, reads only the shared registry, and returns its ids in the order getIds gives them.
	 */
	public static JSONArray getWebviewIds() {
		ArrayList<String> ids = MMultiWebviewManager.getInstance().getIds();
		return new JSONArray(ids);
	}

	// first free view id above 600
	private int generateViewId() {
		// Starts at 600 but increments before the first lookup, so 600 itself is never returned;
		// if 601 and 602 are taken and 603 is free, the loop returns 603.
		int id = 600;
		View v = null;

		do {
			id++;
			v = activity.findViewById(id);
		} while (v != null);

		return id;
	}
	
	/**
	 * A null drawable leaves the current root background untouched; the API level check picks
	 * setBackground from level 16 and setBackgroundDrawable below it.
	 */
	private void setRootBackground(Drawable bm) {
		if (bm == null) return;
		
		// set background
		if (VERSION.SDK_INT>=16) {				
			activity.getRootLayout().setBackground(bm);
		} else {
			activity.getRootLayout().setBackgroundDrawable(bm);
		}
	}

	/**
	 * Leaves activity null, and every instance method dereferences it.
	 */
	public MultiWebviewController() {
	}
}
