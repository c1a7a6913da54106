/*
 * Stand-in for the device platform's matting engine (com.samsung.android.media.vision.SemMatting),
 * which SmartView looks up by reflection and which needs a vision library that is not available
 * off the device.
 */
package com.samsung.android.media.vision;

import android.graphics.Bitmap;

/**
 * There is no edge refinement here: the matte follows the selection mask as it is.
 */
public class SemMatting {

    /**
     * Returns a matte the size of the input that is opaque where the mask is not, that is the part
     * of the input outside the selection, which the caller cuts away.
     */
    public static Bitmap doMatting(Bitmap input, Bitmap mask) {
        int width = input.getWidth();
        int height = input.getHeight();
        Bitmap scaled = mask.getWidth() == width && mask.getHeight() == height
                ? mask : Bitmap.createScaledBitmap(mask, width, height, false);
        int[] matte = new int[width * height];
        scaled.getPixels(matte, 0, width, 0, 0, width, height);
        for (int i = 0; i < matte.length; i++) {
            matte[i] = (255 - (matte[i] >>> 24)) << 24;
        }
        return Bitmap.createBitmap(matte, width, height, Bitmap.Config.ARGB_8888);
    }
}
