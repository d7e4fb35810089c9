/*
 * Keeps string key-value pairs in the private shared-preferences file "pushdata", with one
 * process-wide instance handed out by getInstance. Each read or write fetches the preferences
 * again from the application context. Set, remove and clear commit synchronously and return
 * whether the commit succeeded.
 */
package com.wellevel.mxp.module.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvador.util.PrefManager;

import java.util.Map;

public class MPushFeedbackPrefManager{
    
    private static MPushFeedbackPrefManager _instance;
    public final String PREF_FILE = "pushdata";
    Context context;
	
	public MPushFeedbackPrefManager(Context context){
		this.context = context.getApplicationContext();
	}
	
	public static MPushFeedbackPrefManager getInstance(Context context){
		// Locks on PrefManager.class, the same lock MPushReceivePrefManager uses, so concurrent
		// first calls still build one instance. Later calls ignore their context argument.
		synchronized (PrefManager.class){
			if (_instance == null){
				_instance = new MPushFeedbackPrefManager(context.getApplicationContext());
			}
			return _instance;
		}
	}
	
	private SharedPreferences.Editor getEditor(){
	    return getPreferences(Context.MODE_PRIVATE).edit();
	}
    
	private SharedPreferences getPreferences(int mode){
	    return context.getSharedPreferences(PREF_FILE, mode);
	}
	
	public String getAttribute(String key){
	    // A key that was never stored yields null.
	    return getPreferences(Context.MODE_PRIVATE).getString(key, null);
	}
	
	public Map<String, ?> getAll(){
		return getPreferences(Context.MODE_PRIVATE).getAll();
	}

	public int getAttributeCount(){
		return getPreferences(Context.MODE_PRIVATE).getAll().size();
	}

	public boolean setAttribute(String key, String value){
		SharedPreferences.Editor editor = getEditor();
		editor.putString(key, value);
		return editor.commit();
	}
	
	public boolean removeAttribute(String key){
		SharedPreferences.Editor editor = getEditor();
		editor.remove(key);
		return editor.commit();
	}

	public boolean clearAll(){
		SharedPreferences.Editor editor = getEditor();
		editor.clear();
		return editor.commit();
	}
}
