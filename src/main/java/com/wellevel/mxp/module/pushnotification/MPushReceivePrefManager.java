/*
 * Stores strings in the private shared-preferences file "pushReceiveddata", with one instance
 * shared across the process through getInstance. Each read goes straight to the preferences. Set,
 * remove and clear commit synchronously and report the commit's result.
 */
package com.wellevel.mxp.module.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvador.util.PrefManager;

import java.util.Map;

public class MPushReceivePrefManager{

    private static MPushReceivePrefManager _instance;
    public final String PREF_FILE = "pushReceiveddata";
    Context context;

	public MPushReceivePrefManager(Context context){
		this.context = context.getApplicationContext();
	}
	
	public static MPushReceivePrefManager getInstance(Context context){
		// Shares the PrefManager.class lock with MPushFeedbackPrefManager. The first caller's
		// context decides the instance, and only its application context is kept, so no activity
		// is held.
		synchronized (PrefManager.class){
			if (_instance == null){
				_instance = new MPushReceivePrefManager(context.getApplicationContext());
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
	    // An unknown key yields null rather than an empty string.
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
