/*
 * Stand-in for the device platform's interactive segmentation engine (com.samsung.android.media.vision.SemSegmentation),
 * which needs a vision library that is not available off the device.
 */
package com.samsung.android.media.vision;

import android.graphics.Bitmap;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * There is no vision model here: the loop the user draws is taken as the object's outline. A loop
 * is a flat array of points x0, y0, x1, y1, ... in the input bitmap's pixels. A foreground loop
 * fills its polygon into the mask, a background loop clears it, and the automatic mode starts a
 * new selection with its loop. Result holds the outcome: the foreground loops that still cover
 * part of the mask, as closed paths, and the mask itself, the size of the input, opaque grey where
 * selected and transparent elsewhere. The mask bitmap is the same object across calls.
 */
public class SemSegmentation {

    public enum Mode { MANUAL_WITH_FG_LOOP_MARKER, MANUAL_WITH_BG_LOOP_MARKER, AUTO_WITH_FG_LOOP_MARKER }

    public static class Result {
        public static ArrayList<Path> segmentContour;
        public static Bitmap maskBitmap;
    }

    private static final int SELECTED = 0xFFC0C0C0;

    private final int mWidth;
    private final int mHeight;
    private final int[] mMask;
    private final ArrayList<int[]> mLoops = new ArrayList<int[]>();
    private final Bitmap mMaskBitmap;

    private SemSegmentation(Bitmap input) {
        mWidth = input.getWidth();
        mHeight = input.getHeight();
        mMask = new int[mWidth * mHeight];
        mMaskBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns an engine for this image with an empty selection, already published in Result.
     */
    public static SemSegmentation getInstance(Bitmap input) {
        SemSegmentation segmentation = new SemSegmentation(input);
        segmentation.publish();
        return segmentation;
    }

    /**
     * A loop of fewer than three points, or one covering no pixel centre, changes nothing.
     */
    public synchronized void process(Mode mode, int[] points) {
        if (mode == Mode.AUTO_WITH_FG_LOOP_MARKER) {
            clear();
        }
        boolean[] inside = fill(points);
        if (inside != null) {
            boolean add = mode != Mode.MANUAL_WITH_BG_LOOP_MARKER;
            for (int i = 0; i < inside.length; i++) {
                if (inside[i]) {
                    mMask[i] = add ? SELECTED : 0;
                }
            }
            if (add) {
                mLoops.add(points.clone());
            } else {
                // Loops wholly cut away no longer outline anything.
                for (int j = mLoops.size() - 1; j >= 0; j--) {
                    boolean[] loop = fill(mLoops.get(j));
                    boolean covers = false;
                    for (int i = 0; i < loop.length && !covers; i++) {
                        covers = loop[i] && mMask[i] != 0;
                    }
                    if (!covers) {
                        mLoops.remove(j);
                    }
                }
            }
        }
        publish();
    }

    public synchronized void reset() {
        clear();
        publish();
    }

    /**
     * Leaves Result empty, unless a newer engine has published there since.
     */
    public synchronized void release() {
        if (Result.maskBitmap == mMaskBitmap) {
            Result.maskBitmap = null;
            Result.segmentContour = null;
        }
    }

    private void clear() {
        Arrays.fill(mMask, 0);
        mLoops.clear();
    }

    private void publish() {
        ArrayList<Path> contour = new ArrayList<Path>();
        for (int[] loop : mLoops) {
            Path path = new Path();
            path.moveTo(loop[0], loop[1]);
            for (int i = 2; i + 1 < loop.length; i += 2) {
                path.lineTo(loop[i], loop[i + 1]);
            }
            path.close();
            contour.add(path);
        }
        mMaskBitmap.setPixels(mMask, 0, mWidth, 0, 0, mWidth, mHeight);
        Result.maskBitmap = mMaskBitmap;
        Result.segmentContour = contour;
    }

    /**
     * Marks the pixels whose centres lie inside the polygon (even-odd rule), or returns null when
     * it has fewer than three points or covers no pixel.
     */
    private boolean[] fill(int[] points) {
        int n = points == null ? 0 : points.length / 2;
        if (n < 3) {
            return null;
        }
        boolean[] inside = new boolean[mWidth * mHeight];
        boolean any = false;
        float[] xs = new float[n];
        for (int y = 0; y < mHeight; y++) {
            float cy = y + 0.5f;
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                float yi = points[2 * i + 1];
                float yj = points[2 * j + 1];
                if ((yi <= cy) != (yj <= cy)) {
                    float xi = points[2 * i];
                    float xj = points[2 * j];
                    xs[count++] = xi + (cy - yi) * (xj - xi) / (yj - yi);
                }
            }
            Arrays.sort(xs, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                int from = Math.max(0, (int) Math.ceil(xs[k] - 0.5f));
                int to = Math.min(mWidth - 1, (int) Math.ceil(xs[k + 1] - 0.5f) - 1);
                for (int x = from; x <= to; x++) {
                    inside[y * mWidth + x] = true;
                    any = true;
                }
            }
        }
        return any ? inside : null;
    }
}
