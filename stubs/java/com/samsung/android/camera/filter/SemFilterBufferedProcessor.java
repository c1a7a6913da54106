/*
 * Stand-in for the device platform's GPU filter renderer (com.samsung.android.camera.filter.SemFilterBufferedProcessor).
 * There is no GPU filter here: processImage hands back an unfiltered copy of its input.
 */
package com.samsung.android.camera.filter;

import android.graphics.Bitmap;

public final class SemFilterBufferedProcessor {

    private SemFilter mFilter;

    public void initialize() {
    }

    public void setFilter(SemFilter filter) {
        mFilter = filter;
    }

    /**
     * Returns a mutable copy of the input, which the caller may recycle; null for a null input.
     */
    public Bitmap processImage(Bitmap input) {
        return input == null ? null : input.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void release() {
        mFilter = null;
    }
}
