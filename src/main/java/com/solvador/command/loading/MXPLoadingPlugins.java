/*
 * Shows a dimmed, touch-blocking loading popup over the web view while a page loads. onPageLink
 * and onPageLoadingStart build the popup the same way, but only when the load is not skipped, no
 * popup is marked showing and MxpBaseProperties.loadingVisible is set. They dim the activity
 * window, build an animation from the comma-separated image names and optional text in
 * MxpBaseProperties, show it centred on the web view, and set LoadingState's showing flag.
 * onPageLoadingFinish reverses this: it restores the window alpha, dismisses the popup, clears the
 * flag and makes the window touchable again. The lifecycle hooks dismiss the popup and reset the
 * loading settings on destroy, and on foreground or background unless LoadingState.keepProperties
 * is set.
 */
package com.solvador.command.loading;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.configuration.ResourceLookup;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.MXPNativePlugin;
import com.solvador.nativeapi.app.MXPAppContextPluginIF;
import com.solvador.nativeapi.webview.MXPWebViewPluginIF;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

public class MXPLoadingPlugins extends MXPNativePlugin implements MXPAppContextPluginIF, MXPWebViewPluginIF
{
    /**
     * The popup currently built or shown, or null. It is set to null before each build and after
     * every dismiss.
     */
    PopupWindow      popupWindow	    = null;
    
    private LinearLayout container;
    private ImageView    imageView;
    private TextView     textView;
    private AnimationDrawable animation;
    /**
     * Milliseconds each image frame is shown. It is only overwritten when the configured interval
     * is not -1, so after a reset it keeps the last configured value rather than returning to 1.
     */
    private int          frameDuration   = 1;
    /**
     * Strength of the dimming: the window alpha becomes 1 minus this value, so the default 0.6
     * leaves the page at alpha 0.4. Like frameDuration, it keeps the last configured value.
     */
    private float        opacity         = 0.6f;
    
    private String       tag;
    private boolean      shown;
    /**
     * The web view the popup is anchored to. onPageLoadingFinish compares against it so that it
     * can still tear down a popup whose web view would otherwise be skipped.
     */
    WebView  webView;
    private boolean      enabled;
    private String       caption;
    private String       message;
    private int          interval;

    /**
     * Checks if the loading screen should be skipped for the given URL and WebView.
     *
     * @param webView The WebView instance
     * @param url The URL to check
     * @return true if loading screen should be skipped
     */
    private static boolean shouldSkipLoading( WebView webView, String url ) 
    {
        // A web view that is not visible never gets a loading screen.
        if ( webView.getVisibility() != View.VISIBLE ) 
        {
            return true;
        }

        // With the splash endpoint set to finish, a load whose URL contains the start page is
        // skipped. For example, a start page of index.html skips a load of app/index.html?x=1.
        if ( "finish".equals( MxpBaseProperties.splashEndpoint ) &&
             url.contains( MxpBaseProperties.startPage ) ) 
        {
            return true;
        }

        return false;
    }

