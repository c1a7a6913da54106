package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.graphics.Rect;

/**
 * This interface defines the common operations on a Button.
 */
public interface MyButtonInterface {
	/**
	 * Get a width of this button.
	 * @return returns button's width
	 */
	int getWidth();

	/**
	 * Get a height of this button.
	 * @return returns button's height
	 */
	int getHeight();

	/**
	 * Copy a button's position from another button.
	 * @param other MyButtonInterFace
	 */
	void copyButtonsNPosition(MyButtonInterface other);

	/**
	 * Get a left button.
	 * @return returns MyButtonInterface
	 */
	MyButtonInterface getLeftButton();

	/**
	 * Set a left button.
	 * @param other MyButtonInterface
	 */
	void setLeftButton(MyButtonInterface other);

	/**
	 * Get a right button.
	 * @return returns MyButtonInterface
	 */
	MyButtonInterface getRightButton();

	/**
	 * Set a right button.
	 * @param other MyButtonInterface
	 */
	void setRightButton(MyButtonInterface other);

	/**
	 * Check a button running animation or not.
	 * @return if it returns true, it's running, otherwise not running.
	 */
	boolean runningAnimation();

	/**
	 * Give place to move of this button.
	 * @param position Rect indicates a position. 
	 */
	void setMovePosition(Rect position);

	/**
	 * Set the place to move to the position of the left button.
	 */
	void moveToLeft();

	/**
	 * Set the place to move to the position of the right button.
	 */
	void moveToRight();

	/**
	 * Start a translate animation.
	 */
	void startAnimation();

	/**
	 * Get a button's current position.
	 * @return returns Rect.
	 */
	Rect getCurrentPosition();

	/**
	 * Set a button's current position.
	 * @param position Rect
	 */
	void setCurrentPosition(Rect position);

	/**
	 * Reload button layouts.
	 */
	void reloadLayout();
}
