/*
 * Turns raw touch events on a view into left and right swipe callbacks. onTouch feeds each event
 * to a GestureDetector, whose SwipeListener checks each fling and calls onSwipeRight or
 * onSwipeLeft. Both callbacks are empty here, so a subclass supplies the action. A left swipe
 * counts only when it starts near the right edge of the screen, or near the middle when
 * R2DeviceEngineStatus reports a split hybrid layout that is showing.
 */
package com.solvador.r2client.engine;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener
  implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    /**
     * Used only inside onFling, to read the screen width from the display metrics.
     */
    private Context context;
    
    final class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both limits are raw pixels and pixels per second, not dp, so on a denser screen a
         * physically shorter swipe already passes.
         */
        private static final int MIN_VELOCITY = 100;
        private static final int MIN_DISTANCE = 100;
        @Override
        public final boolean onDown(MotionEvent me) {
            return false;
        }

        @Override
        public final boolean onFling(MotionEvent me1, MotionEvent me2, float vx, float vy) {
            // Either event can be null, and in that case no callback fires.
            if (me1 != null && me2 != null) {
                DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
                float sx = me2.getX() - me1.getX();
                float sy = me2.getY() - me1.getY();

                // Only flings that move more horizontally than vertically count. On a 1080 px wide
                // screen, a left fling must start right of 440 px while the split layout is
                // showing, and right of 980 px otherwise.
                if (Math.abs(sx) > Math.abs(sy)) {
                    if (Math.abs(sx) > MIN_DISTANCE && Math.abs(vx) > MIN_VELOCITY) {
                        if (sx > 0) {
                            onSwipeRight();
                        }
                        else if (R2DeviceEngineStatus.isHybridlayoutSplitExist) {
                            if (R2DeviceEngineStatus.isHybridlayoutSplitShowing) {
                                if (me1.getX() > metrics.widthPixels / 2 - 100) {
                                    onSwipeLeft();
                                }
                            }
                            else if (me1.getX() > metrics.widthPixels - 100) {
                                onSwipeLeft();
                            }
                        }
                        else if (me1.getX() > metrics.widthPixels - 100) {
                            onSwipeLeft();
                        }
                    }
                }
            }
            return false;
        }
    }

    public GestureTouchListener(Context context) {
        this.context = context;
        this.gestureDetector = new GestureDetector(context, new SwipeListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }
}
