/*
 * Stand-in for the device platform's vector drawable (com.samsung.android.graphics.spr.SemPathRenderingDrawable).
 * Plain resources never inflate to it off the device; it is a drawable that shows one bitmap.
 */
package com.samsung.android.graphics.spr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SemPathRenderingDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SemPathRenderingDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Returns the rendered picture, or null when there is none.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
