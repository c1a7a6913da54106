/*
 * Runs the editor mode that places a flat patch (a preset drawable or a solid colour disc) onto
 * the spherical image, then bakes it in on Done. The class sets up the bottom button row, two seek
 * bars and a colour picker popup in init, and forwards each choice to the SphericalView, which
 * holds the live sticker. The fields mCurrId, mStickerApplied, isColorPickerShow and mCurrBgColor
 * are shared between the click, drawing and commit paths, and updateButtons re-syncs the UI from
 * them after each change. On Done, the patch is saved into the preview right away, and a queued
 * job saves it into the full-size original and records both in history. drawEdit paints the frame
 * and corner handles over the sticker each time the host calls it during drawing.
 */
package com.sec.android.mimage.gear360editor.states.bottomsticker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.ui.CollageColorPicker;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.gear360editor.util.Utils;

/**
 * Also acts as the listener for both seek bars and as the callback that receives colours chosen in
 * the picker.
 */
public class BottomSticker extends AppState implements SeekBar.OnSeekBarChangeListener,
        CollageColorPicker.ColorPickerCallback {

    private static final String TAG = "PE360_BottomSticker";
    private ViewGroup mStickerlayout;
    /**
     * True only while a preset patch or a colour disc is on the sphere. doDone reads it to choose
     * between committing and cancelling.
     */
    private boolean mStickerApplied = false;
    private SeekBar mSeekBar;
    private HorizontalScrollView mBottomHSV;
    /**
     * Holds the view id of the selected bottom button: -1 before init, then R.id.bs_none after
     * init. It is stored as a long but cast back to int wherever a view is looked up or switched
     * on.
     */
    private long mCurrId = -1;
    /**
     * Toggled by repeated clicks on the colour button. It decides whether updateButtons shows the
     * picker popup.
     */
    private boolean isColorPickerShow = false;
    private View mColorPickerLayout;
    private Context mContext;
    private SeekBar mSeekRotation;
    private CollageColorPicker mColorPicker;
    private Bitmap mRotatePress;
    private Bitmap mScalePress;
    private Bitmap mRotate;
    private Bitmap mScale;
    private Paint mPaint;
    private Bitmap mColorBitmap;
    private Bitmap mExit;
    private Bitmap mExitPress;
    private Paint mHandlerPaint;
    /**
     * Pixel sizes of the corner handles, read from dimension resources in init and again in
     * onSizeChanged. drawEdit uses them as the side of each handle's square.
     */
    private int mScaleSize;
    private int mRotateSize;
    private int mDeleteSize;
    /**
     * Index i holds the drawable applied for button bs_(i+1). For example, bs_1 uses index 0 and
     * bs_13 uses index 12, so the array length must match the number of patch buttons.
     */
    private int[] iconDrawables = { R.drawable.sticker_01, R.drawable.sticker_02, R.drawable.sticker_03,
            R.drawable.sticker_04, R.drawable.sticker_05, R.drawable.sticker_06, R.drawable.sticker_07, R.drawable.sticker_08, R.drawable.sticker_09,
            R.drawable.sticker_10, R.drawable.sticker_11, R.drawable.sticker_12, R.drawable.sticker_13 };

    /**
     * Integer.MAX_VALUE marks that no colour has been picked yet. The first colour-button click
     * replaces it with the picker's default colour, and later clicks reuse whatever colour was
     * stored last.
     */
    public int mCurrBgColor = Integer.MAX_VALUE;

    public BottomSticker(AppManager appManager, SphericalView sview, int id) {
        super(appManager, sview, id);
        mContext = mAppManager.getContext();
    }

    /**
     * Must run before the other methods, because it fills every view reference and paint used
     * later.
     */
    @Override
    public void init() {
        Log.i(TAG, "BottomSticker: init");
        mScaleSize = mAppManager.getContext().getResources()
                .getDimensionPixelSize(R.dimen.superimpose_widget_scale_size);
        mRotateSize = mAppManager.getContext().getResources()
                .getDimensionPixelSize(R.dimen.superimpose_widget_rotate_size);
        mDeleteSize = mAppManager.getContext().getResources()
                .getDimensionPixelSize(R.dimen.superimpose_widget_rotate_size);

        // The sticker layout starts hidden, and onExit hides it again.
        mStickerlayout = (ViewGroup) ((Activity) mContext).findViewById(R.id.sticker_layout);
        mStickerlayout.setVisibility(View.GONE);
        mSeekBar = (SeekBar) ((Activity) mContext).findViewById(R.id.sticker_seek);
        mSeekBar.setOnSeekBarChangeListener(this);
        // The 50 and 0 starting positions only notify the listener if the bar's progress actually
        // changes. The SphericalView calls below therefore set the same defaults directly, so the
        // sticker starts at half size and no rotation even when the bars were already there.
        mSeekBar.setProgress(50);
        mBottomHSV = (HorizontalScrollView) ((Activity) mContext).findViewById(R.id.bottom_sub_btn_layout);
        mSeekRotation = (SeekBar) ((Activity) mContext).findViewById(R.id.sticker_rotation);
        mSeekRotation.setOnSeekBarChangeListener(this);
        mSeekRotation.setProgress(0);

        // default scale value
        mSphericalView.onStickerSizeSeek(0.5f);
        mSphericalView.onStickerRotationSeek(0.0f);
        mSphericalView.focusToSticker();

        // Each entry to the mode starts with nothing applied, so Done without a choice cancels.
        mStickerApplied = false;
        mColorPickerLayout = ((Activity) mContext).findViewById(R.id.collage_colorpicker_popup_root);
        // The picker is built only once and reused on later entries to this state. It is released
        // only in onDestroy.
        if (null == mColorPicker) {
            mColorPicker = new CollageColorPicker(mContext, this);
            mColorPicker.setColorPickerCallback(this);
        }

        // Selects the None button, and updateButtons makes its tick and selected state the only
        // visible ones.
        mCurrId = R.id.bs_none;
        updateButtons();

        // Near-white 4 px stroke with a soft grey shadow, used by drawEdit for the square frame
        // around the sticker.
        mHandlerPaint = new Paint();
        mHandlerPaint.setShadowLayer(20.0f, 4.0f, 4.0f, 0x33252525);
        mHandlerPaint.setColor(0xfffafafa);
        mHandlerPaint.setStyle(Paint.Style.STROKE);
        mHandlerPaint.setStrokeWidth(4.0f);
        setContentDescriptionForStickers();
        setDefaultsPositionBottomHSV();
    }

    /**
     * Scrolls the button row to its starting edge: the far end in right-to-left layouts, x = 0
     * otherwise.
     */
    private void setDefaultsPositionBottomHSV() {
        Handler h = new Handler();
        // The width of layout_bottom is read when the runnable runs, 100 ms after posting, not at
        // post time. A view that has not been laid out yet reports a width of 0.
        h.postDelayed(new Runnable() {
            public void run() {
                if (mBottomHSV != null) {
                    if (Utils.isRTL(mContext)) {
                        int widthBottomHSV = ((Activity) mContext).findViewById(R.id.layout_bottom).getWidth();
                        mBottomHSV.smoothScrollTo(widthBottomHSV, 0);
                    } else {
                        mBottomHSV.smoothScrollTo(0, 0);
                    }
                }
            }
        }, 100);
    }

    /**
     * The None button gets the extra true argument, the same form onStickerClick later gives
     * whichever button becomes selected. The others get the plain form.
     */
    private void setContentDescriptionForStickers() {
        ((Activity) mContext).findViewById(R.id.bs_none).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext,
                        Utils.getString((Activity) mContext, R.string.none), true));
        ((Activity) mContext).findViewById(R.id.bs_color_picker).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Color"));
        ((Activity) mContext).findViewById(R.id.bs_1).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 1"));
        ((Activity) mContext).findViewById(R.id.bs_2).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 2"));
        ((Activity) mContext).findViewById(R.id.bs_3).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 3"));
        ((Activity) mContext).findViewById(R.id.bs_4).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 4"));
        ((Activity) mContext).findViewById(R.id.bs_5).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 5"));
        ((Activity) mContext).findViewById(R.id.bs_6).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 6"));
        ((Activity) mContext).findViewById(R.id.bs_7).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 7"));
        ((Activity) mContext).findViewById(R.id.bs_8).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 8"));
        ((Activity) mContext).findViewById(R.id.bs_9).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 9"));
        ((Activity) mContext).findViewById(R.id.bs_10).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 10"));
        ((Activity) mContext).findViewById(R.id.bs_11).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 11"));
        ((Activity) mContext).findViewById(R.id.bs_12).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 12"));
        ((Activity) mContext).findViewById(R.id.bs_13).setContentDescription(
                Utils.getContenDescriptionButton((Activity) mContext, "Image patch 13"));
    }

    /**
     * Removes the live sticker from the sphere and hides the controls and the popup, so nothing
     * from this mode stays visible in the next state.
     */
    @Override
    public void onExit() {
        mSphericalView.clearSticker();
        mStickerlayout.setVisibility(View.GONE);
        mColorPickerLayout.setVisibility(View.GONE);
        isColorPickerShow = false;
    }

    @Override
    public void onDestroy() {
        if (null != mColorPicker) {
            mColorPicker.destroy();
        }
    }

    @Override
    public void onOrientationChanged() {
        if (mSphericalView != null) {
            mSphericalView.focusToSticker();
        }
    }

    /**
     * With a patch applied, this commits it in two passes: once at once into the preview, and once
     * later into the original through the thread manager. Without one, it cancels and shows a
     * toast, except when the call came from the back key.
     */
    @Override
    public void doDone(boolean fromBackKey) {
        // Logs the selection that is current when the user finishes, not every click.
        addSALogsForBottomStickers();

        if (mStickerApplied) {
            ImageData data = mAppManager.getImageData();

            // Resets the original image data before the sticker is saved into it.
            data.resetOriginal();

            // The bitmap and placement values are captured into final locals here. The queued
            // original job uses these copies instead of asking the view again when it runs later.
            final Bitmap stickerBitmap = mSphericalView.getStickerBitmap();
            final float[] stickerInfo = mSphericalView.getStickerInfo();
            // The info array is read by position: index 0 is passed as the Y value, 1 as the
            // rotation and 2 as the zoom level to both saveSticker calls.
            final float stickerY = stickerInfo[0];
            final float stickerRotation = stickerInfo[1];
            final float zoomLevel = stickerInfo[2];
            // The final false argument selects the preview pass. The same call with true runs
            // inside the original job below.
            mSphericalView.saveSticker(stickerBitmap, stickerY, stickerRotation, zoomLevel, false);

            // One event is shared by both history writes, so the preview and the original results
            // are stored together under the same entry.
            final HistoryEvent event = new HistoryEvent(mAppManager, false, false);
            addPreviewToHistory(event, data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(),
                    false);

            Runnable originalJob = new Runnable() {

                @Override
                public void run() {
                    mSphericalView.saveSticker(stickerBitmap, stickerY, stickerRotation, zoomLevel, true);
                    addOriginalToHistory(event, data, data.getOriginalBuffer(), data.getOriginalWidth(),
                            data.getOriginalHeight());
                }
            };
            // Queued rather than run here, so the full-size work happens through the thread
            // manager while this method returns to the main state.
            mAppManager.getThreadManager().addOriginalJob(originalJob);

            mAppManager.setState(STATE_MAIN);

            // The undo/redo menu update is posted to the UI thread, after the history entry was
            // added above.
            mAppManager.getThreadManager().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAppManager.updateMenuUndoRedo();
                }
            });

        } else {
            // The toast is skipped for the back key, so backing out of an empty edit just leaves
            // quietly.
            if (!fromBackKey) {
                Toast.makeText(mContext, R.string.no_content_to_save, Toast.LENGTH_SHORT).show();
            }
            doCancel();
        }
    }

    /**
     * Maps the current button id to one analytics event. The preset labels are numbered from 0
     * while the buttons are numbered from 1, so bs_1 logs "Select patch 0". The colour case logs a
     * second event when the stored colour is not white. Unknown ids log nothing.
     */
    private void addSALogsForBottomStickers() {
        int id = (int) mCurrId;
        switch (id) {
        case R.id.bs_none:
            Utils.insertEventSALog("877", "8912", "None");
            break;
        case R.id.bs_color_picker:
            Utils.insertEventSALog("877", "8913", "Select patch color");
            if (mCurrBgColor != Color.WHITE) {
                Utils.insertEventSALog("877", "8915", "Color picker");
            }
            break;
        case R.id.bs_1:
            Utils.insertEventSALog("877", "8914", "Select patch 0");
            break;
        case R.id.bs_2:
            Utils.insertEventSALog("877", "8914", "Select patch 1");
            break;
        case R.id.bs_3:
            Utils.insertEventSALog("877", "8914", "Select patch 2");
            break;
        case R.id.bs_4:
            Utils.insertEventSALog("877", "8914", "Select patch 3");
            break;
        case R.id.bs_5:
            Utils.insertEventSALog("877", "8914", "Select patch 4");
            break;
        case R.id.bs_6:
            Utils.insertEventSALog("877", "8914", "Select patch 5");
            break;
        case R.id.bs_7:
            Utils.insertEventSALog("877", "8914", "Select patch 6");
            break;
        case R.id.bs_8:
            Utils.insertEventSALog("877", "8914", "Select patch 7");
            break;
        case R.id.bs_9:
            Utils.insertEventSALog("877", "8914", "Select patch 8");
            break;
        case R.id.bs_10:
            Utils.insertEventSALog("877", "8914", "Select patch 9");
            break;
        case R.id.bs_11:
            Utils.insertEventSALog("877", "8914", "Select patch 10");
            break;
        case R.id.bs_12:
            Utils.insertEventSALog("877", "8914", "Select patch 11");
            break;
        case R.id.bs_13:
            Utils.insertEventSALog("877", "8914", "Select patch 12");
            break;
        default:
            break;
        }
    }

    @Override
    public void doCancel() {
        mAppManager.setState(STATE_MAIN);
    }

    @Override
    protected void onSubState(int subState) {
    }

    /**
     * Rebuilds the selection UI from mCurrId: exactly the button whose id equals mCurrId gets a
     * visible tick and the selected state, and every other button is cleared. The popup is shown
     * only when the colour button is current and the show flag is set. It then requests a redraw
     * so drawEdit reflects the new selection.
     */
    private void updateButtons() {
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_none).findViewById(R.id.tick))
                .setVisibility(R.id.bs_none == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_color_picker).findViewById(R.id.tick)).setVisibility(R.id.bs_color_picker == mCurrId ? View.VISIBLE: View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_1).findViewById(R.id.tick)).setVisibility(R.id.bs_1 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_2).findViewById(R.id.tick)).setVisibility(R.id.bs_2 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_3).findViewById(R.id.tick)).setVisibility(R.id.bs_3 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_4).findViewById(R.id.tick)).setVisibility(R.id.bs_4 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_5).findViewById(R.id.tick)).setVisibility(R.id.bs_5 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_6).findViewById(R.id.tick)).setVisibility(R.id.bs_6 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_7).findViewById(R.id.tick)).setVisibility(R.id.bs_7 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_8).findViewById(R.id.tick)).setVisibility(R.id.bs_8 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_9).findViewById(R.id.tick)).setVisibility(R.id.bs_9 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_10).findViewById(R.id.tick)).setVisibility(R.id.bs_10 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_11).findViewById(R.id.tick)).setVisibility(R.id.bs_11 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_12).findViewById(R.id.tick)).setVisibility(R.id.bs_12 == mCurrId ? View.VISIBLE : View.GONE);
        ((ImageView) ((Activity) mContext).findViewById(R.id.bs_13).findViewById(R.id.tick)).setVisibility(R.id.bs_13 == mCurrId ? View.VISIBLE : View.GONE);

        ((Activity) mContext).findViewById(R.id.bs_none).setSelected(R.id.bs_none == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_color_picker).setSelected(R.id.bs_color_picker == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_1).setSelected(R.id.bs_1 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_2).setSelected(R.id.bs_2 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_3).setSelected(R.id.bs_3 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_4).setSelected(R.id.bs_4 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_5).setSelected(R.id.bs_5 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_6).setSelected(R.id.bs_6 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_7).setSelected(R.id.bs_7 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_8).setSelected(R.id.bs_8 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_9).setSelected(R.id.bs_9 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_10).setSelected(R.id.bs_10 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_11).setSelected(R.id.bs_11 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_12).setSelected(R.id.bs_12 == mCurrId);
        ((Activity) mContext).findViewById(R.id.bs_13).setSelected(R.id.bs_13 == mCurrId);

        if (mCurrId == R.id.bs_color_picker && isColorPickerShow) {
            mColorPickerLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE here, while onExit uses GONE. This keeps the popup's
            // space in the layout while the mode is active.
            mColorPickerLayout.setVisibility(View.INVISIBLE);
        }
        mAppManager.requestDraw();
    }

    /**
     * Handles a tap on a bottom button, with id being that button's view id. The previously
     * selected button's description is reset to the plain form before mCurrId changes, and the new
     * one gets the selected form.
     */
    public void onStickerClick(int id) {
        ((Activity) mContext).findViewById((int) mCurrId).setContentDescription(
                Utils.getContenDescriptionButton(mContext, Utils.getStringFromId(mContext, (int) mCurrId)));
        ((Activity) mContext).findViewById(id).setContentDescription(
                Utils.getContenDescriptionButton(mContext, Utils.getStringFromId(mContext, id), true));
        mCurrId = id;
        // Any preset patch counts as applied immediately. None clears the flag below. The colour
        // button only sets it once a colour is drawn in setCollageBackgroundColor.
        if (id != R.id.bs_none && id != R.id.bs_color_picker) {
            mStickerApplied = true;
        }
        switch (id) {
        case R.id.bs_none:
            Utils.insertLog(mContext, "G200", "None");
            mStickerApplied = false;
            mSphericalView.clearSticker();
            break;
        case R.id.bs_color_picker:
            Utils.insertLog(mContext, "G200", "Color");
            // Shown at once, but updateButtons at the end re-applies visibility from the toggled
            // flag. On a first click the flag goes false to true and the popup stays visible. On a
            // second click it goes true to false and the popup is hidden.
            mColorPickerLayout.setVisibility(View.VISIBLE);

            // First use of the colour button loads the picker's default and stores it. After that,
            // the last chosen colour is redrawn.
            if (mCurrBgColor == Integer.MAX_VALUE) {
                mColorPicker.setPickerDefault();
                mCurrBgColor = mColorPicker.getCurrentColor();
            }
            // mCurrId is already the colour button at this point, which setCollageBackgroundColor
            // requires before it will draw anything.
            setCollageBackgroundColor(mCurrBgColor);
            break;
        case R.id.bs_1:
            Utils.insertLog(mContext, "G200", "Image patch 1");
            mSphericalView.applySticker(iconDrawables[0]);
            break;
        case R.id.bs_2:
            Utils.insertLog(mContext, "G200", "Image patch 2");
            mSphericalView.applySticker(iconDrawables[1]);
            break;
        case R.id.bs_3:
            Utils.insertLog(mContext, "G200", "Image patch 3");
            mSphericalView.applySticker(iconDrawables[2]);
            break;
        case R.id.bs_4:
            Utils.insertLog(mContext, "G200", "Image patch 4");
            mSphericalView.applySticker(iconDrawables[3]);
            break;
        case R.id.bs_5:
            Utils.insertLog(mContext, "G200", "Image patch 5");
            mSphericalView.applySticker(iconDrawables[4]);
            break;
        case R.id.bs_6:
            Utils.insertLog(mContext, "G200", "Image patch 6");
            mSphericalView.applySticker(iconDrawables[5]);
            break;
        case R.id.bs_7:
            Utils.insertLog(mContext, "G200", "Image patch 7");
            mSphericalView.applySticker(iconDrawables[6]);
            break;
        case R.id.bs_8:
            Utils.insertLog(mContext, "G200", "Image patch 8");
            mSphericalView.applySticker(iconDrawables[7]);
            break;
        case R.id.bs_9:
            Utils.insertLog(mContext, "G200", "Image patch 9");
            mSphericalView.applySticker(iconDrawables[8]);
            break;
        case R.id.bs_10:
            Utils.insertLog(mContext, "G200", "Image patch 10");
            mSphericalView.applySticker(iconDrawables[9]);
            break;
        case R.id.bs_11:
            Utils.insertLog(mContext, "G200", "Image patch 11");
            mSphericalView.applySticker(iconDrawables[10]);
            break;
        case R.id.bs_12:
            Utils.insertLog(mContext, "G200", "Image patch 12");
            mSphericalView.applySticker(iconDrawables[11]);
            break;
        case R.id.bs_13:
            Utils.insertLog(mContext, "G200", "Image patch 13");
            mSphericalView.applySticker(iconDrawables[12]);
            break;
        default:
            break;
        }
        // Only repeated taps on the colour button toggle the popup. Tapping any other button
        // always closes it.
        if (id == R.id.bs_color_picker) {
            isColorPickerShow = !isColorPickerShow;
        } else {
            isColorPickerShow = false;
        }
        updateButtons();
    }

    /**
     * Lets other code open or close the colour popup. It does nothing if init has not yet found
     * the popup view.
     */
    public void setColorPickerShow(boolean visible) {
        if (null == mColorPickerLayout)
            return;
        isColorPickerShow = visible;
        updateButtons();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == mSeekBar) {
            mSphericalView.onStickerSizeSeek((float) progress / seekBar.getMax());
        } else {
            mSphericalView.onStickerRotationSeek((float) progress / seekBar.getMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Picker callback that redraws the colour patch. It acts only while the colour button is
     * current, so colours picked after switching to another button are neither stored nor applied.
     * It returns true in every case.
     */
    @Override
    public boolean setCollageBackgroundColor(int colorToSave) {
        if (mCurrId == R.id.bs_color_picker) {
            mCurrBgColor = colorToSave;
            // The 750x750 bitmap is allocated once and reused until it is recycled. Each call
            // paints a new circle onto the same bitmap.
            if (null == mColorBitmap || mColorBitmap.isRecycled()) {
                mColorBitmap = Bitmap.createBitmap(750, 750,
                        Bitmap.Config.ARGB_8888);
            }
            if (null == mPaint) {
                mPaint = new Paint();
                mPaint.setStyle(Paint.Style.FILL);
            }
            mPaint.setColor(colorToSave);
            Canvas canvas = new Canvas(mColorBitmap);

            // Fills a circle inscribed in the square: center (375, 375), radius 375.
            canvas.drawCircle(mColorBitmap.getWidth() / 2, mColorBitmap.getHeight() / 2, mColorBitmap.getHeight() / 2, mPaint);
            mStickerApplied = true;
            // Drawing a colour counts as an applied sticker, so Done will commit it.
            mSphericalView.applySticker(mColorBitmap);
        }
        return true;
    }

    /**
     * Forwards an icon click to the picker. It does nothing if no picker has been built yet.
     */
    public void updateColorPickerBG(int iconId) {
        if (null == mColorPicker)
            return;
        mColorPicker.updateColorOnClick(iconId);
    }

    /**
     * Draws the edit overlay for the current sticker on the given canvas: a square frame plus four
     * corner handles. It draws nothing when None is selected or when the view's sticker mode is 5.
     */
    public void drawEdit(Canvas canvas) {
        final int stickerMode = mSphericalView.getStickerMode();
        if (mCurrId == R.id.bs_none || stickerMode == 5) {
            return;
        }
        final float[] point = mSphericalView.getStickerCoordinates();
        // The midpoint of points (0,1) and (6,7) gives the center, and the distance from (0,1) to
        // (2,3) gives the side length. For example, with p0=100, p1=100, p2=300, p3=100, p6=300
        // and p7=300, the center is (200, 200) and the size is 200.
        final float stickerCenterX = (point[0] + point[6]) / 2;
        final float stickerCenterY = (point[1] + point[7]) / 2;
        final float stickerSize = (float) Math
                .sqrt((point[2] - point[0]) * (point[2] - point[0]) + (point[3] - point[1]) * (point[3] - point[1]));
        // The frame is built axis-aligned around the center, then the whole canvas is turned by
        // the negated sticker rotation about the canvas center. The save/restore pair keeps that
        // rotation from leaking into later drawing.
        final double stickerRotationByAngle = -mSphericalView.getStickerRotation();

        canvas.save();
        canvas.rotate((float) stickerRotationByAngle, canvas.getWidth() / 2, canvas.getHeight() / 2);
        // All handle bitmaps are decoded together the first time through. mScale being null is the
        // only check, so the others are assumed to be loaded whenever mScale is.
        if (null == mScale) {
            mScale = Utils.decodeResource(mAppManager.getContext(), R.drawable.photo_crop_handler_bg);
            mScalePress = Utils.decodeResource(mAppManager.getContext(), R.drawable.photo_crop_handler_bg_pressed);
            Bitmap rotateImg = Utils.decodeResource(mAppManager.getContext(), R.drawable.photo_crop_handler_rotate);
            Bitmap bgBitmap = Utils.decodeResource(mContext, R.drawable.photo_crop_handler_bg);
            // Each rotate handle is the background image with the rotate glyph centered on top.
            // The pressed variant uses the pressed background with the same glyph.
            mRotate = blendBitmaps(bgBitmap, rotateImg);
            bgBitmap = Utils.decodeResource(mContext, R.drawable.photo_crop_handler_bg_pressed);
            mRotatePress = blendBitmaps(bgBitmap, rotateImg);
            mExit = Utils.decodeResource(mAppManager.getContext(), R.drawable.photo_crop_handler_plus);
            mExitPress = Utils.decodeResource(mAppManager.getContext(), R.drawable.photo_crop_handler_plus_pressed);
        }
        canvas.drawRect(new RectF(stickerCenterX - stickerSize / 2, stickerCenterY - stickerSize / 2, stickerCenterX + stickerSize
                / 2, stickerCenterY + stickerSize / 2), mHandlerPaint);

        // Top-left scale handle, drawn pressed when the mode is 1. Each handle is a square of its
        // own size centered on a frame corner. For example, with a center of 200, a size of 200
        // and a handle size of 48, it covers (76, 76) to (124, 124).
        canvas.drawBitmap((stickerMode != 1 ? mScale : mScalePress), new Rect(0, 0, mScale.getWidth(),
                mScale.getHeight()), new RectF(stickerCenterX - stickerSize / 2 - mScaleSize / 2, stickerCenterY - stickerSize 
                        / 2 - mScaleSize / 2, stickerCenterX - stickerSize / 2 + mScaleSize / 2, stickerCenterY - stickerSize
                / 2 + mScaleSize / 2), null);

            // Top-right handle uses the plus images, drawn pressed when the mode is 3.
            canvas.drawBitmap((stickerMode != 3 ? mExit : mExitPress), new Rect(0, 0, mExit.getWidth(),
                        mExit.getHeight()), new RectF(stickerCenterX + stickerSize / 2 - mDeleteSize / 2, stickerCenterY - stickerSize
                / 2 - mDeleteSize / 2, stickerCenterX + stickerSize / 2 + mDeleteSize / 2, stickerCenterY - stickerSize 
                / 2 + mDeleteSize / 2), null);

            // Bottom-left rotate handle, drawn pressed when the mode is 2.
            canvas.drawBitmap((stickerMode != 2 ? mRotate : mRotatePress), new Rect(0, 0, mRotate.getWidth(),
                        mRotate.getHeight()), new RectF(stickerCenterX - stickerSize / 2 - mRotateSize / 2, stickerCenterY + stickerSize 
                / 2 - mRotateSize / 2, stickerCenterX - stickerSize / 2 + mRotateSize / 2, stickerCenterY + stickerSize 
                / 2 + mRotateSize / 2), null);

            // Bottom-right scale handle, drawn pressed when the mode is 4. It reuses the same
            // bitmaps as the top-left handle.
            canvas.drawBitmap((stickerMode != 4 ? mScale : mScalePress), new Rect(0, 0, mScale.getWidth(),
                        mScale.getHeight()), new RectF(stickerCenterX + stickerSize / 2 - mScaleSize / 2, stickerCenterY + stickerSize
                / 2 - mScaleSize / 2, stickerCenterX + stickerSize / 2 + mScaleSize / 2, stickerCenterY + stickerSize 
                / 2 + mScaleSize / 2), null);

        canvas.restore();
    }

    /**
     * Returns the mode to its no-sticker state: None is selected, the button row scrolls to x = 0,
     * the sticker is removed, and the UI is refreshed. After this, Done will cancel.
     */
    public void onStickerExit() {
        mCurrId = R.id.bs_none;
        if (mBottomHSV != null) {
            mBottomHSV.smoothScrollTo(0, 0);
        }
        mStickerApplied = false;
        mSphericalView.clearSticker();
        updateButtons();
    }

    /**
     * Re-reads pixel dimensions and re-applies layout params, text size and tick images after a
     * size change. Values resolved from resources can differ under the new configuration.
     */
    public void onSizeChanged() {
        mSphericalView.focusToSticker();
        mScaleSize = mAppManager.getContext().getResources()
                .getDimensionPixelSize(R.dimen.superimpose_widget_scale_size);
        mRotateSize = mAppManager.getContext().getResources()
                .getDimensionPixelSize(R.dimen.superimpose_widget_rotate_size);
        mDeleteSize = mAppManager.getContext().getResources()
                .getDimensionPixelSize(R.dimen.superimpose_widget_rotate_size);

        Utils.updateFrameLayoutParams(mContext, R.id.layout_bottom, ViewGroup.LayoutParams.MATCH_PARENT,
                R.dimen.main_bottom_button_height, R.dimen.dimen_0, R.dimen.dimen_0, R.dimen.dimen_0, R.dimen.dimen_0);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_none, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_none_margin_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_color_picker, R.dimen.patch_main_width,
                R.dimen.patch_main_height, R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins,
                R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_1, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_2, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_3, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_4, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_5, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_6, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_7, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_8, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_9, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_10, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_11, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_12, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);
        Utils.updateLinearLayoutParams(mContext, R.id.bs_13, R.dimen.patch_main_width, R.dimen.patch_main_height,
                R.dimen.patch_margins_left, R.dimen.dimen_0, R.dimen.patch_margins, R.dimen.patch_margins);

        TextView bs_noneText = (TextView) ((Activity) mContext).findViewById(R.id.bs_none).findViewById(
                R.id.bs_none_text);

        // The text size is set in raw pixels, because getDimension already returns pixels. Setting
        // it in the default unit would scale it a second time.
        bs_noneText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimension(R.dimen.bs_none_text_size));

        ImageView tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_none).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_color_picker).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_1).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_2).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_3).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_4).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_5).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_6).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_7).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_8).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_9).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_10).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_11).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_12).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
        tick1 = (ImageView) ((Activity) mContext).findViewById(R.id.bs_13).findViewById(R.id.tick);
        tick1.setImageResource(R.drawable.studio_bottom_selected);
    }

    public CollageColorPicker getColorPickerInstance() {
        return mColorPicker;
    }

    /**
     * Returns a mutable ARGB_8888 copy of one with two drawn centered on it. The inputs are left
     * unchanged. The result is null if one is null or recycled, or if two is null.
     */
    public Bitmap blendBitmaps(Bitmap one, Bitmap two) {
        Bitmap res = null;

        if (one != null && !one.isRecycled() && two != null) {
            res = one.copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(res);
            // The offsets center the overlay. For example, with a 100x100 base and a 60x40
            // overlay, left is 20 and top is 30. An overlay larger than the base gets negative
            // offsets and is clipped at the edges.
            int left = (one.getWidth() - two.getWidth()) / 2;
            int top = (one.getHeight() - two.getHeight()) / 2;
            canvas.drawBitmap(two, left, top, null);
        }
        return res;
    }
}
