/*
 * Builds a dimmed loading overlay for a parent activity. The constructor first sets this view's
 * own opacity. Only when LoadingState reports no overlay already active does it mark one active
 * and build a looping frame animation from the comma-separated drawable names in
 * MxpBaseProperties. It stacks that animated image and an optional text in a centered vertical
 * LinearLayout, then adds the layout to the parent's root layout. A key listener on the image then
 * decides whether the back key is consumed.
 */
package com.solvador.command.loading;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.configuration.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

public class MXPLoadingViewController extends View {
    private LinearLayout container;
    private ImageView imageView;
    private TextView textView;
    private String imagePath;
    private boolean finished;
    private boolean dismissed;
    private int frameCount;
    private String tag;
    private float dimAlpha = 0.6f;
    private int frameInterval = 1;
    private View.OnKeyListener keyListener;

    private MXPLoadingViewController(Context context, MXPBaseActivity parent) {
        super(context);
        // Below Jelly Bean the opacity comes from a zero-duration AlphaAnimation that setFillAfter
        // keeps in force after it ends; from Jelly Bean on, setAlpha applies the same 0.6
        // directly.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            AlphaAnimation alpha = new AlphaAnimation(1f, dimAlpha);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            startAnimation(alpha);
        }else{
            setAlpha(dimAlpha);
        }

        // Only build the loading layout if one is not already shown
        if (!LoadingState.isActive()) {
            // The flag is set before anything is built, so a second controller made while this
            // overlay is active skips the whole layout block.
            LoadingState.setActive(true);
            imageView = new ImageView(context);

            List<Drawable> drawables = new ArrayList<>();
            // An empty name list gives no frames at all; a list such as "a,b" gives two lookups,
            // and any drawable that resolves to null is left out.
            if (!MxpBaseProperties.loadingImages.isEmpty()) {
                String[] imagesName = MxpBaseProperties.loadingImages.split(",");
                for (String image : imagesName) {
                    Drawable drawable;
                    // API 21 and later use the theme-taking overload, here with no theme.
                    if (Build.VERSION.SDK_INT >= 21) {
                        drawable = getResources().getDrawable(ResourceLookup.getDrawableId(image, context), null);
                    } else {
                        drawable = getResources().getDrawable(ResourceLookup.getDrawableId(image, context));
                    }
                    if(drawable != null)drawables.add(drawable);
                }
            }

            // A configured value of -1 keeps the default of 1 millisecond per frame.
            if (MxpBaseProperties.loadingAnimationInterval != -1)
                frameInterval = MxpBaseProperties.loadingAnimationInterval;

            AnimationDrawable animation = new AnimationDrawable();
            for (int i = 0; i < drawables.size(); i++) {
                animation.addFrame(drawables.get(i), frameInterval);
            }

            // Not one-shot, so the frames loop until the animation is stopped.
            animation.setOneShot(false);
            animation.setVisible(true, true);

            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                imageView.setBackgroundDrawable(animation);
            }else{
                imageView.setBackground(animation);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            // The start is posted to the image's message queue, so it runs later on the UI thread
            // rather than while the view is still being built.
            imageView.post(new Runnable() {
                @Override public void run() {
                    ((AnimationDrawable) imageView.getBackground()).start();
                }
            });
            if (imageView != null) {
                container = new LinearLayout(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                container.setGravity(Gravity.CENTER);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setLayoutParams(params);

                // With loadingVisible false the image is created and animated but never added, so
                // only the text, if any, appears.
                if (MxpBaseProperties.loadingVisible) {
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // This margin is in raw pixels, not density-independent units.
                    imageParams.bottomMargin = 10;
                    imageView.setLayoutParams(imageParams);
                    container.addView(imageView);
                }
            }

            if (!MxpBaseProperties.loadingText.isEmpty()) {
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                textView = new TextView(context);
                textView.setText(MxpBaseProperties.loadingText);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(textParams);

                // Text is added after the image, so in the vertical layout it sits below it.
                container.addView(textView);
            }
            parent.getRootLayout().addView(container);
        }

        // Consume the back key unless key handling is enabled
        this.keyListener = new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the back key so it goes no further; with
                // loadingEnableKeyHandler set it passes on, as every other key always does.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(MxpBaseProperties.loadingEnableKeyHandler){
                        return false;
                    }else{
                        return true;
                    }
                }
                return false;
            }
        };
        // imageView is only assigned when this constructor built the layout, so a controller made
        // while another overlay was active attaches the listener nowhere.
        if (imageView != null) {
            imageView.setOnKeyListener(this.keyListener);
        }
    }
}
