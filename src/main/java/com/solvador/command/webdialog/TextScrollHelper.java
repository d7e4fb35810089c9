/*
 * Static helpers that make a title TextView scroll across the screen when its text is too long.
 * They measure the text's unconstrained width and compare it with the display width. They can then
 * run an endless TranslateAnimation whose duration grows with that width. stopScrolling cancels
 * the animation and puts the view back as the only child of its HorizontalScrollView.
 */
package com.solvador.command.webdialog;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

public final class TextScrollHelper {
	
	
	private static int measureTextWidth(TextView textView){
		// With UNSPECIFIED specs the view reports the width it wants with no limit from a parent.
		// The measured size it holds is replaced until the next layout pass.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		textView.measure(widthMeasureSpec, heightMeasureSpec);
		return  textView.getMeasuredWidth();
	}
    
    public static boolean isTextWiderThanScreen(TextView textView, Context context){
    	int textWidth =  measureTextWidth(textView);
    	int mScreenWidth = getScreenWidth(context);
    	// The comparison is strict, so text exactly as wide as the screen does not count as wider.
    	return mScreenWidth < textWidth;
    }
    
    public static void startScrolling(TextView textView,String scrollDirection) {
    	int textWidth =  measureTextWidth(textView);
    	TranslateAnimation animation = null;
    	
    	if("left".equals(scrollDirection)){
    		// Left scrolling starts at the parent's right edge (1.0 of the parent width) and ends
    		// 1.02 of the text's own width to the left, just fully off-screen.
    		animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.00f, //开始X
    			     Animation.RELATIVE_TO_SELF, -1.02f , //结束X
    				 Animation.RELATIVE_TO_SELF, 0, // 开始Y
    				 Animation.RELATIVE_TO_SELF, 0 // 结束Y
    				 );
    	}else if("right".equals(scrollDirection)){
    		// Right scrolling starts one text width to the left of the view's place and ends 0.02
    		// of that width to its right.
    		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.00f, //开始X
    			     Animation.RELATIVE_TO_SELF, 0.02f , //结束X
    				 Animation.RELATIVE_TO_SELF, 0, // 开始Y
    				 Animation.RELATIVE_TO_SELF, 0 // 结束Y
    				 );
    	}else{
    		// Any other direction, including null, returns without starting an animation.
    		return ;
    	}
	       
      // The duration is 7 ms per pixel of text. For example, 500 px of text gives 3500 ms per
      // pass, so longer titles scroll for proportionally longer.
      animation.setDuration(textWidth*7);
      animation.setRepeatMode(Animation.RESTART);
      animation.setRepeatCount(Animation.INFINITE);
      textView.startAnimation(animation);
    }

    public static void stopScrolling(TextView textView,HorizontalScrollView headerTitleScrollView) {
        // Nothing happens unless an animation is attached. addView requires textView to have no
        // other parent, so it must already be a child of this scroll view.
        if (textView != null && textView.getAnimation() != null) {
        	textView.clearAnimation();
        	if(headerTitleScrollView!=null){
        		headerTitleScrollView.removeAllViews();
        		headerTitleScrollView.addView(textView);
        	}
        }
    }
    
    
    private static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
		// getSize is used from API 13. Older versions fall back to getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			return size.x;
		} else
			return display.getWidth();
    }
}
