/*
 * Abstract base for the effect thumbnail buttons. It inflates the thumbnail layout into itself,
 * fills in the icon image and label through initButton, and routes touches through a
 * DefaultButtonsListener built in setTouchCallback. Every constructor calls init, which runs
 * initButton with id -1 and no icon or text, so the child views are found but left blank until the
 * caller's own initButton.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.mimage.gear360editor.R;

import java.util.ArrayList;

public abstract class DefaultButtonFrame extends LinearLayout
{
	protected Context mContext = null;

	private DefaultButtonsListener mDefaultButtonListener = null;
	
	private int mId = -1;
	private Bitmap mIcon = null;

	private int mTextId = -1;
	private String mTextName = null;
	
	private ImageView mIconView = null;
	private TextView mTextView = null;
	
	private LinearLayout mLayout = null;
	
	public DefaultButtonFrame(Context context)
	{
		super(context);
		this.mContext = context;
		this.init();
	}

	public DefaultButtonFrame(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
		this.init();
		
	}
	
	public DefaultButtonFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.init();
	}
	
	public void init()
	{
		// Passing this frame as the root attaches the inflated children to it, and the returned
		// root is this frame itself.
		mLayout = (LinearLayout) inflate(mContext, R.layout.effect_manager_thumbnail, this);			
		initButton(mId, mIcon, mTextName);

	}
	
	public void initButton(int buttonId, Bitmap icon, String textName)
	{
		this.mId = buttonId;
		this.mIcon = icon;
		this.mTextName = textName;
		mIconView = (ImageView) mLayout.findViewById(R.id.image);
		mTextView = (TextView) mLayout.findViewById(R.id.textview);

		// A recycled bitmap is skipped and the view keeps its current image. Likewise, a null name
		// leaves the label and content description unchanged.
		if (this.mIcon != null && !this.mIcon.isRecycled())
		{
			mIconView.setImageBitmap(mIcon);
		}
		
		if (this.mTextName != null)
		{
			this.setContentDescription(mTextName);
			mTextView.setText(mTextName);
			mTextView.setHorizontalFadingEdgeEnabled(true);

		}
	}
	
	/**
	 * Only drops references; the child views stay attached, so setCheckBoxVisibility can still
	 * find the checkbox.
	 */
	public void destroy()
	{
		this.mContext = null;
		
		this.mIconView = null;
		this.mTextView = null;
		
		this.mDefaultButtonListener = null;
		this.mIcon = null;

	}
	
	public void configurationChanged() {}
	
	/**
	 * The listener receives the same list object the manager reorders, so it sees the current
	 * order.
	 */
	public void setTouchCallback(DefaultButtonsListener.DefaultTouchInterface callback, ArrayList<MyButtonInterface> buttons)
	{
		mDefaultButtonListener = new DefaultButtonsListener(mContext, buttons, callback);
		this.setOnTouchListener(mDefaultButtonListener);
	}
	
	protected void setCheckBoxVisibility(int visibility)
	{
		if (mLayout != null)
		{
			CheckBox checkbox = (CheckBox) mLayout .findViewById(R.id.checkbox);

			if (checkbox != null)
			{
				if (checkbox.getVisibility() != visibility)
				{
					checkbox.setVisibility(visibility);
				}
			}
		}
	}
	
	public int getButtonId() {
		return mId;
	}
	
	public Bitmap getButtonIcon() {
		return mIcon;
	}
	
	public int getTextId()
	{
		return mTextId;
	}


}
