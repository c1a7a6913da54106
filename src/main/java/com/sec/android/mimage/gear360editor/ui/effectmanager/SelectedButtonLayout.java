package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * This class handles selected button.
 */
public class SelectedButtonLayout extends FrameLayout {
    
	private boolean mIsIntercept = false;
	private float mPosX;
	private float mPosY;
	private MyButton mTempButton = null;
    private ActivityLayoutTouchUpCallback mActivityLayoutTouchUpCallback = null;
    
    /**
     * Indicates Callback function for ActivityLayout.
     */
	public interface ActivityLayoutTouchUpCallback {
    	/**
    	 * Called when touch down on selected button.
    	 * @param rect Rect indicates Position by ActivityLayout Axis.
    	 */
    	void touchDown(Rect rect);
    	/**
    	 * Called when touch move on selected button.
    	 * @param rect Rect indicates Position by ActivityLayout Axis.
    	 */
    	void touchMove(Rect rect);
    	/**
    	 * Called when touch up on selected button.
    	 * @param rect rect indicates Position by ActivityLayout Axis.
    	 * @param button MyButton indicates selected button.
    	 */
    	void touchUp(Rect rect, MyButton button);
    }

	/**
	 * Constructor.
	 * @param context Context of application
	 */
	public SelectedButtonLayout(Context context) {
		super(context);
		initLayout();
	}
	/**
	 * Constructor.
	 * @param context Context of application
	 * @param attrs AttributeSet
	 */
	public SelectedButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
    }
	/**
	 * Constructor.
	 * @param context Context of application
	 * @param attrs AttributeSet
	 * @param defStyle Style of Selected Button Layout
	 */	
    public SelectedButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }
    
    /**
     * Releases mTempButton.
     */
    public void destroy() {
        mTempButton = null;   
    }
       
    /**
     * Override onInterceptTouchEvent of FrameLayout.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// The latest touch point is recorded even when not intercepting, so setEnableIntercept can
		// centre the dragged button where the finger already is.
		mPosX = ev.getX();
		mPosY = ev.getY();
		if (mIsIntercept) {
			ret = true;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// The translation centres the button under the finger; for example, a 200-wide
				// button touched at x=300 gets translationX 100.
				mTempButton.setTranslationX(mPosX - mTempButton.getWidth()/2.0F);
				mTempButton.setTranslationY(mPosY - mTempButton.getHeight()/2.0F);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				setDisableIntercept(mPosX, mPosY);
				break;
			}			
		}
		return ret;		
	}
    /**
     * Enables Intercept and shows the button centered on the touched position.
     * @param button MyButton which pressed on touch.
     * @param callback ActivityLayoutTouchUpCallback
     */
	public void setEnableIntercept(MyButton button, ActivityLayoutTouchUpCallback callback) {
		mActivityLayoutTouchUpCallback = callback;
        mIsIntercept = true;
        mTempButton = button;
    	// The button is added to this layout for dragging. A button that already has a parent
    	// would make addView throw.
    	addView(mTempButton);
		mTempButton.setTranslationX(mPosX - mTempButton.getWidth()/2.0F);
		mTempButton.setTranslationY(mPosY - mTempButton.getHeight()/2.0F);		
	}
	/**
	 * Disables Intercept and removes the button from this layout.
     * @param posX Touched location X-axis.
     * @param posY Touched location Y-axis.
	 */	
	public void setDisableIntercept(float posX, float posY) {
		mIsIntercept = false;
        if (mTempButton != null) {
            removeView(mTempButton);
        	// The callback is required once intercept is enabled. The reported rect is the layout
        	// frame shifted to centre on the last touch, using integer half-sizes.
        	mActivityLayoutTouchUpCallback.touchUp(new Rect(
					(int)(mTempButton.getLeft() + mPosX - mTempButton.getWidth()/2),
					(int)(mTempButton.getTop() + mPosY - mTempButton.getHeight()/2),
					(int)(mTempButton.getRight() + mPosX - mTempButton.getWidth()/2),
					(int)(mTempButton.getBottom() + mPosY - mTempButton.getHeight()/2)), 
					mTempButton);
        }
        // Cleared after the callback, so getPressedButton returns null once the drag ends.
        mTempButton = null;
	}
	/**
	 * Initialize setOnTouchListener.
	 */
	private void initLayout() {
    	// The onTouch path handles events after the intercept has taken the gesture, so DOWN and
    	// MOVE here also update the position and notify touchMove.
    	setOnTouchListener(new OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			boolean ret = false;
    			if (mIsIntercept) {
	    			mPosX = event.getX();
	    			mPosY = event.getY();    			
	    			switch (event.getAction()) {
	    			case MotionEvent.ACTION_DOWN:
	    			case MotionEvent.ACTION_MOVE:
	    				mTempButton.setTranslationX(mPosX - mTempButton.getWidth()/2.0F);
	    				mTempButton.setTranslationY(mPosY - mTempButton.getHeight()/2.0F);	    				
						// Every move reports the dragged button's centred rect so the activity
						// layout can track the drop target.
						mActivityLayoutTouchUpCallback.touchMove(new Rect(
									(int)(mTempButton.getLeft() + mPosX - mTempButton.getWidth()/2),
									(int)(mTempButton.getTop() + mPosY - mTempButton.getHeight()/2),
									(int)(mTempButton.getRight() + mPosX - mTempButton.getWidth()/2),
									(int)(mTempButton.getBottom() + mPosY - mTempButton.getHeight()/2)));	    				
						ret = true;
	    				break;
	    			case MotionEvent.ACTION_CANCEL:
	    			case MotionEvent.ACTION_UP:
	    				setDisableIntercept(mPosX, mPosY);
	    				break;
	    			}
    			}    			
    			return ret;
    		}
    	});    	
    }
    /**
     * Returns a Temp Button which pressed on touch.
     */
    public MyButton getPressedButton() {
    	return mTempButton;
    }
}
