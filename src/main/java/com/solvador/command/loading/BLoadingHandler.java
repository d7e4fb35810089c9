/*
 * Lets the web layer configure and read back the loading screen as a Cordova plugin. setProperties
 * parses the first object of the argument array into the string fields. It then checks each
 * non-empty field in a fixed order (images, interval, text, visible, opacity, key handler) and
 * writes accepted values into the static MxpBaseProperties, where MXPLoadingPlugins reads them
 * when it builds its popup. getProperties returns the current MxpBaseProperties values. Failures
 * answer with a JSON error object whose code is 1 for an unknown action, 2 for an out-of-range
 * opacity and 3 for a missing image resource; a JSONException instead answers with a plain text
 * message.
 */
package com.solvador.command.loading;

import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.webdialog.WebDialogPropertyKeys;
import com.solvador.configuration.ResourceLookup;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLoadingHandler  extends CordovaPlugin 
{
    /**
     * Raw values from earlier parses. parseProperties only overwrites keys that carry a value, so
     * a value from an earlier setProperties call is applied again by a later call that omits it.
     * A value that a call refuses is dropped.
     */
    private String loadingImages     = "";
    private String animationInterval = "";
    private String text              = "";
    private String visible           = "";
    private String opacity           = "";
    private String enableKeyHandler  = "";
    
    /* Activity Variable */
    private MxpActivity         mxpActivity	  = null;
    
    /* Callback Context Instance */
    private CallbackContext     callbackContext;
    
    private String message;
    
    @Override
    public void initialize( CordovaInterface cordova, CordovaWebView webView )
    {
        // The cast requires the hosting activity to be an MxpActivity; that activity is later used
        // to resolve image resource names.
        mxpActivity = (MxpActivity) cordova.getActivity();
        
        // An MXPLoadingPlugins instance is created here; this class keeps no reference to it.
        new MXPLoadingPlugins();
        
        super.initialize( cordova, webView );
    }
    
    @Override
    public boolean execute( String action, JSONArray data, CallbackContext callbackContext )
    {
        LogUtil.log( "BLoadingHandler", "execute call, action : " + action + ", data : " + data.toString() );
        
        try
        {
            if ( action.equals( "setProperties" ) )
            {
                // An empty argument array changes nothing, yet still reaches the success callback
                // below.
                if ( data.length() > 0 )
                {
                    // A first entry that is not a JSON object throws JSONException, and the call
                    // answers with the text error from the catch.
                    JSONObject properties = data.getJSONObject( 0 );
                    parseProperties( properties );
                    
                    // Images are checked all or nothing. If any name resolves to 0 or -1, code 3
                    // is sent, the stored list is cleared, and the method returns before interval,
                    // text, visible, opacity and key handler are applied. For example, with a,b
                    // where b is missing, MxpBaseProperties keeps its previous image list.
                    if ( !loadingImages.isEmpty() )
                    {
                        String[] images = loadingImages.split( "," );

                        for ( String loadingImage : images )
                        {
                            // check if the image resource exists
                            int currentImageId = ResourceLookup.getResourceId( loadingImage.trim(), mxpActivity );

                            // if the image is not available show error message
                            if ( currentImageId == -1 || currentImageId == 0 )
                            {
                                JSONObject error = new JSONObject();
                                error.put( "code", 3 );
                                error.put( "message", "Not Exist Files" );
                                callbackContext.error( error );
                                loadingImages = "";
    
                                return true;
                            }
                        }
                        // set the image ownself value
                        MxpBaseProperties.setLoadingImages( loadingImages );
                    }
                    
                    if ( !animationInterval.isEmpty() )
                    {
                        // The pattern admits only plain digits, so values such as -5 or 1.5 are
                        // skipped without an error and the previous interval stays.
                        Pattern pattern = Pattern.compile( "[0-9]*" );
                        if ( pattern.matcher( animationInterval ).matches() )
                        {
                            MxpBaseProperties.setLoadingAnimationInterval( Integer.parseInt( animationInterval ) );
                        }
                    }
                    
                    if ( !text.isEmpty() )
                    {
                        MxpBaseProperties.setLoadingText( text );

                        // Raises a flag in LoadingState recording that the loading text was just
                        // set.
                        LoadingState.setTextChanged( true );
                    }
                    
                    if ( !visible.isEmpty() )
                    {
                        // The trimmed value is stored back. Any text other than true or false, in
                        // any letter case, is ignored.
                        visible = visible.trim(); // first remove white spaces
                        if ( visible.toUpperCase( Locale.ENGLISH ).equals( "TRUE" ) )
                        {
                            MxpBaseProperties.setLoadingVisible( true );
                        }
                        else if ( visible.toUpperCase( Locale.ENGLISH ).equals( "FALSE" ) )
                        {
                            MxpBaseProperties.setLoadingVisible( false );
                        }
                    }
                    
                    if ( !opacity.isEmpty() )
                    {
                        // Accepts forms such as 1, 0.5 and .5, and skips 1. or -0.5 silently. A
                        // value such as 1.5 matches, fails the range check and answers code 2
                        // after images, interval, text and visible have already been applied; the
                        // key handler is then not applied.
                        Pattern pattern = Pattern.compile( "[0-9]*\\.?[0-9]+" );
                        if ( pattern.matcher( opacity ).matches() )
                        {
                            float newOpacity = Float.parseFloat( opacity );
                            if ( newOpacity < 0 || newOpacity > 1 )
                            {
                                JSONObject error = new JSONObject();
                                error.put( "code", 2 );
                                error.put( "message", "Invalid paramter" );
                                callbackContext.error( error );
                                opacity = "";

                                return true;
                            }
                            MxpBaseProperties.setLoadingOpacity( newOpacity );
                        }
                    }
                    
                    if ( !enableKeyHandler.isEmpty() )
                    {
                        enableKeyHandler = enableKeyHandler.trim();
                        if ( enableKeyHandler.toUpperCase( Locale.ENGLISH ).equals( "TRUE" ) )
                        {
                            MxpBaseProperties.setLoadingEnableKeyHandler( true );
                        }
                        else if ( enableKeyHandler.toUpperCase( Locale.ENGLISH ).equals( "FALSE" ) )
                        {
                            MxpBaseProperties.setLoadingEnableKeyHandler( false );
                        }
                    }
                }
                // Reached even when nothing was changed, so success does not mean any value was
                // accepted.
                callbackContext.success();
                return true;
            }
            else if ( action.equals( "getProperties" ) )
            {
                JSONObject properties = new JSONObject();
    
                properties.put( WebDialogPropertyKeys.LOADING_IMAGES, MxpBaseProperties.loadingImages );
                properties.put( WebDialogPropertyKeys.LOADING_ANIMATION_INTERVAL, MxpBaseProperties.loadingAnimationInterval );
    
                properties.put( WebDialogPropertyKeys.LOADING_TEXT, MxpBaseProperties.loadingText );
                properties.put( WebDialogPropertyKeys.LOADING_VISIBLE, MxpBaseProperties.loadingVisible );
    
                // -1 marks an unset opacity, so the key is left out of the reply. Otherwise it is
                // sent as text with at most one decimal: 1.0 becomes 1 and 0.5 stays 0.5.
                if ( MxpBaseProperties.loadingOpacity != -1 )
                {
                    DecimalFormat decimalFormat = new DecimalFormat( "#.#" );
                    String newOpacity = decimalFormat.format( MxpBaseProperties.loadingOpacity );
                    properties.put( WebDialogPropertyKeys.LOADING_OPACITY, newOpacity );
                }
                properties.put( WebDialogPropertyKeys.LOADING_ENABLE_KEY_HANDLER, MxpBaseProperties.loadingEnableKeyHandler );
                
                callbackContext.success( properties );
                return true;
            }
            
            // Any action other than the two above falls through to code 1.
            JSONObject error = new JSONObject();
            error.put( "code", 1 );
            error.put( "message", "Unknown error" );
            callbackContext.error( error ); 

            return true;
        }
        catch (JSONException jsonException )
        {
            MXPReportHandler.getInstance().reportException( jsonException );
            LogUtil.log( "BLoadingHandler", jsonException );
            // Unlike the other failures, this reply is a plain string, not a JSON object.
            callbackContext.error( "2 : Invalid paramter" );
            return true;
        }
    }
    
    /* Parse the LoadingScreenProperties */
    private void parseProperties( JSONObject properties ) throws JSONException
    {
        // Only keys that hasValue accepts overwrite a field; all other fields keep what earlier
        // calls set. The image array is joined with commas, so [a, b] becomes a,b once the
        // trailing comma is cut. An empty array yields an empty string, which setProperties then
        // skips.
        if ( hasValue( properties, WebDialogPropertyKeys.LOADING_IMAGES ) )
        {
            loadingImages = "";
            JSONArray loadingImage = properties.getJSONArray( WebDialogPropertyKeys.LOADING_IMAGES );
            for( int i = 0; i < loadingImage.length(); i++ )
            {
                loadingImages += loadingImage.getString( i ) + ",";
            }
            
            if ( loadingImages.endsWith( "," ) )
			{
				loadingImages = loadingImages.substring( 0, loadingImages.length() - 1 );
			}
        }
        
        if ( hasValue( properties, WebDialogPropertyKeys.LOADING_ANIMATION_INTERVAL ) )
        {
            // Android's org.json getString coerces non-string values. A number 500 is therefore
            // read as the text 500 and then passes the digit check in execute.
            animationInterval = properties.getString( WebDialogPropertyKeys.LOADING_ANIMATION_INTERVAL );
        }
        
        if ( hasValue( properties, WebDialogPropertyKeys.LOADING_TEXT ) )
        {
            text = properties.getString( WebDialogPropertyKeys.LOADING_TEXT );
        }
        
        if ( hasValue( properties, WebDialogPropertyKeys.LOADING_VISIBLE ) )
        {
            visible = properties.getString( WebDialogPropertyKeys.LOADING_VISIBLE );
        }
        
        if ( hasValue( properties, WebDialogPropertyKeys.LOADING_OPACITY ) )
        {
            opacity = properties.getString( WebDialogPropertyKeys.LOADING_OPACITY );
        }
        
        if ( hasValue( properties, WebDialogPropertyKeys.LOADING_ENABLE_KEY_HANDLER ) )
        {
        	enableKeyHandler = properties.getString( WebDialogPropertyKeys.LOADING_ENABLE_KEY_HANDLER );
        }
    }
    
    /**
     * Checks if a JSONObject has a non-empty value for the specified key.
     *
     * @param obj The JSONObject to check.
     * @param key The key to check in the JSONObject.
     * @return True if the key exists and has a non-empty value, otherwise false.
     * @throws JSONException
     * 
     */
    private static boolean hasValue( JSONObject obj, String key ) throws JSONException
    {
        // has is checked first because getString throws for a missing key. On Android's org.json a
        // JSON null reads back as the text null, so it is treated like the literal string null or
        // an empty string: as no value.
        return obj.has( key ) && !"null".equals( obj.getString( key ) ) && !"".equals( obj.getString( key ) );
    }
}
