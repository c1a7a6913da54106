/*
 * Static native enhancement routines whose library the static block loads at class initialization.
 */
package com.samsung.android.saiv.imageprocessing;

public class PhotoEnhance {
    public static native int Blc(int[] src, int[] dst, int width, int height, float strength);

    public static native int RunAdaptiveCE(int[] src, int[] dst, int width, int height, float strength);

    public static native float TiltEstimation(int[] pixels, int width, int height);

    static {
        try {
            System.loadLibrary("PhotoEnhance");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
