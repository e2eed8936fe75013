// Stand-in for the scanner library's camera manager: no camera here; its frame is an image handed to it with setFrame.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;

public final class CameraManager {

    private static Bitmap sFrame;

    public CameraManager(Context context) {
    }

    /**
     * Sets the image the camera sees, or null for none.
     */
    public static void setFrame(Bitmap frame) {
        sFrame = frame;
    }

    /**
     * The current frame, or null while the camera sees no image.
     */
    public LuminanceSource buildLuminanceSource() {
        Bitmap frame = sFrame;
        if (frame == null) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        return new RGBLuminanceSource(width, height, pixels);
    }
}
