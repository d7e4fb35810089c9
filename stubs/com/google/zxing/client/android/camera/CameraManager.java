/*
 * Stand-in for the camera of the zxing Android scanner screen (a device this build has none of):
 * a run or test feeds it the picture the camera would see, as ARGB pixels.
 */
package com.google.zxing.client.android.camera;

public final class CameraManager {
    private static int[] pixels;
    private static int width;
    private static int height;

    /**
     * zxing's CameraManager is made per screen from a Context; this static one opens no camera.
     */
    private CameraManager() {
    }

    public static synchronized void setFrame(int[] argb, int frameWidth, int frameHeight) {
        pixels = argb;
        width = frameWidth;
        height = frameHeight;
    }

    public static synchronized int[] pixels() {
        return pixels;
    }

    public static synchronized int width() {
        return width;
    }

    public static synchronized int height() {
        return height;
    }
}
