/*
 * Serves as a checkable thumbnail tile that can slide between slots in a row of buttons. A touch
 * released inside the tile, or an Enter or D-pad center key release, flips the checkbox against
 * its state at press time; if a done button was set, it then enables that button and reports the
 * change. Each tile keeps its own current slot and a target slot. Callers link left and right
 * neighbours, pick a target with moveToLeft, moveToRight or setMovePosition, then call
 * startAnimation, which slides the tile over 150 ms and commits the target as the new current
 * slot. initButton must run before touch, layout or position calls, because it creates the
 * checkbox reference and both rectangles.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.states.effects.EffectsDBHelper;
import com.sec.android.mimage.gear360editor.util.Utils;

import java.util.ArrayList;

/**
 * This class implements MyButtonInterface.
 * It handles a TouchEvent callback for selected buttons.
 * It also handles a move to right or move to left.
 * It creates ButtonFrame for Effect Manager Activity.
 */
public class MyButton extends DefaultButtonFrame implements MyButtonInterface {

	/**
	 * When null, toggling the checkbox neither enables a done button nor fires the change
	 * callback.
	 */
	private View mDoneBtn = null;
	private MyButtonInterface mLeftButton = null;
	private MyButtonInterface mRightButton = null; 
	private Animation mAnimation = null;
	/**
	 * True from startAnimation until the animation ends, so callers can avoid starting overlapping
	 * moves.
	 */
	private boolean mRunningAnimation = false;
	/**
	 * Slot in parent coordinates; created in initButton and set to null in destroy.
	 */
	private Rect mCurrentPos = null;
	private Rect mMoveToPos = null;
	private FrameLayout mBtnThumnail = null;
	private CheckBox mCheckBox = null;
	/**
	 * Checkbox selection taken at press time and shared by the touch and key paths, so the release
	 * always toggles the pre-press state.
	 */
	private boolean mIsSelected = false;
	ButtonChangeCallback mButtonChangeCallback;

	public interface ButtonChangeCallback {
		/**
		 * Called when the button's selection changed.
		 * @param TF true if something changed false if not changed.
		 */
		void setChange(boolean TF);
	}
	
	public void setButtonChangeCallback(ButtonChangeCallback callback){
		mButtonChangeCallback = callback;
	}
	
	@Override
	public void reloadLayout() {
		super.init();
	}

	
	public MyButton(Context context) {
		super(context);
	}

