package com.solvador.command.multiwebview;

import com.solvador.command.MXPWebView;
import com.solvador.command.file.DirectoryManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The web views of the screen in their order (the first is at the bottom), each with its options,
 * found by unique id or by view.
 */
public final class MMultiWebviewManager {
	private static final MMultiWebviewManager instance = new MMultiWebviewManager();

	private final ArrayList<DirectoryManager> entries = new ArrayList<DirectoryManager>();

	public enum EventKey {
		type, from, to, data
	}

	public enum EventType {
		recvData
	}

	private MMultiWebviewManager() {
	}

	public static MMultiWebviewManager getInstance() {
		return instance;
	}

	/** Makes the screen's own web view the bottom entry. */
	public synchronized void register(DirectoryManager entry) {
		entries.remove(get(entry.getMultiWebViewHost().getUniqueId()));
		entries.add(0, entry);
	}

	public synchronized void add(DirectoryManager entry) {
		entries.add(entry);
	}

	public synchronized void add(int index, DirectoryManager entry) {
		entries.add(index, entry);
	}

	public synchronized void remove(DirectoryManager entry) {
		entries.remove(entry);
	}

	public synchronized void clear() {
		entries.clear();
	}

	public synchronized DirectoryManager get(String id) {
		for (DirectoryManager entry : entries) {
			if (entry.getMultiWebViewHost().getUniqueId().equals(id)) {
				return entry;
			}
		}
		return null;
	}

	public boolean contains(String id) {
		return get(id) != null;
	}

	public boolean hasWebview(String id) {
		return contains(id);
	}

	/** The entry of a view, or null. */
	public synchronized DirectoryManager findByView(MXPWebView view) {
		for (DirectoryManager entry : entries) {
			if (entry.getWebView() == view) {
				return entry;
			}
		}
		return null;
	}

	public DirectoryManager getByView(MXPWebView view) {
		return findByView(view);
	}

	public synchronized Collection<MXPWebView> getAllWebviews() {
		ArrayList<MXPWebView> views = new ArrayList<MXPWebView>();
		for (DirectoryManager entry : entries) {
			views.add(entry.getWebView());
		}
		return views;
	}

	public synchronized ArrayList<String> getIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (DirectoryManager entry : entries) {
			ids.add(entry.getMultiWebViewHost().getUniqueId());
		}
		return ids;
	}

	public ArrayList<String> getWebviewList() {
		return getIds();
	}

	/** Hands the event to the page of a web view as a "multiwebview" message event. */
	public void sendEvent(EventType type, MXPWebView target, JSONObject json) {
		target.evaluateJavascript("Mxp.fireMessageEvent('multiwebview', " + json + ", false);");
	}
}
