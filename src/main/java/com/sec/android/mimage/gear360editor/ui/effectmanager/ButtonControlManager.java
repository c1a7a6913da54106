/*
 * Manages a grid of effect thumbnail buttons that the user can reorder by long-pressing and
 * dragging. addButton appends each button to mButtonList and links it to its left neighbour.
 * setButtonsPos lays the list out as square cells and rebuilds the left/right links. A long press
 * swaps the pressed button for a NullButton placeholder, which slides through the list as the drag
 * moves; touch-up puts the button into the placeholder's final slot. init must run before
 * addButton, because it looks up the views the buttons are added to.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.util.Utils;

import java.util.ArrayList;

public class ButtonControlManager implements MyButton.ButtonChangeCallback {
	private static final String TAG = "PEDIT_ButtonControlManager";
	
	private Context mContext = null;
	
	private TogglableScrollView mScrollView = null;
	
	private FrameLayout mBtnCtrlLayout = null;

	private SelectedButtonLayout mOverflowBtnCtrlLayout = null;
	private ArrayList<MyButtonInterface> mButtonList = null;
	private NullButton mNullButton = null;
	
	private View mDoneBtn = null;
	
	/**
	 * Set true once a drag shifts buttons, or by MyButton through setChange. It is read through
	 * isButtonUpdated.
	 */
	private boolean mIsButtonChanged = false;
	
	private final int THUMB_WIDTH_L;
	private final int THUMB_WIDTH_P;
	private final int THUMB_HEIGHT_L;
	private final int THUMB_HEIGHT_P;
	
	public ButtonControlManager(Context context) {
		mContext = context;
		
		mButtonList = new ArrayList<MyButtonInterface>();
		THUMB_WIDTH_L = (int) mContext.getResources().getDimension(R.dimen.effect_manager_thumbnail_layout_width_height_l);
		THUMB_WIDTH_P = (int) mContext.getResources().getDimension(R.dimen.effect_manager_thumbnail_layout_width_height_p);
		
		THUMB_HEIGHT_L = (int) mContext.getResources().getDimension(R.dimen.effect_manager_thumbnail_layout_width_height_l);
		THUMB_HEIGHT_P = (int) mContext.getResources().getDimension(R.dimen.effect_manager_thumbnail_layout_width_height_p);
	}
	
	/**
	 * mContext must be an Activity whose layout holds these three views. addButton and the drag
	 * callbacks use them, so this runs before any button is added.
	 */
	public void init(View doneBtn) {
		mDoneBtn = doneBtn;

		mScrollView = (TogglableScrollView) ((Activity) mContext).findViewById(R.id.scroll_layout);
		mOverflowBtnCtrlLayout = (SelectedButtonLayout) ((Activity) mContext).findViewById(R.id.activity_layout);
		mOverflowBtnCtrlLayout.setPadding(0, 0, 0, 4);
		mBtnCtrlLayout = (FrameLayout) ((Activity) mContext).findViewById(R.id.button_control_layout);
	}
	
	/**
	 * Drops the context and views and calls destroy on every button, so every button must be a
	 * DefaultButtonFrame subclass. Afterwards mButtonList is null, so addButton can no longer be
	 * called.
	 */
	public void destroy() {
		mContext = null;
		
		mBtnCtrlLayout.removeAllViews();
		mBtnCtrlLayout = null;
		
		for(MyButtonInterface button : mButtonList) {
			((DefaultButtonFrame)button).destroy();
		}
		
		mButtonList = null;
	}
	
	/**
	 * Appends a MyButton to the end of the list and links it both ways to the previous last
	 * button, so the buttons form a doubly linked chain in list order.
	 */
	public void addButton(int buttonId, int index, Bitmap icon, String textName, boolean use) {
		int idx = mButtonList.size();
		MyButton button = new MyButton(mContext);
		button.setButtonChangeCallback(this);

		mButtonList.add(button);
		
		button.initButton(buttonId, icon, textName);
		button.setChecked(use);
		button.setDoneBtn(mDoneBtn);
		
		// The first button has no left neighbour; each later one links to whatever is last in the
		// list at this moment.
		if (idx == 0) {
			button.setLeftButton(null);
		} else {
			MyButtonInterface leftBtn = mButtonList.get(idx - 1);
			button.setLeftButton(leftBtn);
			leftBtn.setRightButton(button);
		}
		
		if (buttonId == 4097) {
			button.setSoundEffectsEnabled(false);
		}
		
		button.setTouchCallback(new DefaultButtonsListener.DefaultTouchInterface() {
			
			@Override
			public void TouchFunction(View v, MotionEvent event) {
				if (v instanceof MyButton)
				{
					((MyButton)v).touchFunction(v, event);
				}
			}
			
			@Override
			public void TouchFunction(View v) {
				
			}
			
			@Override
			public void GestureLongPress(View v) {
				Log.d(TAG, " GestureLongPress in button control mananger ");
				int idx;
				// A placeholder takes the pressed button's slot while it is dragged
				mNullButton = new NullButton(mContext);
				MyButtonInterface button = (MyButtonInterface) v;
				idx = mButtonList.indexOf(button);
	
				mNullButton.initButton(-65536, null, null);
				mNullButton.copyButtonsNPosition(button);
				
				// The placeholder takes over the pressed button's left/right links, and the
				// pressed button has no links while it is dragged.
				changeNearButtonInfo(button, mNullButton);
				Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
				
				button.setCurrentPosition(r);
				mBtnCtrlLayout.removeView(v);
				mBtnCtrlLayout.addView(mNullButton);
			
				mNullButton.setCheckBoxVisibility(View.INVISIBLE);
				// Replacing the button at the same index keeps the list order, so the placeholder
				// now occupies the dragged button's slot for shifting and grid purposes.
				mButtonList.set(idx, mNullButton);
				
				// The layout is looked up here only if init has not already set it.
				if (mOverflowBtnCtrlLayout == null)
				{
					mOverflowBtnCtrlLayout = (SelectedButtonLayout) ((Activity) mContext).findViewById(R.id.activity_layout);
					mOverflowBtnCtrlLayout.measure(View.MeasureSpec.AT_MOST, View.MeasureSpec.AT_MOST);
				}
				mNullButton.setLeftBarColor_Move(mNullButton.getLeft());
				if (mOverflowBtnCtrlLayout != null)
				{
					// From here the activity layout intercepts touches for the dragged button and
					// reports them through the callbacks below.
					mOverflowBtnCtrlLayout.setEnableIntercept((MyButton)v, new SelectedButtonLayout.ActivityLayoutTouchUpCallback() {
						
						@Override
						public void touchDown(Rect buttonPos) {
							Log.d(TAG, " touchDown in button control mananger ");
							// Scrolling is switched off while the finger is down, so the drag
							// gesture is not taken as a scroll.
							if (mScrollView != null)
							{
								mScrollView.setScrollable(false);
							}
						}
						
						@Override
						public void touchUp(Rect r, MyButton button) {
							Log.d(TAG, " touchUp in button control mananger ");
							r.offset(mBtnCtrlLayout.getLeft(), mBtnCtrlLayout.getTop());
							int buttonIdx = mButtonList.indexOf(mNullButton);
							
							button.copyButtonsNPosition(mNullButton);
							changeNearButtonInfo(mNullButton, button);
							button.setTranslationX(0);
							button.setTranslationY(0);
							button.setLeft(mNullButton.getCurrentPosition().left);
							button.setTop(mNullButton.getCurrentPosition().top);
							button.setRight(mNullButton.getCurrentPosition().right);
							button.setBottom(mNullButton.getCurrentPosition().bottom);
							
							mNullButton.setCheckBoxVisibility(View.VISIBLE);
							mNullButton.setLeftBarColor_Up();
							mBtnCtrlLayout.removeView(mNullButton);
							mBtnCtrlLayout.addView(button);
							
							mButtonList.set(buttonIdx, button);
							mButtonList.remove(mNullButton);
							
							mNullButton.destroy();
							mNullButton = null;
							
							if (mScrollView != null)
							{
								mScrollView.setScrollable(true);
							}
						}
						
						@Override
						public void touchMove(Rect selectedButtonPos) {
							Log.d(TAG, " touchMove in button control mananger ");
							if (mScrollView != null)
							{
								mScrollView.setScrollable(false);

								// Auto-scrolls so the dragged rectangle stays visible. With
								// scrollY 200 and a top of 150, it scrolls by -50; a bottom that
								// passes the viewport's lower edge scrolls down by the overshoot.
								if (selectedButtonPos.top - mScrollView.getScrollY() < 0)
								{
									mScrollView.scrollBy(0, selectedButtonPos.top - mScrollView.getScrollY());
								}
								else if (selectedButtonPos.bottom - mScrollView.getScrollY() > mScrollView.getHeight())
								{
									mScrollView.scrollBy(0, selectedButtonPos.bottom - mScrollView.getScrollY() - mScrollView.getHeight());
								}
							}
							// Shifts the rectangle by the button layout's left/top offset before
							// it is compared with the buttons' current positions.
							selectedButtonPos.offset(mBtnCtrlLayout.getLeft(), mBtnCtrlLayout.getTop());
							float maxBoundary = 0;
							MyButtonInterface boundaryButton = null;
							mNullButton.setLeftBarColor_Move(mNullButton.getLeft());
							// Looks for the button the drag overlaps most. If any button is still
							// animating from an earlier shift, this whole move event is ignored,
							// so shifts do not stack.
							for(MyButtonInterface candidate : mButtonList) {
								if (candidate.runningAnimation()) {
									return;
								}
								Rect buttonRect = candidate.getCurrentPosition();
								
								if (Rect.intersects(buttonRect, selectedButtonPos)) {
									int boundary_x = 0;
									int boundary_y = 0;

									// boundary_x * boundary_y is the overlap area, measured from
									// whichever corner of the dragged rectangle lies inside the
									// candidate. For example, candidate (0,0,100,100) and dragged
									// (60,70,160,170) give (60-100)*(70-100)=1200, a 40 by 30
									// overlap. If no corner is inside, the score stays 0 and the
									// candidate cannot win.
									if (buttonRect.contains(selectedButtonPos.left, selectedButtonPos.top)) {
										boundary_x = selectedButtonPos.left - buttonRect.right;
										boundary_y = selectedButtonPos.top - buttonRect.bottom;
									} else if (buttonRect.contains(selectedButtonPos.right, selectedButtonPos.top)) {
										boundary_x = selectedButtonPos.right - buttonRect.left;
										boundary_y = selectedButtonPos.top - buttonRect.bottom;
									} else if (buttonRect.contains(selectedButtonPos.right, selectedButtonPos.bottom)) {
										boundary_x = selectedButtonPos.right - buttonRect.left;
										boundary_y = selectedButtonPos.bottom - buttonRect.top;
									} else if (buttonRect.contains(selectedButtonPos.left, selectedButtonPos.bottom)) {
										boundary_x = selectedButtonPos.left - buttonRect.right;
										boundary_y = selectedButtonPos.bottom - buttonRect.top;
									}
									if (maxBoundary < Math.abs(boundary_x * boundary_y)) {
										maxBoundary = Math.abs(boundary_x * boundary_y);
										boundaryButton = candidate;
									}
								}
							}
							if (boundaryButton != null) {
								int buttonIdx = mButtonList.indexOf(boundaryButton);
								int nullButtonIdx = mButtonList.indexOf(mNullButton);
									
								// Nothing shifts when the best match is the placeholder itself, or
								// when either one is missing from the list.
								if (buttonIdx != nullButtonIdx && buttonIdx > -1 && nullButtonIdx > -1) {
									int i = 0;
									// The target lies after the placeholder, so every button
									// between them moves one slot left and the placeholder takes
									// the target's position. For example, [A,N,B,C] dragged over C
									// becomes [A,B,C,N].
									if (buttonIdx > nullButtonIdx) {
										for (i = buttonIdx; i >= nullButtonIdx; i--) {
											MyButtonInterface button = mButtonList
													.get(i);
										
											if (button instanceof NullButton) {
												button.setMovePosition(boundaryButton.getCurrentPosition());
											} else {
												button.moveToLeft();
											}
										}
										// The index range always holds at least two entries, so
										// any shift marks the list changed and enables the done
										// button.
										boolean isMoveStart = false;
										for (i = buttonIdx; i >= nullButtonIdx; i--) {
											MyButtonInterface button = mButtonList.get(i);
											button.startAnimation();
											
											isMoveStart = true;
										}
										
										if (isMoveStart) {
											mIsButtonChanged = isMoveStart;
											mDoneBtn.setEnabled(true);
										}
										// Unlinks the placeholder from its old neighbours, then
										// splices it into the chain just right of the target
										// button.
										MyButtonInterface leftButton = mNullButton.getLeftButton();
										MyButtonInterface rightButton = mNullButton.getRightButton();
										
										if (leftButton != null ) {
											leftButton.setRightButton(rightButton);
										}
										if (rightButton != null ) {
											rightButton.setLeftButton(leftButton);
										}
										mNullButton.setLeftButton(boundaryButton);
										mNullButton.setRightButton(boundaryButton.getRightButton());
										
										rightButton = boundaryButton.getRightButton();
										if (rightButton != null) {
											rightButton.setLeftButton(mNullButton);
										}
										boundaryButton.setRightButton(mNullButton);
									} else {
										for (i = buttonIdx; i <= nullButtonIdx; i++) {
											MyButtonInterface button = mButtonList
													.get(i);
									
											if (button instanceof NullButton) {
												button.setMovePosition(boundaryButton.getCurrentPosition());
											} else {
												button.moveToRight();
											}
										}
										boolean isMoveStart = false;
										for (i = buttonIdx; i <= nullButtonIdx; i++) {
											MyButtonInterface button = mButtonList.get(i);
											button.startAnimation();
											isMoveStart = true;
										}
										if (isMoveStart) {
											mIsButtonChanged = isMoveStart;
											mDoneBtn.setEnabled(true);
										}
										
										MyButtonInterface leftButton = mNullButton.getLeftButton();
										MyButtonInterface rightButton = mNullButton.getRightButton();
										
										if (leftButton != null ) {
											leftButton.setRightButton(rightButton);
										}
										if (rightButton != null ) {
											rightButton.setLeftButton(leftButton);
										}
										mNullButton.setRightButton(boundaryButton);
										mNullButton.setLeftButton(boundaryButton.getLeftButton());
										
										leftButton = boundaryButton.getLeftButton();
										if (leftButton != null) {
											leftButton.setRightButton(mNullButton);
										}
										boundaryButton.setLeftButton(mNullButton);
									}
									// Removing first shifts later indices down by one. Reinserting
									// at buttonIdx therefore puts the placeholder right after the
									// target when it lay after, and into the target's old slot
									// when it lay before.
									mButtonList.remove(mNullButton);
									mButtonList.add(buttonIdx, mNullButton);
								}
							}
						}
					});
				}
			}
		}, mButtonList);
		
		// The button is added with wrap-content size; its cell rectangle is assigned separately by
		// setButtonsPos.
		mBtnCtrlLayout.addView(button, new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

	}
	
	/**
	 * Hands button1's place in the chain to button2: button1's neighbours now point at button2,
	 * and button1 is left unlinked. button2's own links are not set here.
	 */
	private void changeNearButtonInfo(MyButtonInterface button1, MyButtonInterface button2) {
		MyButtonInterface leftButton = button1.getLeftButton();
		MyButtonInterface rightButton = button1.getRightButton();
		
		if (leftButton != null) {
			leftButton.setRightButton(button2);
		}
		
		if (rightButton != null) {
			rightButton.setLeftButton(button2);
		}
		button1.setLeftButton(null);
		button1.setRightButton(null);
	}
	
	/**
	 * Gives each button a square cell in row-major order and rebuilds the neighbour links from
	 * list order. A cell is a sixth of the window width minus the gap in landscape, and a quarter
	 * in portrait. The column count is the display width divided by the cell size. With both
	 * widths 1080 and a gap of 40 in portrait, cells are 260 pixels and there are 4 columns, so
	 * the sixth button lands at column 1, row 1, offset (260,260).
	 */
	public void setButtonsPos() {
		Point size = new Point();
		((EffectManagerActivity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
		int width = size.x;
		int gap = mContext.getResources().getDimensionPixelSize(R.dimen.effect_manager_gap_buttons);
		int buttonWidth;
		int buttonHeight;
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			buttonWidth = (Utils.getWindowWidth(mContext) - gap) / 6;
			buttonHeight = (Utils.getWindowWidth(mContext) - gap) / 6;
		} else {
			buttonWidth = (Utils.getWindowWidth(mContext) - gap) / 4; 
			buttonHeight = (Utils.getWindowWidth(mContext) - gap) / 4; 
		}
		int collum = width / buttonWidth;
		Rect r;
		int i = 0;
		if (mButtonList != null) {
			for (MyButtonInterface button : mButtonList) {
				r = new Rect();
				int row = i / collum;
				
				int currentCol = i % collum;
				
				r.set(0, 0, buttonWidth, buttonHeight);
				r.offset(currentCol * r.right, row * r.bottom);

				button.setCurrentPosition(r);
				
				int idx = mButtonList.indexOf(button);
				
				// A single button has no right neighbour.
				if (idx == 0) {
					button.setRightButton(idx + 1 < mButtonList.size() ? mButtonList.get(idx + 1) : null);
				} else if (idx == mButtonList.size() - 1) {
					// The last button gets only a left link; the middle buttons get both.
					button.setLeftButton(mButtonList.get(idx - 1));
				} else {
					button.setLeftButton(mButtonList.get(idx - 1));
					button.setRightButton(mButtonList.get(idx + 1));
				}
				i++;
			}
			
			// The container is made as tall as the bottom of the last cell, which sits in the
			// lowest row because cells fill row by row.
			if (mButtonList.size() > 0) {
				r = mButtonList.get(mButtonList.size() - 1).getCurrentPosition();
				FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, r.bottom);
					mBtnCtrlLayout.setLayoutParams(l);
			}
		}
	}
	
	public ArrayList<MyButtonInterface> getButtonList()
	{
		return mButtonList;
	}
	
	public NullButton getNullBtn() {
		return mNullButton;
	}
	
	public boolean isButtonUpdated() {
		return mIsButtonChanged;
	}

	/**
	 * Called by MyButton through ButtonChangeCallback to set or clear the changed flag.
	 */
	@Override
	public void setChange(boolean isChange) {
		mIsButtonChanged = isChange;

	}

}
