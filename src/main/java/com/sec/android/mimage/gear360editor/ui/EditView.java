package com.sec.android.mimage.gear360editor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.sec.android.mimage.gear360editor.core.AppManager;

/**
 * Transparent overlay above the spherical view, the same size as it. The current state draws its
 * crop frame, lasso, sticker handles or face marks here through AppManager.drawEdit, and AppManager
 * routes this view's touches to that state.
 */
public class EditView extends View {
    private AppManager mAppManager;

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppManager(AppManager appManager) {
        mAppManager = appManager;
    }

    /**
     * Draws nothing until the manager is set.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAppManager != null) {
            mAppManager.drawEdit(canvas);
        }
    }
}
