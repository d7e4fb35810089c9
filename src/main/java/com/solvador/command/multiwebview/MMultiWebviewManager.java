/*
 * Process-wide singleton holding the screen's web view entries as an ordered list, with index 0 at
 * the bottom. Lookups scan the list, comparing unique ids with equals and views by identity, and
 * all list access is synchronized on the instance. sendEvent delivers JSON to a target page by
 * evaluating a script that calls Mxp.fireMessageEvent.
 */
package com.solvador.command.multiwebview;

import com.solvador.command.MXPWebView;
import com.solvador.command.file.DirectoryManager;

import com.solvador.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The web views of the screen in their order (the first is at the bottom), each with its options,
 * found by unique id or by view.
 */
public final class MMultiWebviewManager {
	/**
	 * Created eagerly, so getInstance needs no locking.
	 */
	private static final MMultiWebviewManager instance = new MMultiWebviewManager();

	/**
	 * Order matters: getByView treats the previous entry as the one under a view.
	 */
	private final ArrayList<DirectoryManager> entries = new ArrayList<DirectoryManager>();

	public enum EventKey {
		type, from, to, data
	}

	public enum EventType {
		recvData, customData
	}

	private MMultiWebviewManager() {
	}

	public static MMultiWebviewManager getInstance() {
		return instance;
	}

	/** Makes the screen's own web view the bottom entry. */
	public synchronized void register(DirectoryManager entry) {
		// Drops any entry with the same unique id first, so registering twice leaves one copy;
		// when none matches, removing null changes nothing.
		entries.remove(get(entry.getMultiWebViewHost().getUniqueId()));
		// Inserting at 0 shifts every other entry up, so this one becomes the bottom entry.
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

	/**
	 * Linear scan returning the first match; a null id never matches, because equals(null) is
	 * false.
	 */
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

	/** The entry under a view's own (the one shown when it goes), or its own at the bottom. */
	public synchronized DirectoryManager getByView(MXPWebView view) {
		// indexOf gives -1 when the view has no entry, and the fallback below then returns null.
		int index = entries.indexOf(findByView(view));
		// With entries [A, B, C], view C gives B and view A at index 0 gives A itself.
		return index > 0 ? entries.get(index - 1) : findByView(view);
	}

	public synchronized Collection<MXPWebView> getAllWebviews() {
		// Builds a new list, so callers can iterate over or change it without touching the
		// manager's list.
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

	/**
	 * Hands an event to the page of a web view as a "multiwebview" message event: the json as it
	 * is when it names its type, else {type, data: json}.
	 */
	public void sendEvent(EventType type, MXPWebView target, JSONObject json) {
		JSONObject event = json;
		// A json that already has a type key is sent as it is; {"a":1} with recvData becomes
		// {"type":"recvData","data":{"a":1}}.
		if (!json.has(EventKey.type.name())) {
			event = new JSONObject();
			try {
				event.put(EventKey.type.name(), type.name());
				event.put(EventKey.data.name(), json);
			} catch (JSONException e) {
				LogUtil.log("MMultiWebviewManager", e);
			}
		}
		// The JSONObject's string form is a JSON literal, placed directly into the script as the
		// second argument.
		target.evaluateJavascript("Mxp.fireMessageEvent('multiwebview', " + event + ", false);");
	}
}
