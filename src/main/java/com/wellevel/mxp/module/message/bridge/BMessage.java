/*
 * Serves message lookups to the Cordova web layer. execute matches the action name, reads its
 * arguments from the JSON array, and forwards them to the MessageLoader that initialize creates.
 * Setter actions answer success with an empty string. Lookups answer with the text found, or with
 * an error when the loader returns null. getAllMessage answers with a JSON object instead.
 */
package com.wellevel.mxp.module.message.bridge;

import com.wellevel.mxp.module.message.MessageLoader;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BMessage extends CordovaPlugin {
    private final static String TAG = "BMessage";

    /**
     * Built in initialize, and every action goes through it, so initialize must run before
     * execute.
     */
    private MessageLoader messageManager;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The null check keeps an existing loader if initialize is called again on the same
		// instance.
		if (messageManager == null) {
			messageManager = new MessageLoader(cordova.getActivity());
		}
		super.initialize(cordova, webView);
	}

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        LogUtil.log(TAG, "execute call, action : " + action + ", data : " + args.toString());

        try {
            // actions without a value of their own answer with an empty string
            String result = "";
            if (action.equals("setResourceType")) {
                int mode = args.getInt(0);
                setResourceType( mode );
            } else if (action.equals("setResourceName")) {
                String id = args.getString(0);
                setResourceName( id );
            } else if (action.equals("setDirectory")) {
                String dir = args.getString(0);
                boolean isExternal = args.getBoolean(1);
                // The web side may send the text "null" or an empty string to mean no directory.
                // Both become a real null before setSource.
                if (dir.equals("null") || dir.equals("")) {
                    dir = null;
                }
                messageManager.setSource( dir, isExternal );
            } else if (action.equals("setUserLocale")) {
                String locale = args.getString(0);
                setUserLocale( locale );
            } else if (action.equals("getCurrentLocale")) {
                result = getCurrentLocale();
            } else if (action.equals("getMessage")) {
                String res = args.getString(0);
                result = getMessage( res );
                // A missing message is answered as an error, and the early return keeps the shared
                // success call below from answering a second time.
                if (result == null) {
                    callbackContext.error();
                    return true;
                }
            } else if (action.equals("getAllMessage")) {
                Map<String, String> map = getAllMessages();
                JSONObject jsonObj = new JSONObject();

                // A null or empty map is an error. Otherwise each value's toString goes under its
                // key, so a map of hello to Hi reaches the caller as {"hello":"Hi"}.
                if (map == null || map.size() == 0) {
                    callbackContext.error();
                } else {
                    Set<?> set = map.keySet();
                    Iterator<?> it = set.iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        jsonObj.put(key, map.get(key).toString());
                    }
                    LogUtil.log(TAG, jsonObj);
                    callbackContext.success(jsonObj);
                }
                // The callback has already been answered here with an object or an error, so the
                // shared success call must be skipped.
                return true;
            } else if (action.equals("getMessageWithParams")) {
                // get params
                JSONArray jsonArray = args.getJSONArray(1);
                // Argument 1 holds the parameter strings and argument 0 the message key, so
                // ["greet", ["a","b"]] yields key greet and params of length 2.
                String[] params = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    params[i] = jsonArray.getString(i);
                }

                String res = args.getString(0);
                result = getMessageWithParams(res, params);

                if (result == null) {
                    callbackContext.error();
                    return true;
                }
            }
            LogUtil.log(TAG, result);
            callbackContext.success(result);
        } catch (JSONException e) {
        	MXPReportHandler.getInstance().report(e);
            LogUtil.log(TAG, e);
            callbackContext.error();
        }

        return true;
    }

    private String getMessageWithParams(String res, String[] params) {
        return messageManager.getMessageWithParams(res, params);
    }

    private Map<String, String> getAllMessages() {
        return messageManager.getAllMessages();
    }

    private String getMessage(String res) {
        return messageManager.getMessage( res );
    }

    private String getCurrentLocale() {
        return messageManager.getLocale();
    }

    private void setUserLocale(String locale) {
        messageManager.setLocale( locale );
    }

    /**
     * Applies the same mapping of "null" and empty text to null as the setDirectory branch of
     * execute.
     */
    private void setDirectory(String dir, boolean isExternal) {
        if (dir.equals("null") || dir.equals("") ) {
            dir = null;
        }
        messageManager.setSource( dir, isExternal );
    }

    private void setResourceName(String id) {
        messageManager.setBaseName( id );
    }

    private void setResourceType(int mode) {
        messageManager.setResourceType( mode );
    }

}
