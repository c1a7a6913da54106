/*
 * Exposes a native face-detection and beauty library through static native methods plus a lazily
 * created singleton. getInstance must be called before any native method, because only its first
 * call loads the library. getFaceRect turns the four ints from getFaceRect1 into a Rect.
 */
package com.samsung.android.beauty;

import android.graphics.Rect;

public class PhotoEditorBeauty {
    private static PhotoEditorBeauty instance = null;

    public static native void Release();

    public static native void setProperty(int property, int value1, int value2, int value3);

    private PhotoEditorBeauty() {
    }

    public static PhotoEditorBeauty getInstance() {
        if (instance == null) {
            instance = new PhotoEditorBeauty();
            // The instance is assigned before loading, so if the load fails here, later calls
            // return the instance without trying to load again.
            try {
                System.loadLibrary("PhotoEditorBeauty");
            }
            catch (UnsatisfiedLinkError unsatisfiedLinkError) {
                throw unsatisfiedLinkError;
            }
        }
        return instance;
    }

    public static native int[] getFaceRect1(int faceIndex);

    public static native boolean Init();

    public static native int runFD(byte[] image, int width, int height, int param);

    public static native void runBeauty(byte[] image, int width, int height, int[] params, int count);

    public Rect getFaceRect(int targetIndex) {
        Rect targetRect = new Rect();
        // native order is left, right, top, bottom
        int[] roi = PhotoEditorBeauty.getFaceRect1(targetIndex);
        targetRect.left = roi[0];
        targetRect.right = roi[1];
        targetRect.top = roi[2];
        targetRect.bottom = roi[3];
        return targetRect;
    }
}
