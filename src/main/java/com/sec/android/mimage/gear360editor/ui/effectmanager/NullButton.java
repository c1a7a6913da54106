package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.sec.android.mimage.gear360editor.R;

/**
 * Placeholder button with a bar on its left.
 * The left bar (mLeftBar) is highlighted while a button is moved onto this position.
 */
public class NullButton extends DefaultButtonFrame implements MyButtonInterface {

	private MyButtonInterface mLeftButton = null;
	private MyButtonInterface mRightButton = null;
	private Rect mCurrentPos = null;
	private Rect mMoveToPos = null;
	private LinearLayout mLeftBar = null;

	/**
	 * Constructor.
	 * @param context Context of application.
	 */
	public NullButton(Context context) {
		super(context);
	}	
	
	@Override
	public void reloadLayout() {
		super.init();
	}

	@Override
	public void initButton(int id, Bitmap b, String text) {
		// Rects are allocated after the super call, so layout and position methods require
		// initButton first.
		super.initButton(id, b, text);
		mCurrentPos = new Rect();
		mMoveToPos = new Rect();
		mLeftBar = (LinearLayout)findViewById(R.id.left_bar);
	}

	@Override
	public void destroy() {
		// Fields are cleared before super.destroy(), unlike MyButton, which calls the super first.
		mCurrentPos = null;
		mMoveToPos = null;
		mLeftButton = null;
		mRightButton = null;
		super.destroy();
	}

	@Override
	public void configurationChanged() {
		super.configurationChanged();
	}

	/**
	 * Define the size of its child view and layout them.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			setLeft(mCurrentPos.left);
			setTop(mCurrentPos.top);
			setRight(mCurrentPos.right);
			setBottom(mCurrentPos.bottom);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Highlights the left bar while a moving button is over this Null Button.
	 */	
	public void setLeftBarColor_Move(int move) {
		// The argument is unused; the bar always gets the same cursor drawable.
		mLeftBar.setBackgroundResource(R.drawable.effect_thumbnail_cursor);
	}

	/**
	 * Resets the left bar to black on touch up.
	 */	
	public void setLeftBarColor_Up() {
		mLeftBar.setBackgroundColor(Color.BLACK);
	}
	/**
	 * Implement for Null Button.
	 */
	@Override
	public void copyButtonsNPosition(MyButtonInterface other) {
		setLeftButton(other.getLeftButton());
		setRightButton(other.getRightButton());
		setCurrentPosition(other.getCurrentPosition());
	}
	/**
	 * Implement for Null Button.
	 */	
	public void setMovePosition(Rect position) {
		mMoveToPos.set(position.left, position.top, position.right, position.bottom);
	}
	/**
	 * Implement for Null Button.
	 */
	public void startAnimation() {
		// A NullButton jumps straight to mMoveToPos with no animation, which is why
		// runningAnimation() always returns false.
		setLeft(mMoveToPos.left);
		setTop(mMoveToPos.top);
		setRight(mMoveToPos.right);
		setBottom(mMoveToPos.bottom);
		mCurrentPos.set(mMoveToPos);
	}
	/**
	 * Implement for Null Button.
	 */
	public MyButtonInterface getLeftButton() {
		return mLeftButton;
	}
	/**
	 * Implement for Null Button.
	 */
	public void setLeftButton(MyButtonInterface other) {
		mLeftButton = other;
	}
	/**
	 * Implement for Null Button.
	 */
	public MyButtonInterface getRightButton() {
		return mRightButton;
	}
	/**
	 * Implement for Null Button.
	 */
	public void setRightButton(MyButtonInterface other) {
		mRightButton = other;
	}
	/**
	 *  Null button doesn't use Animation
	 */
	public boolean runningAnimation() {
		return false;
	}

	/**
	 * Give place to move of this button, mMoveToPos will be a position of left button.
	 */
	public void moveToLeft() {
		if (mLeftButton != null) mMoveToPos.set(mLeftButton.getCurrentPosition());
	}

	/**
	 * Give place to move of this button, mMoveToPos will be a position of right button.
	 */
	public void moveToRight() {
		if (mRightButton != null) mMoveToPos.set(mRightButton.getCurrentPosition());
	}
	/**
	 * Returns a button's current position.
	 */
	public Rect getCurrentPosition() {
		// A copy is returned so callers cannot change the stored position.
		return new Rect(mCurrentPos);
	}
	/**
	 * Set a button's current position.
	 */
	public void setCurrentPosition(Rect position) {
		mCurrentPos.set(position.left, position.top, position.right, position.bottom);
	}
}
