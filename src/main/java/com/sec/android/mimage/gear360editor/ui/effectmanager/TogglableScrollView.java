package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose user scrolling can be switched off, so a dragged button keeps the touch.
 * Scrolling from code, such as scrollBy, works either way.
 */
public class TogglableScrollView extends ScrollView {
    private boolean mScrollable = true;

    public TogglableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollable && super.onTouchEvent(ev);
    }
}
