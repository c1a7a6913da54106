package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

/**
 * This class handles event of ButtonFrame.
 */
public class DefaultButtonsListener implements View.OnTouchListener {
	private boolean mIsFunction = false;
	private ArrayList mList = null;
	private DefaultTouchInterface mTouchInterface = null;
	private AnimationCallback mAnimationCallback = null;
	private GestureDetector mGestureDetector = null;
	private View mButton = null;
	/**
	 * Indicates Callback function for touch.
	 */
	public interface DefaultTouchInterface {
		void TouchFunction(View v);
		void TouchFunction(View v, MotionEvent ev);
		void GestureLongPress(View v);
	}
	/**
	 * Indicates Callback function for buttons animation.
	 */
	public interface AnimationCallback {
		boolean isAnimation();
	}

	/**
	 * Set DefaultButtonFrame's animation callback
	 * @param callback Animation callback
	 */
	public void setAnimationCallback(AnimationCallback callback) {
		mAnimationCallback = callback;
	}

	/**
	 * Constructor.
	 * @param context Context of application
	 * @param _list ArrayList which contains Sub Bottom's buttons
	 * @param callback Callback function for touch
	 */
	public DefaultButtonsListener(Context context, ArrayList _list, DefaultTouchInterface callback) {
		mList = _list;
		mTouchInterface = callback;
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						mTouchInterface.GestureLongPress(mButton);
					}
				});
			}
		});
	}

	/**
	 * Disables the other buttons.
	 * @param v View
	 */
	private void disableAnotherButtons(View v) {
		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				View b = (View) mList.get(i);
				if (b != v) {
					b.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Enables the other buttons.
	 * @param v View
	 */
	private void enableButtons(View v) {
		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				View b = (View) mList.get(i);
				if (b != v) {
					b.setEnabled(true);
				}
			}
		}
	}
	/**
	 * OnTouchListener for buttons
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// While a button animation is running, every event is consumed and ignored, so no press
		// state or enable state changes mid-animation.
		if (mAnimationCallback != null && mAnimationCallback.isAnimation()) {
			return true;
		}
		if (mGestureDetector != null) {
			// The detector reports which view was touched only through mButton, so it must be set
			// before the event reaches the detector, whose long-press callback reads it.
			mButton = v;
			mGestureDetector.onTouchEvent(ev);
		}
		
		if (mTouchInterface != null) {
			mTouchInterface.TouchFunction(v, ev);
		}
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
			// Only the touched button stays enabled until ACTION_UP or ACTION_CANCEL re-enables
			// the others.
			disableAnotherButtons(v);
			break;
		case MotionEvent.ACTION_MOVE:
			if (isInButton(v, ev)) {
				v.setPressed(true);
			} else {
				v.setPressed(false);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			v.setPressed(false);
			enableButtons(v);
			break;
		case MotionEvent.ACTION_UP:
			// mIsFunction blocks a re-entrant ACTION_UP from running the click callback twice
			// while TouchFunction(v) is still executing.
			if (v.isPressed() && !mIsFunction) {
				mIsFunction = true;
				// Always true inside the ACTION_UP case, so the click sound plays on every
				// accepted release.
				if (ev.getAction() != MotionEvent.ACTION_CANCEL) {
	                v.playSoundEffect(SoundEffectConstants.CLICK);
				}
				v.setPressed(false);
				if (mTouchInterface != null) {
					mTouchInterface.TouchFunction(v);
				}
				mIsFunction = false;
			}
			enableButtons(v);
			break;
		}
		return true;
	}
	/**
	 * Checks if it's really in the button.
	 * @param v View
	 * @param ev MotionEvent
	 * @return if it's in the button, it returns true. otherwise it returns false.
	 */
	public boolean isInButton(View v, MotionEvent ev) {
	     final int LEFT   = 0;
	     final int RIGHT  = v.getWidth();
	     final int TOP    = 0;
	     final int BOTTOM = v.getHeight();
	     final int X      = (int)ev.getX();
	     final int Y      = (int)ev.getY();
	     // The bounds are inclusive and in the view's own coordinates, so a 100-wide view accepts
	     // X from 0 through 100.
	     return ((X >= LEFT) && (X <= RIGHT) && (Y >= TOP) && (Y <= BOTTOM));
	}

}
