/*
 * Runs a background-color picker popup that lives in the host Activity's layout, offering fourteen
 * chips, a round palette bitmap and a brightness bar. A palette touch samples a pixel, stores it
 * in colorHSVCurent and redraws the bar from that hue through makeBitmap; a bar touch samples
 * mColorHSVBitmap and writes the result into chip 14's background and tag. Each pick ends in
 * ColorPickerCallback.setCollageBackgroundColor, whose boolean result decides whether the chip
 * marker moves. Picker centers and the previous container widths are kept so configurationChanged
 * can rescale positions after rotation. setColorPickerCallback must be called before bar touches,
 * chip focus or rotation, since those paths call the callback without a null check.
 */
package com.sec.android.mimage.gear360editor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.states.bottomsticker.BottomSticker;
import com.sec.android.mimage.gear360editor.util.Utils;

/**
 * Apart from its instances' views, the only shared state is the static COLOR_ chip values, which
 * init overwrites through setBGColorForDream each time it runs.
 */
public class CollageColorPicker {
	private static final String TAG = "PE360_CollageColorPicker";

	private Context mContext = null;
	/**
	 * Same object as mContext; the constructor casts it, so the context passed in must be an
	 * Activity or construction throws ClassCastException.
	 */
	private Activity mAct = null;
	private LinearLayout mColorPickerLayout = null;
	private RelativeLayout mColorPalette = null;
	private RelativeLayout mColorHSV = null;

	/**
	 * Container of the chips; setSelected uses its width to place the marker in right-to-left
	 * layouts.
	 */
	private RelativeLayout mColorPickerColor = null;
	private LinearLayout mColorChipPicker = null;// marker around the selected color chip
	private LinearLayout mColorPalettePicker = null; // circle light (when
														// user touch)
	private LinearLayout mColorValueHSVPicker = null;
	/**
	 * Chip 14, which holds the custom color: setCurrentColorOnTouch writes it to both the
	 * background and the tag, and the chip-14 paths read it back from the tag as an Integer.
	 */
	private LinearLayout mCurrentColorBtn = null;
	private View.OnTouchListener mOnTouchColorPalette = null;
	private View.OnFocusChangeListener focusChangeListener;
	private View.OnTouchListener mOnTouchColorHSV = null;// for color HSV
															// style

	private ColorPickerCallback mColorPickerCallback = null;

	/**
	 * Centers, not margins, of the two pickers in their containers, so setPickerPos(boolean) can
	 * scale them by the new/old width ratio after rotation.
	 */
	private int mColorPalettePickerLeft = 0;
	private int mColorPalettePickerTop = 0;
	private int mColorValueHSVPickerLeft = 0;

	/**
	 * Widths from before the latest configuration change; configurationChanged updates them only
	 * after the rescale has divided by them.
	 */
	private int _mColorPaletteWidth = 0;
	private int _mPickeraHSVWidth = 0;
	private Bitmap mColorPaletteBitmapOri = null;
	private Bitmap mColorPaletteBitmap = null;
	private Bitmap mColorHSVBitmap = null;
	/**
	 * Last color sampled from the palette, kept so the brightness bar can be rebuilt from it on
	 * rotation or after its bitmap was recycled.
	 */
	private int colorHSVCurent = 0xffffffff;// color to get color HSV

	private boolean isPickerPosShow = false; // last picker visibility, restored on rotation

	private int mCurrentColor = 0xffffffff;
	private int mPickerWidth = 0;
	private int mPickerHeight = 0;

	private int mPickeraHSVWidth = 0;

	/**
	 * Column in the bar bitmap that the bar picker points at, kept within 0..BITMAP_HSV_WIDTH-1 so
	 * getPixel never leaves the bitmap.
	 */
	private int mPositionXPickerHSV = 0;
	private int mColorPaletteWidth = 0;

	private int BITMAP_HSV_WIDTH = 0;
	private int BITMAP_HSV_HIGHT = 0;

	/**
	 * Both touch listeners set its mCurrBgColor to 0 on every event they receive.
	 */
	private BottomSticker mManager;

	public CollageColorPicker(Context context, BottomSticker manager) {
		this.mContext = context;
		mManager = manager;
		this.mAct = (Activity) mContext;
		init();
		// Old widths start equal to the new ones, so a rotation before any resize gives a scale of
		// 1.
		_mColorPaletteWidth = mColorPaletteWidth;
		_mPickeraHSVWidth = mPickeraHSVWidth;
		// Starts the bar picker on the last column, which in makeBitmap's wide gradient has the
		// highest brightness value.
		mPositionXPickerHSV = BITMAP_HSV_WIDTH - 1;
		updateLayouts();
	}