	/**
	 * It handles a TouchEvent callback for selected buttons.
	 */
	public void touchFunction(View v, MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsSelected = mCheckBox.isSelected();			
			mCheckBox.setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
			mCheckBox.setPressed(true);
			break;
		case MotionEvent.ACTION_UP:
			mCheckBox.setPressed(false);
			// ev.getX is relative to the view, so adding getLeft puts it in parent coordinates.
			// For example, with left 100 and width 80, a release at x 90 tests 190, which falls
			// outside 100 to 180, so the toggle is skipped.
			RectF frame = new RectF(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());			
			if(frame.contains(v.getLeft()+ev.getX(),v.getTop()+ev.getY())){
				mCheckBox.setSelected(!mIsSelected);
				mCheckBox.setChecked(!mIsSelected);
				if (mDoneBtn != null) {
					if(mButtonChangeCallback != null){
						mButtonChangeCallback.setChange(true);
					}
					mDoneBtn.setEnabled(true);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mCheckBox.setPressed(false);
			break;
		}		
	}
	@Override
	public void initButton(int id, Bitmap b, String text) {
		super.initButton(id, b, text);
		
		mCheckBox = (CheckBox) findViewById(R.id.checkbox);
		mBtnThumnail = (FrameLayout) findViewById(R.id.thumbnail_layout);
		
		// Use a software layer when GPU filters aren't supported.
		if (!EffectsDBHelper.isGPUFilterSupported(mContext)) {
			mBtnThumnail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// The checkbox is only hidden here; touch and key releases still flip its checked state.
		if( id == 4097){
			mCheckBox.setVisibility(View.GONE);
		}
		// The button tint depends on this theme and device check, but the background tint is
		// always applied.
		if(!Utils.isThemeInstalled(mContext) || Utils.isA9Device())
			mCheckBox.setButtonTintList( ColorStateList.valueOf(getResources().getColor(R.color.winset_checkbox_on_tint_color)));
        mCheckBox.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.winset_checkbox_background_tint_color)));
		// Must follow the findViewById lookup above, since onkey dereferences mBtnThumnail.
		onkey(); 	
		// Until these exist, onLayout and every position method would throw.
		mCurrentPos = new Rect();
		mMoveToPos = new Rect();	
		
	}

	/**
	 * Update layout of its child views.
	 */
	public void updateLayout() {
		int marginToSide = mContext.getResources().getDimensionPixelSize(R.dimen.effect_manager_gap_buttons);
		int thumbWidth, thumbHeight;
		// Portrait fits four tiles with five gaps, and landscape fits six tiles with seven. For
		// example, width 1080 with gap 20 gives (1080 - 100) / 4 = 245; width 1920 gives 1780 / 6
		// = 296 after integer division.
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			thumbWidth = (Utils.getWindowWidth(mContext) - marginToSide * 5) / 4;
		} else {
			thumbWidth = (Utils.getWindowWidth(mContext) - marginToSide * 7) / 6;
		}
		thumbHeight = thumbWidth;
		
		// findViewById on a view returns the view itself when the id is its own, so these are the
		// thumbnail frame's own params; the cast requires its parent to be a LinearLayout.
		LinearLayout.LayoutParams btn_lp = (LinearLayout.LayoutParams) mBtnThumnail.findViewById(R.id.thumbnail_layout).getLayoutParams();
		btn_lp.width = thumbWidth;
		btn_lp.height = thumbHeight ;
		
		FrameLayout.LayoutParams layout_lp = (FrameLayout.LayoutParams) mCheckBox.getLayoutParams();
		layout_lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.effect_manager_thumbnail_check_box_width);
		layout_lp.height = mContext.getResources().getDimensionPixelSize(R.dimen.effect_manager_thumbnail_check_box_width);
		int paddingLeft = mContext.getResources().getDimensionPixelSize(R.dimen.effect_manager_thumbnail_check_box_padding_left);
		int paddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.effect_manager_thumbnail_check_box_padding_top);
		mCheckBox.setLayoutParams(layout_lp);
		mCheckBox.setPadding(paddingLeft, paddingTop, 0, 0);
		
		((TextView)mBtnThumnail.findViewById(R.id.textview)).setTextAppearance(R.style.effect_manager_text_style);		
		
		
		// The image and the gradient overlay take the same square size as the frame.
		FrameLayout.LayoutParams thumb_lp = (FrameLayout.LayoutParams) mBtnThumnail.findViewById(R.id.image).getLayoutParams();
		thumb_lp.width = thumbWidth;		
		thumb_lp.height = thumbHeight;
		FrameLayout.LayoutParams gradiation_lp = (FrameLayout.LayoutParams) mBtnThumnail.findViewById(R.id.icon_gradiation).getLayoutParams();
		gradiation_lp.width = thumbWidth;		
		gradiation_lp.height = thumbHeight;
		gradiation_lp.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.sub_bottom_background_margin_bottom);
		gradiation_lp.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.sub_bottom_effect_background_margin_top);
		mBtnThumnail.findViewById(R.id.icon_gradiation).setLayoutParams(gradiation_lp);

	}

	/**
	 * Set's UI about for thumbnail's selected.
	 */
	private void onkey(){
		mBtnThumnail.setBackgroundResource(R.drawable.btn_submenu_icon_popup);
		mBtnThumnail.setFocusable(true);	
		mBtnThumnail.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Other keys fall through. Returning false leaves even handled keys unconsumed, so
				// default key handling still runs.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
					switch(event.getAction()){
					case KeyEvent.ACTION_DOWN:
						mIsSelected = mCheckBox.isSelected();
						mCheckBox.setPressed(true);
						// Clears the frame's press state so that only the checkbox shows as
						// pressed.
						mBtnThumnail.setPressed(false);
						break;
					// Unlike the touch path, a key release toggles without any bounds test.
					case KeyEvent.ACTION_UP:
						mCheckBox.setSelected(!mIsSelected);
						mCheckBox.setChecked(!mIsSelected);
						mCheckBox.setBackgroundResource(R.drawable.tw_btn_check_bg_mtrl);
						mCheckBox.setPressed(false);
						if (mDoneBtn != null) {
							if(mButtonChangeCallback != null){
								mButtonChangeCallback.setChange(true);
							}
							mDoneBtn.setEnabled(true);
						}
						break;
					}
				}
				return false;
			}
		});
	
	}

	@Override
	public void destroy() {
		// After this, position methods and touch toggling throw because their fields are null,
		// while isChecked and setChecked quietly do nothing.
		super.destroy();
		mCurrentPos = null;
		mMoveToPos = null;
		mLeftButton = null;
		mRightButton = null;
		mCheckBox = null;
	}

	@Override
	public void configurationChanged() {
		super.configurationChanged();
	}

	@Override
	public void setTouchCallback(DefaultButtonsListener.DefaultTouchInterface callback, ArrayList<MyButtonInterface> _list) {
		super.setTouchCallback(callback, _list);
	}
	/**
	 * Define the size of it's child view and layout them.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// On a layout change, the bounds snap back to the tracked slot, so a parent relayout does
		// not undo a move.
		if (changed) {
			setLeft(mCurrentPos.left);
			setTop(mCurrentPos.top);
			setRight(mCurrentPos.right);
			setBottom(mCurrentPos.bottom);
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	/**
	 * Copy a button's position from another button.
	 */
	@Override
	public void copyButtonsNPosition(MyButtonInterface other) {
		// Neighbours are shared references, but the position is copied by value through
		// getCurrentPosition.
		setLeftButton(other.getLeftButton());
		setRightButton(other.getRightButton());
		setCurrentPosition(other.getCurrentPosition());
	}
	/**
	 * Returns a left button.
	 */
	@Override
	public MyButtonInterface getLeftButton() {
		return mLeftButton;
	}

	/**
	 * Set a left button.
	 */
	@Override
	public void setLeftButton(MyButtonInterface other) {
		mLeftButton = other;
	}
	/**
	 * Returns a right button.
	 */
	@Override
	public MyButtonInterface getRightButton() {
		return mRightButton;
	}
	/**
	 * Set a right button.
	 */
	@Override
	public void setRightButton(MyButtonInterface other) {
		mRightButton = other;
	}
	/**
	 * Returns whether it is currently animating.
	 */
	@Override
	public boolean runningAnimation() {
		return mRunningAnimation;
	}
	/**
	 * Give place to move of this button.
	 */
	@Override
	public void setMovePosition(Rect position) {
		mMoveToPos.set(position.left, position.top, position.right, position.bottom);
	}
	/**
	 * Give place to move to left of this button, mMoveToPos will be a position of left button.
	 */
	@Override
	public void moveToLeft() {
		// With no left neighbour, the target stays as last set, so a following startAnimation
		// moves there.
		if (mLeftButton != null) { 
			mMoveToPos.set(mLeftButton.getCurrentPosition());
		}
	}
	/**
	 * Give place to move to right of this button, mMoveToPos will be a position of right button.
	 */
	@Override
	public void moveToRight() {
		if (mRightButton != null) {
			mMoveToPos.set(mRightButton.getCurrentPosition());
		}
	}
	/**
	 * Returns whether button's selected or not.
	 */
	public boolean isChecked() {
		// Returns false when the checkbox is absent, that is, before initButton or after destroy.
		boolean ret = false;
		if(mCheckBox != null) {
			ret = mCheckBox.isSelected();
		}
		return ret;
	}
	/**
	 * Set button's selectd true or false.
	 */
	public void setChecked(boolean ischeck) {
		if (mCheckBox != null) {
			mCheckBox.setSelected(ischeck);
			mCheckBox.setChecked(ischeck);
			mCheckBox.setBackgroundResource(R.drawable.tw_btn_check_bg_mtrl);			
		}
	}
	
	/**
	 * Move a Button to moving place(mMoveToPos).
	 */	
	@Override
	public void startAnimation() {
		mRunningAnimation = true;
		
		// The deltas are relative to the current slot. For example, current left 300 and target
		// left 100 give a slide of -200 on x.
		mAnimation = new TranslateAnimation(0, mMoveToPos.left - mCurrentPos.left, 0, mMoveToPos.top - mCurrentPos.top);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mRunningAnimation = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Guards against destroy having cleared the rectangles before the animation
				// finished.
				if ((mMoveToPos != null) && (mCurrentPos != null)) {
					setLeft(mMoveToPos.left);
					setTop(mMoveToPos.top);
					setRight(mMoveToPos.right);
					setBottom(mMoveToPos.bottom);
					// The slot is committed only at the end, so getCurrentPosition reports the old
					// slot while the tile is moving.
					mCurrentPos.set(mMoveToPos);
				}
				mRunningAnimation = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		
		mAnimation.setFillEnabled(true);
		mAnimation.setDuration(150);
		startAnimation(mAnimation);
	}
	/**
	 * Returns a button's current position.
	 */	
	@Override
	public Rect getCurrentPosition() {
		// Returns a copy, so callers cannot change the tracked slot.
		return new Rect(mCurrentPos);
	}
	/**
	 * Set a button's current position.
	 */	
	@Override
	public void setCurrentPosition(Rect position) {
		mCurrentPos.set(position.left, position.top, position.right, position.bottom);
	}
	public void setDoneBtn(View v) {
		mDoneBtn = v;
	}
}
