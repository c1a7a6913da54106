/*
 * Draws the crop overlay for the adjustment screen: it darkens everything outside a given
 * rectangle, outlines it, divides it into thirds and puts a handle bitmap on each corner.
 * updateHandlerSize runs from the constructor and may run again later. It reads HANDLER_MARGIN,
 * decodes one top-left handle pair, derives the other three corners by rotation and scales all
 * eight bitmaps. drawCropRect relies on those bitmaps and that margin being set.
 */
package com.sec.android.mimage.gear360editor.states.adjustment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.TypedValue;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;

public class CropRectView {

    /**
     * Handle bitmaps, one per corner of the crop rectangle, all rebuilt by updateHandlerSize; the
     * _P set is drawn instead while that corner or an edge meeting it is touched.
     */
    private Bitmap mLT, mLT_P, mLB, mLB_P;
    private Bitmap mRT, mRT_P, mRB, mRB_P;
    private Paint mCropPaint;
    /**
     * Pixel distance each handle is pushed outward past its corner, read from the handle_margin
     * dimension in updateHandlerSize.
     */
    private int HANDLER_MARGIN = 0;

    public CropRectView(Resources res, AppManager appManager) {
        mCropPaint = new Paint();
        mCropPaint.setStyle(Paint.Style.STROKE);
        mCropPaint.setStrokeWidth(4);
        // This one paint is reused for the border, the grid lines and the handle bitmaps, so all
        // of them carry this offset shadow.
        mCropPaint.setShadowLayer(20, 4, 4, 0x33252525);
        mCropPaint.setColor(0xfffafafa);

        updateHandlerSize(res);
    }

    public void drawCropRect(Canvas canvas, RectF mCropRect, Adjustment.CropState mCropState,
            Adjustment.TouchState mCropTouch) {
        canvas.save();
        // Clipping to the whole canvas and then subtracting the crop rectangle leaves only the
        // area around it, so drawColor darkens just the outside. restore drops that clip; without
        // it the grid lines inside the rectangle would not be drawn.
        canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.clipRect(mCropRect, Region.Op.DIFFERENCE);
        canvas.drawColor(0x77000000);
        canvas.restore();

        canvas.drawRect(mCropRect, mCropPaint);

        // Rule-of-thirds grid: for a rectangle with left 0 and width 300 the vertical lines fall
        // at x = 100 and x = 200, and the horizontal pair is placed the same way from top and
        // height.
        canvas.drawLine(mCropRect.left + mCropRect.width() * 1f / 3f, mCropRect.top,
                        mCropRect.left + mCropRect.width() * 1f / 3f, mCropRect.bottom, mCropPaint);
        canvas.drawLine(mCropRect.left + mCropRect.width() * 2f / 3f, mCropRect.top,
                        mCropRect.left + mCropRect.width() * 2f / 3f, mCropRect.bottom, mCropPaint);
        canvas.drawLine(mCropRect.left, mCropRect.top + mCropRect.height() * 1f / 3f,
                        mCropRect.right, mCropRect.top + mCropRect.height() * 1f / 3f, mCropPaint);
        canvas.drawLine(mCropRect.left, mCropRect.top + mCropRect.height() * 2f / 3f,
                        mCropRect.right, mCropRect.top + mCropRect.height() * 2f / 3f, mCropPaint);

        // A corner shows its pressed image when that corner or either edge meeting it is dragged,
        // so a TOP touch lights both top handles. Left and top handles sit HANDLER_MARGIN outside
        // the corner; right and bottom ones first subtract the bitmap width or height so they also
        // hang outward by the same margin.
        canvas.drawBitmap(((mCropTouch == Adjustment.TouchState.LEFT || mCropTouch == Adjustment.TouchState.TOP || mCropTouch == Adjustment.TouchState.LEFT_TOP) ? mLT_P : mLT),
                mCropRect.left - HANDLER_MARGIN, mCropRect.top - HANDLER_MARGIN, mCropPaint);
        canvas.drawBitmap(((mCropTouch == Adjustment.TouchState.RIGHT || mCropTouch == Adjustment.TouchState.TOP || mCropTouch == Adjustment.TouchState.RIGHT_TOP) ? mRT_P : mRT),
                mCropRect.right - mRT.getWidth() + HANDLER_MARGIN, mCropRect.top - HANDLER_MARGIN, mCropPaint);
        canvas.drawBitmap(((mCropTouch == Adjustment.TouchState.LEFT || mCropTouch == Adjustment.TouchState.BOTTOM || mCropTouch == Adjustment.TouchState.LEFT_BOTTOM) ? mLB_P : mLB),
                mCropRect.left - HANDLER_MARGIN, mCropRect.bottom - mLB.getHeight() + HANDLER_MARGIN, mCropPaint);
        canvas.drawBitmap(((mCropTouch == Adjustment.TouchState.RIGHT || mCropTouch == Adjustment.TouchState.BOTTOM || mCropTouch == Adjustment.TouchState.RIGHT_BOTTOM) ? mRB_P : mRB),
                mCropRect.right - mRB.getWidth() + HANDLER_MARGIN, mCropRect.bottom - mRB.getHeight() + HANDLER_MARGIN, mCropPaint);
    }

