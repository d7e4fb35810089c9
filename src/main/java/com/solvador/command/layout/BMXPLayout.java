/*
 * Exposes window-style and night-mode queries to the web layer as a Cordova plugin. initialize
 * casts the Cordova activity to MxpActivity and builds one WindowStyleHelper around it. execute
 * sends the setFullScreen and setStatusBarHidden actions through the helper's static setters and
 * then calls applyWindowFlags, so each call re-applies both stored flags together, not only the
 * one just changed. getDarkModeStatus reads the helper's activity configuration and answers DARK,
 * LIGHT or UNDEFINED. A JSONException from reading the arguments is reported, logged and returned
 * to the caller as an error message.
 */
package com.solvador.command.layout;

import android.app.Activity;
import android.content.res.Configuration;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Class BMXPLayout.
 */
public class BMXPLayout extends CordovaPlugin {
    
    /* Window Style Helper Variable */
    private WindowStyleHelper     windowHelper    = null;
    
    /* Activity Variable */
    private MxpActivity      mxpActivity        = null;    
    
    /* Activity Variable */
    private Activity          activity;    
    
    private String            lastAction;
    
    /* Callback Context Instance */
    private CallbackContext callbackContext;

    /**
     * The cast throws ClassCastException unless the hosting activity is an MxpActivity. The helper
     * is created only while windowHelper is null, so a repeated initialize on the same instance
     * keeps the helper bound to the first activity.
     */
    @Override
    public void initialize( CordovaInterface cordova, CordovaWebView webView )
    {
        mxpActivity = (MxpActivity) cordova.getActivity();
        if ( windowHelper == null )
        {
            windowHelper = new WindowStyleHelper( mxpActivity );
        }
        super.initialize( cordova, webView );
    }
    
    @Override
    public boolean execute( String action, JSONArray data, CallbackContext callbackContext )
    {
        LogUtil.log( "BMXPLayout", "execute call, action : " + action + ", data : " + data.toString() );
        // Kept in a field so the private helpers below can answer the same call; each execute
        // overwrites it.
        this.callbackContext = callbackContext;
        try 
        {
            if ( action.equals( "setFullScreen" ) )
            {
                // data.getBoolean(0) throws JSONException when the array is empty or its first
                // entry is neither a boolean nor the text true or false. Control then goes to the
                // catch below before any flag changes.
                WindowStyleHelper.setFullScreen( data.getBoolean( 0 ) );
                // The flag is stored before applying so applyWindowFlags sees both current values.
                // For example, setFullScreen(true) with the status bar still shown gives the
                // window the full-screen layout flags but keeps FLAG_FORCE_NOT_FULLSCREEN.
                windowHelper.applyWindowFlags();
                callbackContext.success();
            }
            else if ( action.equals( "setStatusBarHidden" ) )
            {
                WindowStyleHelper.setStatusBarHidden( data.getBoolean( 0 ) );
                windowHelper.applyWindowFlags();
                callbackContext.success();
            }
            else if ( action.equals( "getDarkModeStatus" ) )
            {
                // Only the night bits of uiMode are kept. A uiMode of 0x21 (normal type plus night
                // yes) masked with 0x30 gives 0x20, which is UI_MODE_NIGHT_YES and yields DARK.
                int currentNightMode = windowHelper.activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                // Any masked value the switch does not list leaves this default in place.
                String modeName = "UNDEFINED";

                switch (currentNightMode) 
                {
                    case Configuration.UI_MODE_NIGHT_YES:
                        modeName = "DARK";
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        modeName = "LIGHT";
                        break;
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                        modeName = "UNDEFINED";
                        break;
                }
                callbackContext.success( modeName );
            }
        }
        catch ( JSONException jsonException ) 
        {
            // The reply carries only the exception message as text, not a JSON object.
            MXPReportHandler.getInstance().reportException( jsonException );
            LogUtil.log( "BMXPLayout", jsonException );
            callbackContext.error( jsonException.getMessage() );
            return true;
        }
        return false;
    }

    /* Set Full Screen Status */
    private boolean setFullScreen( boolean status )
    {
        WindowStyleHelper.setFullScreen( status );
        windowHelper.applyWindowFlags();
        callbackContext.success();
        return true;
    }

    /* Set Status Bar Hidden Status */
    private boolean setStatusBarHidden( boolean status )
    {
        WindowStyleHelper.setStatusBarHidden( status );
        windowHelper.applyWindowFlags();
        callbackContext.success();
        return true;
    }

    /* Report the current night mode as LIGHT, DARK or UNDEFINED */
    private void reportDarkModeStatus()
    {
        int currentNightMode = windowHelper.activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        String modeName = "UNDEFINED";

        switch (currentNightMode) 
        {
            case Configuration.UI_MODE_NIGHT_YES:
                modeName = "DARK";
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                modeName = "LIGHT";
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                modeName = "UNDEFINED";
                break;
        }
        callbackContext.success( modeName );
    }
}