	public void setPickerDefault() {
		// Set default color position.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mColorPalettePicker
				.getLayoutParams();
		// Centers the palette picker: a 300 px palette and a 40 px picker give margins of 130, so
		// the picker center sits at 150.
		params.leftMargin = mColorPaletteWidth / 2 - mPickerWidth / 2;
		params.topMargin = mColorPaletteWidth / 2 - mPickerHeight / 2;
		mColorPalettePicker.setLayoutParams(params);
		// The stored center uses the view's layout width rather than mPickerWidth, which matches
		// the way setPickerPos(boolean) later removes it.
		mColorPalettePickerLeft = params.leftMargin + params.width / 2;
		mColorPalettePickerTop = params.topMargin + params.width / 2;

		params = (RelativeLayout.LayoutParams) mColorValueHSVPicker
				.getLayoutParams();
		// Puts the bar picker at the right end of the bar, matching the last-column start of
		// mPositionXPickerHSV.
		params.leftMargin = mPickeraHSVWidth - mPickerWidth;
		params.topMargin = 0;
		mColorValueHSVPicker.setLayoutParams(params);

		if (mColorPickerLayout != null) {
			setCurrentColorOnTouch(COLOR_01);
			setSelected(mColorPickerLayout
					.findViewById(R.id.collage_colorpicker_color_01));
			idSelectedColor = R.id.collage_colorpicker_color_01;
			ImageView img = (ImageView) mColorPickerLayout
					.findViewById(R.id.color_valuehsv);
			// Rebuilds the bar from 0xffffffff; this call also replaces mColorHSVBitmap, which the
			// sampling just below reads.
			img.setImageDrawable(makeBitmap(0xffffffff, BITMAP_HSV_WIDTH,
					BITMAP_HSV_HIGHT));
			// The bar color is only re-derived and reported while the palette picker is visible.
			if (mColorPalettePicker.getVisibility() == View.VISIBLE) {

				setCurrentColorOnTouch(mColorHSVBitmap.getPixel(
						mPositionXPickerHSV, 0));
				if (mColorPickerCallback != null) {
					mColorPickerCallback.setCollageBackgroundColor(mCurrentColor);
				}
			}
		}
		// params now refers to the bar picker, so this stores the bar picker's center.
		mColorValueHSVPickerLeft = params.leftMargin + params.width / 2;
	}

	/**
	 * Callers pass a null event only together with isShow false; the event is read only when the
	 * picker is shown.
	 */
	private void setPickerPos(MotionEvent e, boolean isShow

	) {
		isPickerPosShow = isShow;
		if (isShow == true) {
			mColorPalettePicker.setVisibility(View.VISIBLE);

			mColorValueHSVPicker.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mColorPalettePicker
					.getLayoutParams();

			params.leftMargin = (int) e.getX() - mPickerWidth / 2;
			params.topMargin = (int) e.getY() - mPickerHeight / 2;

			int R = mColorPaletteWidth / 2;
			// Squared distance from the palette center (R, R) to the picker center, compared with
			// the squared radius less half a picker, so the picker circle may not leave the round
			// palette.
			if ((R - mPickerWidth / 2 - params.topMargin)
					* (R - mPickerWidth / 2 - params.topMargin)
					+ (R - mPickerWidth / 2 - params.leftMargin)
					* (R - mPickerWidth / 2 - params.leftMargin) > (R
					- mPickerHeight / 2)
					* (R - mPickerHeight / 2)) {
				// Outside the circle, the margins are scaled toward the center along the touch
				// direction to pull the picker back inside the palette.
				double scale = (double) (R - mPickerWidth / 2)
						/ Math.sqrt((R - params.topMargin)
								* (R - params.topMargin) + (R - params.leftMargin)
								* (R - params.leftMargin));

				params.leftMargin = (int) (R - (R - params.leftMargin) * scale)
						- mPickerHeight / 2;
				params.topMargin = (int) (R - (R - params.topMargin) * scale)
						- mPickerHeight / 2;
			}

			// Final clamp to the square: with a 300 px palette and a 40 px picker, both margins
			// end up within 0..260.
			params.leftMargin = Math
					.min(Math.max(0, params.leftMargin), mColorPaletteWidth
							- mPickerWidth);
			params.topMargin = Math.min(Math.max(0, params.topMargin),
					mColorPaletteWidth - mPickerWidth);

			// Saves the center so a later rotation can rescale it.
			mColorPalettePickerLeft = params.leftMargin + params.width / 2;
			mColorPalettePickerTop = params.topMargin + params.width / 2;

			mColorPalettePicker.setLayoutParams(params);

		} else {
			mColorPalettePicker.setVisibility(View.INVISIBLE);

			mColorValueHSVPicker.setVisibility(View.INVISIBLE);
		}
	}