    public void updateHandlerSize(Resources res) {
        HANDLER_MARGIN = res.getDimensionPixelOffset(R.dimen.handle_margin);

        // Recycling the previous set keeps repeated calls from holding eight old bitmaps; the null
        // checks cover the first call from the constructor.
        if (mLT != null && !mLT.isRecycled())
            mLT.recycle();
        if (mLT_P != null && !mLT_P.isRecycled())
            mLT_P.recycle();
        if (mRT != null && !mRT.isRecycled())
            mRT.recycle();
        if (mRT_P != null && !mRT_P.isRecycled())
            mRT_P.recycle();
        if (mRB != null && !mRB.isRecycled())
            mRB.recycle();
        if (mRB_P != null && !mRB_P.isRecycled())
            mRB_P.recycle();
        if (mLB != null && !mLB.isRecycled())
            mLB.recycle();
        if (mLB_P != null && !mLB_P.isRecycled())
            mLB_P.recycle();

        mLT = BitmapFactory.decodeResource(res, R.drawable.crop_handler_black_01);
        mLT_P = BitmapFactory.decodeResource(res, R.drawable.crop_handler_black_01_pressed);

        // Rotates about the bitmap center: move the center to the origin, rotate, then move it
        // back, so the result is drawn into a bitmap of the source's width and height. 90 degrees
        // makes the top-right handle, 180 bottom-right and 270 bottom-left.
        Matrix m = new Matrix();
        m.postTranslate(-(float) mLT.getWidth() / 2, -(float) mLT.getHeight() / 2);
        m.postRotate(90);
        m.postTranslate((float) mLT.getWidth() / 2, (float) mLT.getHeight() / 2);
        mRT = Bitmap.createBitmap(mLT.getWidth(), mLT.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mRT);
        c.drawBitmap(mLT, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // reset is needed before each new transform because the post calls compose onto whatever
        // the matrix already holds.
        m.reset();
        m.postTranslate(-(float) mLT_P.getWidth() / 2, -(float) mLT_P.getHeight() / 2);
        m.postRotate(90);
        m.postTranslate((float) mLT_P.getWidth() / 2, (float) mLT_P.getHeight() / 2);
        mRT_P = Bitmap.createBitmap(mLT_P.getWidth(), mLT_P.getHeight(), Bitmap.Config.ARGB_8888);
        c = new Canvas(mRT_P);
        c.drawBitmap(mLT_P, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        m.reset();
        m.postTranslate(-(float) mLT.getWidth() / 2, -(float) mLT.getHeight() / 2);
        m.postRotate(180);
        m.postTranslate((float) mLT.getWidth() / 2, (float) mLT.getHeight() / 2);
        mRB = Bitmap.createBitmap(mLT.getWidth(), mLT.getHeight(), Bitmap.Config.ARGB_8888);
        c = new Canvas(mRB);
        c.drawBitmap(mLT, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        m.reset();
        m.postTranslate(-(float) mLT_P.getWidth() / 2, -(float) mLT_P.getHeight() / 2);
        m.postRotate(180);
        m.postTranslate((float) mLT_P.getWidth() / 2, (float) mLT_P.getHeight() / 2);
        mRB_P = Bitmap.createBitmap(mLT_P.getWidth(), mLT_P.getHeight(), Bitmap.Config.ARGB_8888);
        c = new Canvas(mRB_P);
        c.drawBitmap(mLT_P, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        m.reset();
        m.postTranslate(-(float) mLT.getWidth() / 2, -(float) mLT.getHeight() / 2);
        m.postRotate(270);
        m.postTranslate((float) mLT.getWidth() / 2, (float) mLT.getHeight() / 2);
        mLB = Bitmap.createBitmap(mLT.getWidth(), mLT.getHeight(), Bitmap.Config.ARGB_8888);
        c = new Canvas(mLB);
        c.drawBitmap(mLT, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        m.reset();
        m.postTranslate(-(float) mLT_P.getWidth() / 2, -(float) mLT_P.getHeight() / 2);
        m.postRotate(270);
        m.postTranslate((float) mLT_P.getWidth() / 2, (float) mLT_P.getHeight() / 2);
        mLB_P = Bitmap.createBitmap(mLT_P.getWidth(), mLT_P.getHeight(), Bitmap.Config.ARGB_8888);
        c = new Canvas(mLB_P);
        c.drawBitmap(mLT_P, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // All eight handles end up square at 29 dp whatever the drawable's size; at density 3.0
        // that is 87 px, the width and height drawCropRect uses to place the right and bottom
        // handles.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, res.getDisplayMetrics());
        mLT = Bitmap.createScaledBitmap(mLT, size, size, true);
        mLT_P = Bitmap.createScaledBitmap(mLT_P, size, size, true);
        mRT = Bitmap.createScaledBitmap(mRT, size, size, true);
        mRT_P = Bitmap.createScaledBitmap(mRT_P, size, size, true);
        mRB = Bitmap.createScaledBitmap(mRB, size, size, true);
        mRB_P = Bitmap.createScaledBitmap(mRB_P, size, size, true);
        mLB = Bitmap.createScaledBitmap(mLB, size, size, true);
        mLB_P = Bitmap.createScaledBitmap(mLB_P, size, size, true);
    }

}
