/*
 * Records a freehand lasso stroke from touch events and draws it as a two-tone outline. onTouch
 * stores every raw event coordinate in mTouchPoints and routes down, move and up to touchDown,
 * touchMove and touchUp. Those methods resample the stroke into points about LINE_LENGTH pixels
 * apart in mTouchLines and mLassopath. On up or cancel the stroke is closed back to its start, the
 * raw points go to Adjustment.setTouchPoints and the app switches to ADJUSTMENT_SMART. init or
 * touchDown must run before draw, since they create the path.
 */
package com.sec.android.mimage.gear360editor.states.adjustment;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.states.AppState;

import java.util.ArrayList;

public class LassoView {

    private static final String TAG = "PE360_LassoView";

    private Paint mCropPaint1;
    private Paint mCropPaint2;
    /**
     * Raw event coordinates as alternating rounded x and y; only init clears them, so several
     * strokes accumulate here until it is called.
     */
    private ArrayList<Integer> mTouchPoints = new ArrayList<Integer>();

    private float mPrevX;
    private float mPrevY;
    /**
     * Resampled stroke as alternating x and y; the first pair is the touch-down point that touchUp
     * closes back to.
     */
    private ArrayList<Float> mTouchLines = new ArrayList<Float>();
    private Path mLassopath;
    private AppManager mAppManager;
    private static final int LINE_LENGTH = 10;
    private Adjustment mAdjustment;

    /**
     * LassoView Constructor
     * 
     * @param appManager
     * @param adjustment
     */
    public LassoView(AppManager appManager, Adjustment adjustment) {
        // Both paints stroke the same path, a solid light line and then a dark dash of 10 px on
        // and 10 px off, so the outline alternates light and dark segments.
        mCropPaint1 = new Paint();
        mCropPaint1.setARGB(255, 250, 250, 250);
        mCropPaint1.setStyle(Paint.Style.STROKE);
        mCropPaint1.setStrokeWidth(4);
        mCropPaint2 = new Paint();
        mCropPaint2.setARGB(255, 0x25, 0x25, 0x25);
        mCropPaint2.setStyle(Paint.Style.STROKE);
        mCropPaint2.setStrokeWidth(4);
        mCropPaint2.setPathEffect(new DashPathEffect(new float[] {
            10.f, 10.f
        }, 1.f));
        mAppManager = appManager;
        mAdjustment = adjustment;
    }

    /**
     * LassoView reset
     */
    public void init() {
        mTouchLines.clear();
        mTouchPoints.clear();
        mLassopath = new Path();
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(mLassopath, mCropPaint1);
        canvas.drawPath(mLassopath, mCropPaint2);
    }

    public void onTouch(MotionEvent event) {
        int actionMask = event.getAction();
        float x = event.getX();
        float y = event.getY();

        mTouchPoints.add(Integer.valueOf(Math.round(x)));
        mTouchPoints.add(Integer.valueOf(Math.round(y)));

        if (actionMask == MotionEvent.ACTION_DOWN) {
            touchDown(x, y);
        } else if (actionMask == MotionEvent.ACTION_MOVE) {
            touchMove(x, y);
        } else if (actionMask == MotionEvent.ACTION_UP || actionMask == MotionEvent.ACTION_CANCEL) {
            touchUp();

            mAdjustment.setTouchPoints(mTouchPoints);
            mAppManager.setState(AppState.ADJUSTMENT_SMART);
        }
    }

    public void touchDown(float x, float y) {
        synchronized (this) {
            mPrevX = x;
            mPrevY = y;
            mTouchLines.clear();
            mTouchLines.add(Float.valueOf(x));
            mTouchLines.add(Float.valueOf(y));
            mLassopath = new Path();
            mLassopath.moveTo(x, y);
        }
    }

    public void touchMove(float x, float y) {
        synchronized (this) {
            // Steps only once the finger is more than LINE_LENGTH from the last emitted point,
            // comparing squared distances. Points go every 10 px along the segment but stay short
            // of the finger: at distance 25 they land at 10 and 20, and the one at 20 becomes the
            // new previous point, carrying the leftover 5 px into the next move.
            if (Math.abs((mPrevY - y) * (mPrevY - y) + (mPrevX - x) * (mPrevX - x)) > LINE_LENGTH * LINE_LENGTH) {
                float newLineX = x;
                float newLineY = y;
                float distance = (float) Math.sqrt(Math.abs((mPrevY - y) * (mPrevY - y) + (mPrevX - x) * (mPrevX - x)));
                for (int i = 1; (i * LINE_LENGTH) < distance; i++) {
                    newLineX = mPrevX + (i * LINE_LENGTH / distance) * (x - mPrevX);
                    newLineY = mPrevY + (i * LINE_LENGTH / distance) * (y - mPrevY);
                    mTouchLines.add(Float.valueOf(newLineX));
                    mTouchLines.add(Float.valueOf(newLineY));
                    mLassopath.lineTo(newLineX, newLineY);
                }
                mPrevX = newLineX;
                mPrevY = newLineY;
            }
        }
    }

    public void touchUp() {
        synchronized (this) {
            // touchDown must have run first, or reading the first pair fails. Stepping from the
            // last point back toward the start closes the loop to within LINE_LENGTH of where the
            // stroke began.
            float x = mTouchLines.get(0).floatValue();
            float y = mTouchLines.get(1).floatValue();
            if (Math.abs((mPrevY - y) * (mPrevY - y) + (mPrevX - x) * (mPrevX - x)) > LINE_LENGTH * LINE_LENGTH) {
                float newLineX = x;
                float newLineY = y;
                float distance = (float) Math.sqrt(Math.abs((mPrevY - y) * (mPrevY - y) + (mPrevX - x) * (mPrevX - x)));
                for (int i = 1; (i * LINE_LENGTH) < distance; i++) {
                    newLineX = mPrevX + (i * LINE_LENGTH / distance) * (x - mPrevX);
                    newLineY = mPrevY + (i * LINE_LENGTH / distance) * (y - mPrevY);
                    mTouchLines.add(Float.valueOf(newLineX));
                    mTouchLines.add(Float.valueOf(newLineY));
                    mLassopath.lineTo(newLineX, newLineY);
                }
                mPrevX = newLineX;
                mPrevY = newLineY;
            }
        }
    }
}