	private void setPickerHSVPos(MotionEvent e, boolean isShow) {
	    isPickerPosShow = isShow;
	    if (isShow == true) {
	        mColorPalettePicker.setVisibility(View.VISIBLE);
	        mColorValueHSVPicker.setVisibility(View.VISIBLE);
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mColorValueHSVPicker.getLayoutParams();
	        // Only x follows the finger; the bar picker stays on row 0. With a 400 px bar and a 40
	        // px picker, the margin is held within 0..360.
	        params.leftMargin = (int) e.getX() - mPickerHeight / 2;
	        params.topMargin = 0;
	        params.leftMargin = Math.max(0, params.leftMargin);
	        params.leftMargin = Math.min((mPickeraHSVWidth - mPickerHeight), params.leftMargin);
	        mColorValueHSVPickerLeft = params.leftMargin + (params.width / 2);
	        mColorValueHSVPicker.setLayoutParams(params);
	    } else {
	        mColorValueHSVPicker.setVisibility(View.INVISIBLE);
	        mColorPalettePicker.setVisibility(View.INVISIBLE);
	    }
	}

	private void init() {
	    // Resets the static chip colors before getBGColor can read them.
	    setBGColorForDream();

	    // Looks up the popup in the Activity's current content view; if it is not there, the
	    // lookups that follow throw NullPointerException.
	    mColorPickerLayout = (LinearLayout) mAct.findViewById(R.id.collage_colorpicker_popup_root);
	    mColorPalette = (RelativeLayout) mColorPickerLayout.findViewById(R.id.collage_colorpicker_palette);
	    mColorHSV = (RelativeLayout) mColorPickerLayout.findViewById(R.id.collage_colorpicker_hsv);
	    mColorChipPicker = (LinearLayout) mColorPickerLayout.findViewById(R.id.collage_colorpicker_picker);
	    mColorPickerColor = (RelativeLayout) mColorPickerLayout.findViewById(R.id.collage_colorpicker_color);
	    // Hide the palette picker circle
	    mColorPalettePicker = (LinearLayout) mColorPickerLayout.findViewById(R.id.collage_colorpicker_palette_picker);
	    mColorPalettePicker.setVisibility(View.INVISIBLE);
	    // Hide the HSV picker
	    mColorValueHSVPicker = (LinearLayout) mColorPickerLayout.findViewById(R.id.collage_colorpicker_valuehsv_picker);
	    mColorValueHSVPicker.setVisibility(View.INVISIBLE);

	    // The picker is square: width and height come from the same dimen.
	    mPickerWidth = mContext.getResources().getDimensionPixelSize(R.dimen.decoration_color_palette_picker_width_hight);
	    mPickerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.decoration_color_palette_picker_width_hight);
	    BITMAP_HSV_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.color_valuehsv_width);
	    BITMAP_HSV_HIGHT = mContext.getResources().getDimensionPixelSize(R.dimen.color_valuehsv_hight);
	    // Touch container size, which is distinct from the palette bitmap size used below;
	    // getColor samples in bitmap coordinates while setPickerPos clamps in container
	    // coordinates.
	    mColorPaletteWidth = mContext.getResources().getDimensionPixelSize(R.dimen.layout_collage_colorpicker_palette_width);
	    mPickeraHSVWidth = mContext.getResources().getDimensionPixelSize(R.dimen.collage_colorpicker_hsv_width);
	    mCurrentColorBtn = (LinearLayout) mColorPickerLayout.findViewById(R.id.collage_colorpicker_color_14);

	    // The listener factories create a listener only when the field is null, so a re-init after
	    // rotation reattaches the same listener objects.
	    initTouchListener();
	    initHSVTouchListener();
	    initFocusListener(mColorPickerLayout);
	    if (mColorPalette != null) {
	        mColorPalette.setOnTouchListener(mOnTouchColorPalette);
	    }
	    if (mColorHSV != null) {
	        mColorHSV.setOnTouchListener(mOnTouchColorHSV);
	    }
	    // Palette bitmap
	    if (mColorPaletteBitmapOri == null || mColorPaletteBitmapOri.isRecycled()) {
	        mColorPaletteBitmapOri = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.decoration_color_palette);
	    }
	    mColorPaletteBitmap = Bitmap.createScaledBitmap(mColorPaletteBitmapOri,
	            mContext.getResources().getDimensionPixelSize(R.dimen.collage_colorpicker_palette_width), mContext.getResources()
	            .getDimensionPixelSize(R.dimen.collage_colorpicker_palette_height), false);
	}

	private void initFocusListener(LinearLayout v) {
		// Set focus change listener
		focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Chip 14's color is read from its tag, so setCurrentColorOnTouch must have
					// run first, or the unboxing of a null tag throws.
					if (v.getId() == R.id.collage_colorpicker_color_14) {
						mCurrentColor = (Integer) mCurrentColorBtn.getTag();
					} else {
						mCurrentColor = getBGColor(v.getId());
					}
					// Choosing a chip hides both touch pickers; the event argument is not read
					// when hiding.
					setPickerPos(null, false);
					idSelectedColor = v.getId();
					// The marker moves only if the callback accepts the color; the callback must
					// already be set.
					if (mColorPickerCallback
							.setCollageBackgroundColor(mCurrentColor)) {
						setSelected(v);					
					}
				}
			}
		};
		// Set focus change listener for each button
		for (int i = 0; i < COLOR_BUTTON_NUM; i++) {
			// Relies on the fourteen chip ids being consecutive integers starting at
			// collage_colorpicker_color_01.
			v.findViewById(R.id.collage_colorpicker_color_01 + i)
					.setOnFocusChangeListener(focusChangeListener);
		}
	}

	public void setColorPickerCallback(ColorPickerCallback colorPickerCallback) {
		Log.d(TAG, "  setColorPickerCallback  ");
		mColorPickerCallback = colorPickerCallback;
	}

	private void initTouchListener() {
		if (mOnTouchColorPalette == null) {
			mOnTouchColorPalette = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// getColor runs before setPickerPos shows the picker, so on the first down
						// it only redraws the bar; from the next event on it also reports the bar
						// color.
						colorHSVCurent = getColor(event);
						// A palette touch clears the chip marker, since the color no longer
						// matches a chip.
						setSelected(null);
						setPickerPos(event, true);
						break;
					case MotionEvent.ACTION_MOVE:
						colorHSVCurent = getColor(event);
						setSelected(null);
						setPickerPos(event, true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Keeps a synthetic ACTION_UP at the release point; updateColorOnClick
						// replays it to put the palette picker back when chip 14 is chosen.
						mEvent = MotionEvent.obtain(0, 0,
								MotionEvent.ACTION_UP, event.getX(),
								event.getY(), 0);
						break;
					default:
						break;
					}
					if (mManager != null) {
						mManager.mCurrBgColor = 0;
					}
					// Consuming the event keeps the following MOVE and UP events coming to this
					// listener.
					return true;
				}
			};
		}
	}

	private void initHSVTouchListener() {
		if (mOnTouchColorHSV == null) {
			mOnTouchColorHSV = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						// The sampled bar pixel becomes the current color and is stored on chip
						// 14.
						setCurrentColorOnTouch(getColorHSV(event));
						setSelected(null);
						setPickerHSVPos(event, true);
						// No null check here, so a bar touch needs setColorPickerCallback to have
						// been called.
						mColorPickerCallback.setCollageBackgroundColor(mCurrentColor);
						break;
					case MotionEvent.ACTION_MOVE:
						setCurrentColorOnTouch(getColorHSV(event));
						setSelected(null);
						setPickerHSVPos(event, true);
						mColorPickerCallback.setCollageBackgroundColor(mCurrentColor);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						mEvent = MotionEvent.obtain(0, 0,
								MotionEvent.ACTION_UP, event.getX(),
								event.getY(), 0);
						break;
					default:
						break;
					}
					if (mManager != null) {
						mManager.mCurrBgColor = 0;
					}
					return true;
				}
			};
		}
	}

	MotionEvent mEvent = null;

	private int getColor(MotionEvent event) {
		// The bitmap pixel is taken at the touch point minus half the picker size on both axes.
		int x = (int) event.getX() - mPickerWidth / 2;
		int y = (int) event.getY() - mPickerWidth / 2;

		// Rebuilds the palette bitmaps lazily if destroy recycled them.
		if (mColorPaletteBitmap == null || mColorPaletteBitmap.isRecycled()) {
			if (mColorPaletteBitmapOri == null
					|| mColorPaletteBitmapOri.isRecycled()) {
				mColorPaletteBitmapOri = BitmapFactory.decodeResource(
						mContext.getResources(),
						R.drawable.decoration_color_palette);
			}
			mColorPaletteBitmap = Bitmap.createScaledBitmap(
					mColorPaletteBitmapOri, mContext
							.getResources()
							.getDimensionPixelSize(
									R.dimen.collage_colorpicker_palette_width),
					mContext.getResources()
							.getDimensionPixelSize(
									R.dimen.collage_colorpicker_palette_height),
					false);
		}

		// The palette is treated as a circle inscribed in the bitmap, with radius half its width.
		int Ra = mColorPaletteBitmap.getWidth() / 2;

		// Clamp points on or outside the round palette onto its edge; x or y = 2 * Ra would be
		// past the bitmap
		if ((Ra - x) * (Ra - x) + (Ra - y) * (Ra - y) >= Ra * Ra) {
			// Example with Ra 100 and a point (250, 100): distance 150, scale 99/150 = 0.66, x
			// becomes 199, y stays 100; the nudges below give (198, 99), inside the bitmap.
			double scale = (double) (Ra - 1)
					/ Math.sqrt((Ra - x) * (Ra - x) + (Ra - y) * (Ra - y));

			x = (int) (Ra - (Ra - x) * scale);
			y = (int) (Ra - (Ra - y) * scale);
			if (x < Ra) {
				x++;
			} else {
				x--;
			}
			if (y < Ra) {
				y++;
			} else {
				y--;
			}
		}

		ImageView img = (ImageView) mColorPickerLayout
				.findViewById(R.id.color_valuehsv);
		// Redraws the bar as the brightness ramp of the sampled color, which also replaces
		// mColorHSVBitmap.
		img.setImageDrawable(makeBitmap(mColorPaletteBitmap.getPixel(x, y),
				BITMAP_HSV_WIDTH, BITMAP_HSV_HIGHT));
		if (mColorPalettePicker.getVisibility() == View.VISIBLE) {
			// Re-samples the new bar at the stored column, so the chosen brightness carries over
			// to the new hue.
			setCurrentColorOnTouch(mColorHSVBitmap.getPixel(mPositionXPickerHSV,
					0));
			if (mColorPickerCallback != null) {
				mColorPickerCallback.setCollageBackgroundColor(mCurrentColor);
			}
		}

		// The caller stores this value in colorHSVCurent.
		return mColorPaletteBitmap.getPixel(x, y);
	}

	private int getColorHSV(MotionEvent event) {

	    mPositionXPickerHSV = (int) event.getX();
	    // Touch x is used directly as the bitmap column: with a 300 px bar, -5 becomes 0 and 320
	    // becomes 299.
	    mPositionXPickerHSV = Math.min(Math.max(0, mPositionXPickerHSV), BITMAP_HSV_WIDTH - 1);

	    if (mColorHSVBitmap == null || mColorHSVBitmap.isRecycled()) {
	        // Called only for its side effect of setting mColorHSVBitmap; the returned drawable is
	        // dropped.
	        makeBitmap(colorHSVCurent, BITMAP_HSV_WIDTH, BITMAP_HSV_HIGHT);
	    }
	    // Row 0 is the whole strip when the bar is wider than tall, because makeBitmap then builds
	    // a one-pixel-high bitmap.
	    return mColorHSVBitmap.getPixel(mPositionXPickerHSV, 0);
	}

	// Builds the brightness gradient of the given color as a rounded drawable
	protected Drawable makeBitmap(int color, int w, int h)
	{
		// A wide bar ramps brightness along x; a tall one ramps it along y.
		boolean isWide = (w > h);
		int n = Math.max(w, h);
		int[] colors_ = new int[n];
		float[] colorHSV_ = { 0.0f, 0.0f, 0.0f };
		Color.colorToHSV(color, colorHSV_);
		for (int i = 0; i < n; i++) {
			// Only the V component changes, while hue and saturation are kept. Wide, with n = 4,
			// the values are 0, 0.25, 0.5 and 0.75; tall, they run from 1.0 down.
			colorHSV_[2] = isWide ? ((float) i / n) : 1.0f - ((float) i / n);
			colors_[i] = Color.HSVToColor(colorHSV_);
		}
		// The bitmap is a one-pixel strip along the longer side.
		int sizeW = isWide ? w : 1;
		int sizeH = isWide ? 1 : h;
		// Overwrites the shared field that getColorHSV, getColor and setPickerDefault sample from.
		mColorHSVBitmap = Bitmap.createBitmap(colors_, sizeW, sizeH,
				Bitmap.Config.ARGB_8888);
		RoundedBitmapDrawable tempDrawable = RoundedBitmapDrawableFactory.create(
				mContext.getResources(), mColorHSVBitmap);
		tempDrawable
				.setCornerRadius((float) mContext
						.getResources()
						.getDimensionPixelSize(R.dimen.color_valuehsv_radius));
		tempDrawable.setAntiAlias(true);
		return tempDrawable;
	}

	public void configurationChanged() {

		// Dimens are reapplied to the views before init re-reads them into fields.
		updateLayouts();
		init();
		// This must run before the two lines below, because it divides the new widths by the
		// stored pre-rotation widths.
		setPickerPos(isPickerPosShow);
		_mColorPaletteWidth = mColorPaletteWidth;
		_mPickeraHSVWidth = mPickeraHSVWidth;

		RelativeLayout tempRoot = (RelativeLayout) ((Activity) mContext)
				.findViewById(R.id.collage_colorpicker_popup);
		tempRoot.setBackgroundResource(R.drawable.rounded_corner_submenu);
		// The chip selection is restored only if the marker was showing before rotation.
		if (idSelectedColor != 0
				&& mColorChipPicker.getVisibility() == View.VISIBLE) {
			mCurrentColor = idSelectedColor == R.id.collage_colorpicker_color_14
					? (Integer) mCurrentColorBtn.getTag() : getBGColor(idSelectedColor);
			setPickerPos(null, false);
			if (mColorPickerCallback.setCollageBackgroundColor(mCurrentColor)) {
				// setSelected reads the chip's getLeft and getTop, so it is posted to run on a
				// later message after the views have been laid out again.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						setSelected(mColorPickerLayout
								.findViewById(idSelectedColor));
					}
				}, 5);
			}

		}

	}

	private int idSelectedColor = 0;

	// Called when rotate
	private void setPickerPos(boolean isShow) {
		// Only ever shows the pickers; with false, the current visibility is left as it is.
		if (isShow) {

			mColorPalettePicker.setVisibility(View.VISIBLE);

			mColorValueHSVPicker.setVisibility(View.VISIBLE);
		}

		// Example: the palette grows from 300 to 360, so the scale is 1.2 and a center at 150
		// moves to 180.
		float scale = (float) mColorPaletteWidth / _mColorPaletteWidth;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mColorPalettePicker
				.getLayoutParams();
		params.leftMargin = (int) (mColorPalettePickerLeft * scale)
				- params.width / 2;
		params.topMargin = (int) (mColorPalettePickerTop * scale)
				- params.width / 2;
		mColorPalettePicker.setLayoutParams(params);

		mColorPalettePickerLeft = params.leftMargin + params.width / 2;
		mColorPalettePickerTop = params.topMargin + params.width / 2;

		scale = (float) mPickeraHSVWidth / _mPickeraHSVWidth;
		params = (RelativeLayout.LayoutParams) mColorValueHSVPicker
				.getLayoutParams();
		params.leftMargin = (int) (mColorValueHSVPickerLeft * scale)
				- params.width / 2;
		params.topMargin = 0;
		mColorValueHSVPicker.setLayoutParams(params);

		mColorValueHSVPickerLeft = params.leftMargin + params.width / 2;

		// The bar column is scaled by the same ratio, then held below BITMAP_HSV_WIDTH so sampling
		// stays in bounds.
		mPositionXPickerHSV = (int) (mPositionXPickerHSV * scale);
		if (mPositionXPickerHSV >= BITMAP_HSV_WIDTH) {
			mPositionXPickerHSV = BITMAP_HSV_WIDTH - 1;
		}

		ImageView img = (ImageView) mColorPickerLayout
				.findViewById(R.id.color_valuehsv);
		// The bar is rebuilt at the new bitmap size from the last palette color.
		img.setImageDrawable(makeBitmap(colorHSVCurent, BITMAP_HSV_WIDTH,
				BITMAP_HSV_HIGHT));
	}

	public void updateLayouts() {

		// Mutates the root's layout params object in place.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mColorPickerLayout.getLayoutParams();
		params.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.patch_color_bottom_margin);

		Utils.updateLinearLayoutParams(mContext, R.id.collage_colorpicker_popup,
				R.dimen.collage_colorpicker_popup_width,
				R.dimen.collage_colorpicker_popup_height, R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		// The touch container is square, using the layout_ palette width for both sides, while the
		// background below uses the bitmap's width dimen.
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_palette,
				R.dimen.layout_collage_colorpicker_palette_width,
				R.dimen.layout_collage_colorpicker_palette_width,
				R.dimen.dimen_0,
				R.dimen.collage_colorpicker_palette_margin_end,
				R.dimen.dimen_0,
				R.dimen.collage_colorpicker_palette_margin_top);
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_palette_bg,
				R.dimen.collage_colorpicker_palette_width,
				R.dimen.collage_colorpicker_palette_width,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		Utils.updateLinearLayoutParams(mContext, R.id.collage_colorpicker_palette_picker_img,
				R.dimen.decoration_color_palette_picker_width_hight,
				R.dimen.decoration_color_palette_picker_width_hight,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_hsv,
				R.dimen.collage_colorpicker_hsv_width,
				R.dimen.decoration_color_palette_picker_width_hight,
				R.dimen.dimen_0,
				R.dimen.collage_colorpicker_hsv_margin_end,
				R.dimen.collage_colorpicker_hsv_margin_bottom,
				R.dimen.dimen_0);
		// hsv bar
		Utils.updateRelativeLayoutParams(mContext, R.id.color_valuehsv,
				R.dimen.color_valuehsv_width,
				R.dimen.color_valuehsv_hight,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		// hsv bar border
		Utils.updateRelativeLayoutParams(mContext, R.id.color_valuehsv_shape,
				R.dimen.color_valuehsv_width,
				R.dimen.color_valuehsv_hight,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		Utils.updateLinearLayoutParams(mContext, R.id.collage_colorpicker_valuehsv_picker_img,
				R.dimen.decoration_color_palette_picker_width_hight,
				R.dimen.decoration_color_palette_picker_width_hight,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		// circle button 1
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_color_01,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_01_margin_start,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.collage_colorpicker_color_01_margin_top);
		// circle button 2
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_color_02,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_02_margin_start,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		// circle button 3
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_color_03,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_02_margin_start,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		// circle button 4
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_color_04,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.collage_colorpicker_color_01_margin_top);
		// circle button 5
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_color_05,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_02_margin_start,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		// circle button 6
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_color_06,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_02_margin_start,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		// circle button 7
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_color_07,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.collage_colorpicker_color_01_margin_top);
		// circle button 8
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_color_08,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_02_margin_start,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		// circle button 9
		Utils.updateRelativeLayoutParams(mContext, R.id.collage_colorpicker_color_09,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_width_height,
				R.dimen.collage_colorpicker_color_02_margin_start,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
		// Marker around the selected color chip
		Utils.updateLinearLayoutParams(mContext, R.id.collage_colorpicker_picker_img,
				R.dimen.collage_colorpicker_chip_picker_width,
				R.dimen.collage_colorpicker_chip_picker_width,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0,
				R.dimen.dimen_0);
	}

	public void destroy() {
		// Clears the fields only; a later init creates new listeners because the fields are null.
		mOnTouchColorPalette = null;
		focusChangeListener = null;
		mOnTouchColorHSV = null;

		// Recycled bitmaps are checked for isRecycled on the touch paths and rebuilt there.
		if (mColorPaletteBitmap != null && !mColorPaletteBitmap.isRecycled()) {
			mColorPaletteBitmap.recycle();
		}
		if (mColorHSVBitmap != null && !mColorHSVBitmap.isRecycled()) {
			mColorHSVBitmap.recycle();
		}
		if (mColorPaletteBitmapOri != null && !mColorPaletteBitmapOri.isRecycled()) {
			mColorPaletteBitmapOri.recycle();
		}
		if (mColorPaletteBitmap != null && !mColorPaletteBitmap.isRecycled()) {
			mColorPaletteBitmap.recycle();
		}
	}

	private void setSelected(View v) {
		if (v != null) {
			mColorChipPicker.setVisibility(View.VISIBLE);
			mColorChipPicker.findViewById(R.id.collage_colorpicker_picker_img)
					.setVisibility(View.VISIBLE);
			
			// The marker is centered on the chip v, using the chip's current laid-out position.
			int pickerWidth = (int)mContext.getResources().getDimension(R.dimen.collage_colorpicker_chip_picker_width);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mColorChipPicker
					.getLayoutParams();
			if (Utils.isRTL(mContext)) {
				// In right-to-left layouts the start margin counts from the container's right
				// edge. With a 500 px container, a chip at 100 that is 60 wide and an 80 px
				// marker, LTR gives 90 and RTL gives 330.
				params.setMarginStart(mColorPickerColor.getWidth() - (v.getLeft() + v.getWidth() / 2 + pickerWidth / 2));
			} else {
				params.setMarginStart(v.getLeft() + v.getWidth() / 2 - pickerWidth / 2);
			}
			params.topMargin = v.getTop() + v.getHeight() / 2 - pickerWidth / 2;
			mColorChipPicker.setLayoutParams(params);
			
			// 0xfffefefe is COLOR_01 as set by setBGColorForDream; that chip gets the alternate
			// marker drawable.
			if (mCurrentColor == 0xfffefefe) {
				ImageView img = (ImageView) mColorChipPicker
						.findViewById(R.id.collage_colorpicker_picker_img);
				img.setBackgroundResource(R.drawable.decoration_color_picker_02);
			} else {
				ImageView img = (ImageView) mColorChipPicker
						.findViewById(R.id.collage_colorpicker_picker_img);
				img.setBackgroundResource(R.drawable.decoration_color_picker_01);
			}
		} else {
			// A null view hides the marker; the touch listeners pass null.
			mColorChipPicker.setVisibility(View.INVISIBLE);
		}
	}

	public int getCurrentColor() {
		return mCurrentColor;
	}

	public void setCurrentColorOnTouch(int newColor) {
		// A color of 0 is stored as 0xffffffff, so chip 14 never holds a fully transparent value.
		mCurrentColor = newColor == 0 ? 0xffffffff : newColor;
		mCurrentColorBtn.setBackgroundColor(mCurrentColor);
		mCurrentColorBtn.setTag(mCurrentColor);
	}

	public int getCurrentButtonId() {
		// Always chip 14's id.
		return mCurrentColorBtn.getId();
	}

	/**
	 * Number of chips wired by initFocusListener.
	 */
	private static final int COLOR_BUTTON_NUM = 14;
	/**
	 * COLOR_01 to COLOR_09 are not final because setBGColorForDream reassigns them; COLOR_10 to
	 * COLOR_13 are fixed.
	 */
	public static int COLOR_01 = 0xffffffff;
	public static int COLOR_02 = 0xfffdff2d;
	public static int COLOR_03 = 0xffff835d;
	public static int COLOR_04 = 0xffff3b5b;
	public static int COLOR_05 = 0xffff49c9;
	public static int COLOR_06 = 0xffca85ff;
	public static final int COLOR_10 = 0xff3367fd;
	public static int COLOR_07 = 0xff7a37de;
	public static int COLOR_08 = 0xff01942e;
	public static final int COLOR_11 = 0xffa6a5a5;
	public static final int COLOR_12 = 0xff363636;
	public static int COLOR_09 = 0xff38a8ff;
	public static final int COLOR_13 = 0xff000000;
	public static final int COLOR_14 = 0xffffe662;

	
	/**
	 * Set background color for Dream standard color value.
	 * 
	 */
	public static void setBGColorForDream(){
		COLOR_01 = 0xfffefefe;
		COLOR_02 = 0xffff0000;
		COLOR_03 = 0xffff9600;
		COLOR_04 = 0xffffcc00;
		COLOR_05 = 0xff39b820;
		COLOR_06 = 0xff358bff;
		COLOR_07 = 0xff2a006f;
		COLOR_08 = 0xffb800df;
		COLOR_09 = 0xff000000;
	}
	
	public static int getBGColor(int btnId) {
		switch (btnId) {
		case R.id.collage_colorpicker_color_01:
			return COLOR_01;
		case R.id.collage_colorpicker_color_02:
			return COLOR_02;
		case R.id.collage_colorpicker_color_03:
			return COLOR_03;
		case R.id.collage_colorpicker_color_04:
			return COLOR_04;
		case R.id.collage_colorpicker_color_05:
			return COLOR_05;
		case R.id.collage_colorpicker_color_06:
			return COLOR_06;
		case R.id.collage_colorpicker_color_07:
			return COLOR_07;
		case R.id.collage_colorpicker_color_08:
			return COLOR_08;
		case R.id.collage_colorpicker_color_09:
			return COLOR_09;
		case R.id.collage_colorpicker_color_10:
			return COLOR_10;
		case R.id.collage_colorpicker_color_11:
			return COLOR_11;
		case R.id.collage_colorpicker_color_12:
			return COLOR_12;
		case R.id.collage_colorpicker_color_13:
			return COLOR_13;
		}
		// Any other id, including chip 14, falls back to 0xffffffff; chip 14's color comes from
		// its tag instead.
		return 0xffffffff;
	}

	public void updateColorOnClick(int id) {

		if (id == R.id.collage_colorpicker_color_14) {
			mCurrentColor = (Integer) mCurrentColorBtn.getTag();
			// mEvent stays null until the first release on the palette or the bar, so before that
			// the picker is not shown.
			if (mEvent != null) {
				setPickerPos(mEvent, true);
			}
		} else {
			mCurrentColor = getBGColor(id);
			// A preset chip hides both pickers; neither method reads the null event when hiding.
			setPickerPos(null, false);
			setPickerHSVPos(null, false);
		}
		if (mCurrentColor == 0xffffffff) {
			mCurrentColor = 0xffffffff;
		}

		if (mColorPickerLayout != null) {
			setSelected(mColorPickerLayout.findViewById(id));
			idSelectedColor = id;
		}
		// _updateColor reports mCurrentColor, which equals the value passed here.
		_updateColor(mCurrentColor);
	}

	public void _updateColor(int pickedColor) {
		if (mColorPickerCallback != null) {
			mColorPickerCallback.setCollageBackgroundColor(mCurrentColor);
		}
	}

	public interface ColorPickerCallback {
		/**
		 * The return value tells whether the color was applied; on false the focus and rotation
		 * paths leave the marker where it was.
		 */
		boolean setCollageBackgroundColor(int newColor);
	}
}
