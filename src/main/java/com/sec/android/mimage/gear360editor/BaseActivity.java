/*
 * Covers the screen's punch-hole area with an opaque overlay window while an activity that extends
 * this class is started. onStart adds a full-screen overlay view through the WindowManager, and
 * onStop removes it, so every add is paired with a removal. The outer mWindowManager and
 * mPunchHoleView fields hold the attached overlay and are null when none is attached. The inner
 * view decides on each configuration change whether to paint, and re-adds itself so the window
 * takes the new screen size. It then paints everything outside a rounded area that tracks the
 * activity's decor view.
 */
package com.sec.android.mimage.gear360editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.sec.android.mimage.gear360editor.util.Utils;

import java.lang.reflect.Field;

public class BaseActivity extends Activity {
    private static final int WINDOW_MANAGER_LAYOUT_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    /**
     * The flags keep the overlay from taking touches or focus, so input reaches the activity
     * beneath it.
     */
    private static final int WINDOW_MANAGER_LAYOUT_FLAG = WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    private PunchHoleRoundRect mPunchHoleView;
    private WindowManager mWindowManager;
    private boolean mHasPunchHole;

    @Override
    protected void onStart() {
        super.onStart();
        if (BuildConfig.HANDLE_PUNCH_HOLE) {
            // Tablets get no overlay. onStop checks this same flag, so a hide only follows a show.
            mHasPunchHole = !Utils.isTabletDevice();
            if (mHasPunchHole) {
                showPunchHoleView();
            }
        }
    }

    private void showPunchHoleView() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mPunchHoleView = new PunchHoleRoundRect(this);
        // The real display metrics cover the whole physical screen, so the overlay spans all of
        // it.
        DisplayMetrics realMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(realMetrics);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(realMetrics.widthPixels,
                realMetrics.heightPixels, WINDOW_MANAGER_LAYOUT_TYPE, WINDOW_MANAGER_LAYOUT_FLAG, PixelFormat.TRANSLUCENT);
        try {
            // The layoutInDisplayCutoutMode field is looked up by reflection and set to 1. If the
            // field is absent or not writable, the stack trace is printed and the params keep
            // their default mode.
            Field layoutInDisplayCutoutModeField = params.getClass().getField("layoutInDisplayCutoutMode");
            try {
                layoutInDisplayCutoutModeField.setInt(params, 1);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        params.gravity = Gravity.CENTER;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        mWindowManager.addView(mPunchHoleView, params);
    }

    private void hidePunchHoleView() {
        mWindowManager.removeView(mPunchHoleView);
        // Nulling both fields marks the overlay as detached, which the view's configuration
        // handler checks before re-adding it.
        mWindowManager = null;
        mPunchHoleView = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (BuildConfig.HANDLE_PUNCH_HOLE) {
            if (mHasPunchHole) {
                hidePunchHoleView();
            }
        }
    }

    public class PunchHoleRoundRect extends View {
        private boolean mShowPunchRoundRect = false;
        private boolean mIsPunchHoleOnRight = true;
        /**
         * Starts true and is never changed in this class, so the checks on it in this view always
         * pass. It is separate from the activity's field of the same name.
         */
        private boolean mHasPunchHole = true;

        public PunchHoleRoundRect(Context context) {
            super(context);
            if (mHasPunchHole) {
                setVisibility(View.VISIBLE);
                // Painting happens only in landscape and outside multi-window mode.
                mShowPunchRoundRect = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        && !((Activity) getContext()).isInMultiWindowMode();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mShowPunchRoundRect) {
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display d = windowManager.getDefaultDisplay();
                // Rotation 270 selects the layout whose kept area starts at the left edge, and any
                // other rotation uses the mirrored layout.
                mIsPunchHoleOnRight = d.getRotation() == Surface.ROTATION_270;
                Path clipPath = new Path();
                float radius = (canvas.getHeight() / 20.0f);
                int realWidth = canvas.getWidth();
                int realHeight = canvas.getHeight();
                Rect rect = new Rect();
                View view = BaseActivity.this.getWindow().getDecorView();
                view.getGlobalVisibleRect(rect);
                // xOffset is how far the overlay extends beyond the decor view. For example, with
                // a 3040-pixel canvas and a decor rect from 0 to 2960, xOffset is 80 and the
                // rounded area spans 0 to 2880. The plain rect over the left half squares off the
                // left corners, so only the right corners are rounded.
                int xOffset = realWidth - rect.width();

                if (mIsPunchHoleOnRight) {
                    clipPath.addRoundRect(new RectF(0, 0, rect.right - xOffset, realHeight), radius, radius, Path.Direction.CW);
                    clipPath.addRect(new RectF(0, 0, realWidth / 2, realHeight), Path.Direction.CW);
                } else {
                    clipPath.addRoundRect(new RectF(xOffset, 0, rect.right, realHeight), radius, radius, Path.Direction.CW);
                    clipPath.addRect(new RectF(realWidth / 2, 0, realWidth, realHeight), Path.Direction.CW);
                }
                // DIFFERENCE limits drawing to outside the kept area, so the fill covers only the
                // strip beyond it and the gaps at the rounded corners.
                canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
                int color = 0xFFFAFAFA;
                // The fill is opaque near-white, or black when the navigation bar is black.
                if (BaseActivity.this.getWindow().getNavigationBarColor() == Color.BLACK) {
                    color = Color.BLACK;
                }
                canvas.drawColor(color);
            }
        }

        @Override
        protected void onConfigurationChanged(final Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (mHasPunchHole) {
                mShowPunchRoundRect = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        && !((Activity) getContext()).isInMultiWindowMode();
                // Re-adding the overlay makes it take the full-screen metrics of the new
                // orientation. This runs only while the overlay is attached.
                if (mPunchHoleView != null) {
                    hidePunchHoleView();
                    showPunchHoleView();
                }
                postInvalidate();
            }
        }
    }
}