    /**
     * Every path returns true. The steps match onPageLoadingStart, so either event can raise the
     * popup for a load.
     */
    @Override
    public boolean onPageLink( MXPBaseActivity mxpActivity, WebView webView, String url )
    {
        if ( shouldSkipLoading( webView, url ) )
        {
            return true;
        }
        
        // The shared showing flag, not popupWindow, stops a second popup from being built while
        // one is up, including one raised by the other event.
        if ( !LoadingState.isShowing() )
        { // Only Display if loadingVisible property is enabled
            if ( MxpBaseProperties.loadingVisible )
            { 
                // Reset before building so that the field refers only to the popup from this
                // attempt.
                popupWindow      = null;
                this.webView     = webView;
            
                try
                {
                    // Use the configured opacity if it is set
                    if ( MxpBaseProperties.loadingOpacity != -1 )
                    {
                        // Read before dimWindow runs, because dimWindow derives the window alpha
                        // from this field.
                        opacity = (float) MxpBaseProperties.loadingOpacity;
                    }
                    
                    // Dark the Window
                    dimWindow( mxpActivity );
                    
                    // By this point the window is already dimmed and untouchable; if anything
                    // below throws, the catch restores the alpha.
                    imageView = new ImageView( mxpActivity );
                    
                    ArrayList<Drawable> images = new ArrayList<Drawable>();
                    images.clear();
                    
                    if( !MxpBaseProperties.loadingImages.isEmpty() )
                    {
                        // Each name is resolved again here without a check for 0 or -1.
                        // Resources.getDrawable throws NotFoundException for an id that does not
                        // exist, which sends the whole build to the catch.
                        for ( String loadingImage : MxpBaseProperties.loadingImages.split( "," ) )
                        {
                            Drawable webImage;
                            // The theme-aware getDrawable exists from API 21; passing null applies
                            // no theme.
                            if ( Build.VERSION.SDK_INT >= 21 )
                            {
                                webImage = webView.getResources().getDrawable(
                                        ResourceLookup.getResourceId( loadingImage.trim(), mxpActivity ),
                                    null );
                            }
                            else
                            {
                                webImage = webView.getResources().getDrawable(
                                        ResourceLookup.getResourceId( loadingImage.trim(), mxpActivity ) );
                            }
                            if ( webImage != null )
                                images.add( webImage );
                        }
                    }
                    
                    // As with opacity, -1 means not configured, and the previous frame duration
                    // stays.
                    if ( MxpBaseProperties.loadingAnimationInterval != -1 )
                    {
                        frameDuration = MxpBaseProperties.loadingAnimationInterval;
                    }
                    
                    // Construct an AnimationDrawable
                    animation = new AnimationDrawable();
                    // With no image names configured, the animation gets no frames and the image
                    // view has nothing to draw.
                    for ( int i = 0; i < images.size(); i++ )
                    {
                        animation.addFrame( images.get( i ), frameDuration );
                    }
                    
                    // setOneShot(false) makes the frames loop instead of stopping on the last one.
                    animation.setOneShot( false );
                    animation.setVisible( true, true );
                    
                    // setBackground exists only from API 16; older versions use
                    // setBackgroundDrawable.
                    if ( android.os.Build.VERSION.SDK_INT < 16 )
                    {
                        imageView.setBackgroundDrawable( animation );
                    }
                    else
                    {
                        imageView.setBackground( animation );
                    }
                    
                    imageView.setScaleType( ScaleType.CENTER );
                    
                    // The animation is started later from the view's message queue rather than
                    // during construction; below API 16 a fixed 100 ms delay is used.
                    if ( android.os.Build.VERSION.SDK_INT < 16 )
                    {
                        this.imageView.postDelayed( new Runnable()
                        {
                            public void run()
                            {
                                animation.start();
                            }
                        }, 100);
                    }
                    else
                    {
                        this.imageView.post( new Runnable()
                        {
                            public void run()
                            {
                                // The background read back here is the animation set above, so the
                                // cast holds.
                                AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
                                frameAnimation.setOneShot( false );
                                frameAnimation.setVisible(true, true);
                                frameAnimation.start();
                             }
                        });
                    }
                    
                    this.container = new LinearLayout( mxpActivity );
                    // The container fills its parent and centres its children in a vertical
                    // column: the image above, the optional text below.
                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                                                                    LinearLayout.LayoutParams.MATCH_PARENT, 
                                                                    LinearLayout.LayoutParams.MATCH_PARENT );
                    container.setGravity( Gravity.CENTER );
                    container.setOrientation( LinearLayout.VERTICAL );
                    container.setLayoutParams( containerParams );
                    
                    LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                                                                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                                    LinearLayout.LayoutParams.WRAP_CONTENT );
                    // Leaves 10 pixels between the image and the text under it.
                    imageViewParams.bottomMargin = 10;
                    imageView.setLayoutParams( imageViewParams );
                    container.addView( imageView );
                    
                    // The text view is only created when loading text is configured; otherwise
                    // textView keeps whatever an earlier build left in it.
                    if ( !MxpBaseProperties.loadingText.isEmpty() )
                    {
                        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                        LinearLayout.LayoutParams.WRAP_CONTENT );
                        this.textView = new TextView( mxpActivity );
                        this.textView.setText( MxpBaseProperties.loadingText );
                        this.textView.setGravity( Gravity.CENTER );
                        this.textView.setLayoutParams( textViewParams );
                        container.addView( textView );
                    }
                    
                    // The popup wraps its content, so its size comes from the image and text it
                    // holds.
                    popupWindow = new PopupWindow( container, 
                                                   LinearLayout.LayoutParams.WRAP_CONTENT,
                                                   LinearLayout.LayoutParams.WRAP_CONTENT );
                    
                    // runOnUiThread shows the popup at once when already on the UI thread and
                    // posts it from any other thread. The showing flag below may therefore be set
                    // before the popup appears.
                    mxpActivity.runOnUiThread( new Runnable(){
                        @Override
                        public void run()
                        {
                            // Centred on the web view's window with no offset.
                            popupWindow.showAtLocation( webView, Gravity.CENTER, 0, 0 );
                        }
                    } );
                    
                    // Marks the popup as up for both start events and for onPageLoadingFinish,
                    // which decides its teardown on this flag.
                    LoadingState.setShowing( true ); 
                }
                catch ( Exception e )
                {
                    // Any failure while building leaves the state as not showing, so the next
                    // event can try again, and undoes the dimming.
                    MXPReportHandler.getInstance().reportException( e );
                    LogUtil.log( "MXPLoadingPlugins", e );
                    LoadingState.setShowing( false );
                    popupWindow = null;
                    undimWindow( mxpActivity );
                }
            }
        }
        return true;
    }
    
    /**
     * Same steps as onPageLink. When both events fire for one load, only one popup is built,
     * because the first to finish building sets the showing flag that the second checks.
     */
    @Override
    public boolean onPageLoadingStart( MXPBaseActivity mxpActivity, WebView webView, String url, Bitmap favicon )
    {
        if ( shouldSkipLoading( webView, url ) )
        {
            return true;
        }
        
        if ( !LoadingState.isShowing() )
        { // Only Display if loadingVisible property is enabled
            if ( MxpBaseProperties.loadingVisible )
            { 
                popupWindow      = null;
                this.webView     = webView;
                
                try
                {
                    // Use the configured opacity if it is set
                    if ( MxpBaseProperties.loadingOpacity != -1 )
                    {
                        opacity = (float) MxpBaseProperties.loadingOpacity;
                    }
                    
                    // Dark the Window
                    dimWindow( mxpActivity );
                    
                    imageView = new ImageView( mxpActivity );
                    
                    ArrayList<Drawable> images = new ArrayList<Drawable>();
                    
                    if ( !MxpBaseProperties.loadingImages.isEmpty() )
                    {
                        String[] loadingImage = MxpBaseProperties.loadingImages.split( "," );
                        
                        for ( String sImage : loadingImage )
                        {
                            // Names are trimmed so that spaces after commas in the stored list, as
                            // in a, b, do not break the lookup.
                            sImage = sImage.trim();
                            Drawable webImage;
                            if ( Build.VERSION.SDK_INT >= 21 )
                            {
                                webImage = webView.getResources().getDrawable( 
                                        ResourceLookup.getResourceId( sImage, mxpActivity ),
                                    null );
                            }
                            else
                            {
                                webImage = webView.getResources().getDrawable( 
                                        ResourceLookup.getResourceId( sImage, mxpActivity ) );
                            }
                            
                            if ( webImage != null )
                            {
                                images.add( webImage );
                            }
                        }
                    }
                    
                    if ( MxpBaseProperties.loadingAnimationInterval != -1 )
                    {
                        // A configured interval replaces the frame duration; -1 leaves the
                        // previous value.
                        frameDuration = MxpBaseProperties.loadingAnimationInterval;
                    }
                    
                    // Construct an AnimationDrawable
                    animation = new AnimationDrawable();
                    for ( int i = 0; i < images.size(); i++ )
                    {
                        animation.addFrame( images.get( i ), frameDuration );
                    }
                    
                    animation.setOneShot( false );
                    animation.setVisible( true, true );
                    
                    if ( android.os.Build.VERSION.SDK_INT < 16 )
                    {
                        imageView.setBackgroundDrawable( animation );
                    }
                    else
                    {
                        imageView.setBackground( animation );
                    }
                    
                    imageView.setScaleType( ScaleType.CENTER );
                    
                    if ( android.os.Build.VERSION.SDK_INT < 16 )
                    {
                        this.imageView.postDelayed( new Runnable()
                        {
                            public void run()
                            {
                                animation.start();
                            }
                        }, 100);
                    }
                    else
                    {
                        this.imageView.post( new Runnable()
                        {
                            public void run()
                            {
                                AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
                                frameAnimation.setOneShot( false );
                                frameAnimation.setVisible(true, true);
                                frameAnimation.start();
                             }
                        });
                    }
                    
                    // Same centred vertical column as in onPageLink.
                    this.container = new LinearLayout( mxpActivity );
                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                                                                    LinearLayout.LayoutParams.MATCH_PARENT, 
                                                                    LinearLayout.LayoutParams.MATCH_PARENT );                    
                    container.setGravity( Gravity.CENTER );
                    container.setOrientation( LinearLayout.VERTICAL );
                    container.setLayoutParams( containerParams );                   
                    
                    if ( MxpBaseProperties.loadingVisible )
                    {
                        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                                                                        LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                                        LinearLayout.LayoutParams.WRAP_CONTENT );
                        imageViewParams.bottomMargin = 10;
                        imageView.setLayoutParams( imageViewParams );                        
                        container.addView( imageView );
                    }
                    
                    if ( !MxpBaseProperties.loadingText.isEmpty() )
                    {
                        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                        LinearLayout.LayoutParams.WRAP_CONTENT );
                        this.textView = new TextView( mxpActivity );                        
                        this.textView.setText( MxpBaseProperties.loadingText );
                        this.textView.setGravity( Gravity.CENTER );
                        this.textView.setLayoutParams( textViewParams );                        
                        container.addView( textView );
                    }
                    
                    // Sized to its content, as in onPageLink.
                    popupWindow = new PopupWindow( container, 
                                                   LinearLayout.LayoutParams.WRAP_CONTENT,
                                                   LinearLayout.LayoutParams.WRAP_CONTENT );
                    
                    mxpActivity.runOnUiThread( new Runnable(){
                        @Override
                        public void run() {
                            popupWindow.showAtLocation( webView, Gravity.CENTER, 0, 0 );
                        }
                    } );
                    
                    // Set only once the whole build has succeeded.
                    LoadingState.setShowing( true ); 
                }
                catch ( Exception e )
                {
                    MXPReportHandler.getInstance().reportException( e );
                    LogUtil.log( "MXPLoadingPlugins", e );
                    LoadingState.setShowing( false );
                    popupWindow = null;
                    undimWindow( mxpActivity );
                }
            }
        }
        return true;
    }

    /**
     * Errors change nothing here; the popup and the dimming stay until onPageLoadingFinish or a
     * lifecycle hook removes the popup.
     */
    @Override
    public boolean onPageLoadingError( MXPBaseActivity mxpActivity, WebView webView, int error, String description,
            String unableToConnectFileName )
    {
        return true;
    }
    
    /**
     * Tears down whatever the start events built. It also runs when nothing is showing, so every
     * finish that is not skipped makes the window touchable.
     */
    @Override
    public boolean onPageLoadingFinish( MXPBaseActivity mxpActivity, WebView webView, String url )
    {
        // A load that shows the popup on this web view always finishes it.
        if ( shouldSkipLoading( webView, url ) && !( LoadingState.isShowing() && webView == this.webView ) )
        {
            // Example: a popup shown for web view A still reaches its teardown after A has been
            // hidden, because the flag is set and A is the anchored web view. A finish for some
            // other hidden web view returns here.
            return true;
        }
        
        if ( LoadingState.isShowing() )
        {
            // Alpha is restored only while a popup is marked showing and loadingVisible is still
            // set.
            if ( MxpBaseProperties.loadingVisible )
            { 
                // Restore the window opacity
                undimWindow( mxpActivity );
            }
        }
        
        if ( popupWindow != null )
        {
            // Dismissed before the reference is dropped, so the popup is removed from the screen.
            popupWindow.dismiss();
            popupWindow = null;
        }

        // Mark the loading screen as hidden and make the window touchable again
        LoadingState.setShowing( false );
        // Clears the FLAG_NOT_TOUCHABLE that dimWindow set; this runs even when no popup was
        // showing.
        mxpActivity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        return true;
    }

    /**
     * This hook and the others below without a body return true and change nothing.
     */
    @Override
    public boolean onAppCreate( MXPBaseActivity activity, Bundle bundle )
    {
        return true;
    }
    
    @Override
    public boolean onAppIntent( MXPBaseActivity activity, Intent intent )
    {
        return true;
    }
    
    @Override
    public boolean onAppOrientationChange( MXPBaseActivity activity, Configuration newConfig )
    {
        return true;
    }
    
    @Override
    public boolean onConfigurationChange( Application application, Configuration newConfig )
    {
        return true;
    }

    @Override
    public boolean onApplicationCreate( Application application )
    {
        return true;
    }
    
    /**
     * Refreshes the dimming strength from the configured opacity and dismisses any popup from an
     * earlier web view. LoadingState and the window alpha are left as they are.
     */
    @Override
    public boolean onWebViewCreate( MXPBaseActivity mxpActivity, WebView[] webView, WebViewClient[] webViewClient,
            WebChromeClient[] webChromeClient )
    {
        // Use the configured opacity if it is set
        if ( MxpBaseProperties.loadingOpacity != -1 )
        {
            opacity = ( float ) MxpBaseProperties.loadingOpacity;
        }
        
        if ( popupWindow != null )
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
        return true;
    }
    
    @Override
    public boolean onAppDestroy( MXPBaseActivity activity )
    {
        // On destroy, the text and the other loading settings are reset through MxpBaseProperties
        // before any popup is dismissed.
        MxpBaseProperties.resetLoadingTextProperty();
        MxpBaseProperties.resetLoadingProperties();
        if ( popupWindow != null )
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
        return true;
    }
    
    @Override
    public boolean onAppForeground( MXPBaseActivity activity )
    {
        // Unless keepProperties is set, values written by setProperties last only until the app
        // next moves to the foreground or background. At that point they are reset and any popup
        // is dismissed.
        if ( !LoadingState.keepProperties )
        {
            MxpBaseProperties.resetLoadingTextProperty();
            MxpBaseProperties.resetLoadingProperties();
            if ( popupWindow != null )
            {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
        return true;
    }
    
    @Override
    public boolean onAppBackground( MXPBaseActivity activity )
    {
        // Same reset as onAppForeground, applied when the app moves to the background.
        if ( !LoadingState.keepProperties )
        {
            MxpBaseProperties.resetLoadingTextProperty();
            MxpBaseProperties.resetLoadingProperties();
            if ( popupWindow != null )
            {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
        return true;
    }
    
    @Override 
    public boolean onMemoryLow( Application application )
    {
        return true;
    }

    /*
     * Makes the window untouchable and applies the loading opacity to it
     * while the loading screen is shown
     */
    private void dimWindow( MXPBaseActivity mxpActivity )
    {
        // FLAG_NOT_TOUCHABLE stops the window from receiving touches while the loading screen is
        // up; onPageLoadingFinish clears it.
        mxpActivity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        // Changes to the parameters from getAttributes only take effect once they are passed back
        // to setAttributes below.
        WindowManager.LayoutParams newParams = mxpActivity.getWindow().getAttributes();
        
        // An opacity above 1 sets the window fully transparent. Otherwise alpha is 1 minus
        // opacity, so 0.6 gives 0.4 and 0 leaves the window fully opaque.
        if ( this.opacity > 1 )
        {
            newParams.alpha = 0;
        }
        else
        {
            newParams.alpha = 1 - opacity;
        }
        mxpActivity.getWindow().setAttributes( newParams );
    }

    /*
     * Makes the window fully opaque again
     */
    private static void undimWindow( MXPBaseActivity mxpActivity )
    {
        // Always sets alpha back to 1, whatever value dimWindow applied.
        final WindowManager.LayoutParams params = mxpActivity.getWindow().getAttributes();
        params.alpha = 1.0f;
        mxpActivity.getWindow().setAttributes( params );
    }

    @Override
    public boolean onActivityResult( MXPBaseActivity activity, int requestCode, int resultCode, Intent data )
    {
        return true;
    }
}
