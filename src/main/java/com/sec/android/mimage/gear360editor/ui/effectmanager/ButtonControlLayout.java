/*
 * A FrameLayout that reports its own bounds to a LayoutCallback whenever a layout pass changes its
 * size or position. init must set the callback before any layout pass that changes those bounds.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ButtonControlLayout extends FrameLayout{
	
	private LayoutCallback mLayoutCallback = null;

	public ButtonControlLayout(Context context) {
		super(context);
	}
	
	public ButtonControlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ButtonControlLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void destroy() {
		removeAllViews();
	}
	
	public void init(LayoutCallback callback) {
		mLayoutCallback = callback;
	}
		
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The callback runs before the children are laid out. Passes that leave the bounds
		// unchanged are not reported.
		if (changed) {
			mLayoutCallback.onLayoutChange(left, top, right, bottom);
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	public interface LayoutCallback {
		public void onLayoutChange(int left, int top, int right, int bottom);
	}

}
