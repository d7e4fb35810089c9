/*
 * Animation listener that finishes a multi-webview transition. Callers set the animation type, the
 * moving view, the target web view and its id before the animation ends, and onAnimationEnd
 * dispatches on the type. Every finish step removes the snapshot frame, clears the root background
 * and makes the target current. Close also removes its entry from MMultiWebviewManager and
 * detaches and destroys that view; create and open answer the pending callback with the unique id.
 */
package com.solvador.command.multiwebview;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.file.DirectoryManager;

/**
 * Ends a multi-webview transition when its animation ends, or at once when there is none: the
 * snapshot frame goes, the web view that is shown becomes the current one, and the page that
 * opened a web view gets its answer.
 */
public class MMultiWebviewControler implements Animation.AnimationListener {

	public enum AnimationType {
		close, createWebview, openWebview, show, hide
	}

	private final MXPBaseActivity activity;
	/**
	 * Must be set before the animation ends; a null type makes the switch throw
	 * NullPointerException.
	 */
	private AnimationType animationType;
	/** The view that moves: a web view, or the snapshot frame standing in for one. */
	private View view;
	/** The web view that is current when the transition ends. */
	private MXPWebView webview;
	/**
	 * Unique id of the entry that close, open and hide look up in MMultiWebviewManager.
	 */
	private String webviewId;

	public MMultiWebviewControler(MXPBaseActivity activity) {
		this.activity = activity;
	}

	public void setAnimationType(AnimationType animationType) {
		this.animationType = animationType;
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setWebview(MXPWebView webview) {
		this.webview = webview;
	}

	public void setWebviewId(String webviewId) {
		this.webviewId = webviewId;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		switch (animationType) {
			case close:
				finishClose();
				break;
			case createWebview:
				finishCreate();
				break;
			case openWebview:
				finishOpen();
				break;
			case show:
				finishShow();
				break;
			case hide:
				finishHide();
				break;
		}
	}

	/** Takes a snapshot frame off the web view it was put on. */
	private void removeSnapshot() {
		// Only a view that isn't an MXPWebView counts as a snapshot frame; a web view that
		// animated itself stays attached.
		if (view != null && !(view instanceof MXPWebView) && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		if (webview != null) {
			webview.setOnTouchListener(null);
		}
		activity.getRootLayout().setBackground(null);
	}

	private void makeCurrent() {
		if (webview != null) {
			activity.setCurrentAppView(webview);
		}
	}

	public void finishClose() {
		removeSnapshot();
		DirectoryManager entry = MMultiWebviewManager.getInstance().get(webviewId);
		if (entry != null) {
			MXPWebView closed = entry.getWebView();
			// Taken out of the manager before it is detached and destroyed, so lookups by id no
			// longer find it.
			MMultiWebviewManager.getInstance().remove(entry);
			if (closed.getParent() instanceof ViewGroup) {
				((ViewGroup) closed.getParent()).removeView(closed);
			}
			// Destruction runs only when the closed view has a Cordova web view.
			if (closed.getCordovaWebView() != null) {
				closed.getCordovaWebView().handleDestroy();
			}
		}
		// Makes the web view given to setWebview current, the one shown once the closed view is
		// gone.
		makeCurrent();
	}

	/** The new web view is current; its page's opener gets its id. */
	public void finishCreate() {
		removeSnapshot();
		makeCurrent();
		// Found by view rather than by id, through the web view set on this controller.
		DirectoryManager entry = MMultiWebviewManager.getInstance().findByView(webview);
		answer(entry);
	}

	public void finishOpen() {
		removeSnapshot();
		makeCurrent();
		answer(MMultiWebviewManager.getInstance().get(webviewId));
	}

	private static void answer(DirectoryManager entry) {
		if (entry != null && entry.getCallbackContext() != null) {
			entry.getCallbackContext().success(entry.getMultiWebViewHost().getUniqueId());
			// Cleared after one success, so a later open or create can't answer the same callback
			// twice.
			entry.setCallbackContext(null);
		}
	}

	public void finishShow() {
		removeSnapshot();
		makeCurrent();
	}

	public void finishHide() {
		DirectoryManager entry = MMultiWebviewManager.getInstance().get(webviewId);
		if (entry != null) {
			// GONE rather than INVISIBLE, so the hidden view takes no layout space; this happens
			// before the snapshot is removed.
			entry.getWebView().setVisibility(View.GONE);
		}
		removeSnapshot();
		makeCurrent();
	}
}
