/*
 * Drives the adjustment screen of a spherical image editor: 180-degree rotation, cropping with a
 * free or fixed aspect ratio, and the lasso and smart selection sub-states. The crop frame lives
 * in mCropScreenRect in view pixels. updateCropView rebuilds the wider hit-test rectangles from
 * it, plus mCropRefRect, a copy normalised to a square around the view centre. That copy lets the
 * frame be rebuilt after rotation or an orientation change. Touch, pinch and radius changes feed
 * adjustCropRect, which keeps the frame inside the circle of the screen radius. doDone commits the
 * crop, a smart selection, or a rotation that reverses the preview and original pixel buffers.
 */
package com.sec.android.mimage.gear360editor.states.adjustment;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.gear360editor.util.Constants;
import com.sec.android.mimage.gear360editor.util.Utils;

import java.util.ArrayList;

/**
 * Registers itself as the pinch listener so that pinches over the crop frame are passed on to the
 * spherical view. mCurrState, inherited from AppState, picks the mode: plain adjustment, lasso or
 * the smart sub-states.
 */
public class Adjustment extends AppState implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "PE360_Adjustment";
    /**
     * Set to true only when doDone saves a crop; init clears it, and getmIsDone exposes it.
     */
    private boolean mIsDone = false;
    /**
     * Whether the crop sub-layout is shown; only setCropVisible writes it. It gates crop drawing,
     * crop touch handling and the crop branch of doDone.
     */
    private boolean mCropLayoutVisible = false;
    /**
     * The lasso or smart sub-state whose button last got the selected content description, or -1
     * for none. onSubState reads it to restore that button's plain description before marking the
     * new one.
     */
    int mlassoState = -1;

    /**
     * Width in pixels of the grab band centred on each crop edge and corner, 50 pixels on each
     * side.
     */
    private static final int TOUCH_OFFSET = 100;
    /**
     * A wider band, 100 pixels on each side of the frame. A new gesture must start inside it to
     * count as a crop touch, and in FREE mode a touch inside it snaps the nearest edge to the
     * finger.
     */
    private static final int MAGNETIC_OFFSET = 200;
    /**
     * Smallest crop size in view pixels; corner and edge drags push the dragged side back to keep
     * it.
     */
    private static final int MIN_CROP_WIDTH = 100;
    private static final int MIN_CROP_HEIGHT = 100;
    /**
     * The selected ratio. With NONE the frame is neither drawn nor touchable, even while the crop
     * layout is open.
     */
    private CropState mCropState = CropState.NONE;
    /**
     * The handle being dragged, or NONE between gestures; it is also passed to CropRectView when
     * drawing.
     */
    private TouchState mTouchState = TouchState.NONE;

    /**
     * Both are rebuilt by updateCropView and stay null until its first call (init makes one).
     * handleCropTouchEvent reads mCropMagneticRect, so init must run before any crop touch.
     */
    private RectF mCropTouchRect;
    private RectF mCropMagneticRect;
    /**
     * The crop frame in view pixels, shared by drawing, touch handling, clamping, animation and
     * saving.
     */
    private RectF mCropScreenRect = new RectF();
    /**
     * Width divided by height of the target frame, for example 1.0 for square and 0.5625 for 9:16.
     */
    private float mCropAspectRatio = 1;

    /**
     * dx and dy hold the distance between the finger and the grabbed edge at touch-down, so the
     * edge does not jump to the finger. touchDownX and touchDownY hold the last finger position
     * for MOVE drags.
     */
    private float touchDownX, touchDownY, dx, dy;
    /**
     * The list handed to SmartView.init once the engine has loaded; setTouchPoints replaces it.
     */
    private ArrayList<Integer> mTouchPoints = new ArrayList<Integer>();
    /**
     * The running frame animation, if any; it is cancelled before a new one starts.
     */
    private ValueAnimator mValueAnimator;
    /**
     * Whether there is something to commit. checkApply computes it, and doDone falls back to
     * doCancel when it is false.
     */
    private boolean mIsApplied = false;
    /**
     * True from rotate() until its rotation callback has updated the frame; doDone returns at once
     * meanwhile.
     */
    private boolean mRotating = false;

    /**
     * Crop frame in units of the square of side 2*min_radius centred on the view, so 0..1 spans
     * that square. It is recomputed by updateCropView and turned back into screen pixels after
     * rotation or an orientation change.
     */
    private RectF mCropRefRect = new RectF();

    /**
     * True between onScaleBegin and onScaleEnd; while set, crop touches are consumed without
     * moving the frame.
     */
    private boolean mScaling = false;

    /**
     * Field initialisers run after the AppState constructor returns, so they depend on it having
     * set mContext and mAppManager.
     */
    private CropRectView mCropRectView = new CropRectView(mContext.getResources(), mAppManager);
    private LassoView mLassoView = new LassoView(mAppManager, this);
    /**
     * Created lazily in init and then reused on later entries.
     */
    private SmartView mSmartView;

    /**
     * Calls back onScale, onScaleBegin and onScaleEnd of this class.
     */
    private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(mContext, this);
    /**
     * View size recorded when smart mode finished loading; onOrientationChanged compares against
     * it to detect a resized window.
     */
    private int previewWidth;
    private int previewHeight;

    public Adjustment(AppManager appManager, SphericalView sphericalView, int mainState) {
        super(appManager, sphericalView, mainState);
    }

    @Override
    public void init() {
        // Built once and kept; onDestroy and cancelling a smart sub-state call destroy on the same
        // instance.
        if (mSmartView == null) {
            mSmartView = new SmartView(mAppManager);
        }
        // Hides the crop layout first so checkApply inside setCropVisible sees it closed.
        setCropVisible(false);
        // Reapplies the current ratio to refresh the ratio buttons and the apply flag; onExit
        // leaves it at NONE, so re-entry normally does no ratio animation.
        setCropState(mCropState);
        // Forced back to square after setCropState, so the starting frame below is always computed
        // as 1:1.
        mCropAspectRatio = 1.0f;
        mIsApplied = false;
        mIsDone = false;
        mRotating = false;

        // Largest rectangle of this ratio whose diagonal equals the circle's diameter: height =
        // 2r/sqrt(a*a+1). With a = 1 and r = 500, height = width ≈ 707.1 and the diagonal is 1000,
        // so the corners touch the circle. It is centred in the view.
        float height = (float) (mSphericalView.getScreenRadius() * 2f / Math.sqrt(mCropAspectRatio * mCropAspectRatio + 1f));
        float width = mCropAspectRatio * height;

        mCropScreenRect.set((mSphericalView.getWidth() - width) / 2f,
                (mSphericalView.getHeight() - height) / 2f,
                (mSphericalView.getWidth() + width) / 2f,
                (mSphericalView.getHeight() + height) / 2f);

        // Derives the touch, magnetic and normalised rectangles from the fresh frame before any
        // crop touch can arrive.
        updateCropView();
    }

    /**
     * When true, shows the portrait ratio buttons (9:16, 3:4) and hides the landscape ones (16:9,
     * 4:3); when false, the reverse.
     */
    public void showCropImagePortait(boolean isPortaitCrop) {
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_9_16).setVisibility(isPortaitCrop ? View.VISIBLE : View.GONE);
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_3_4).setVisibility(isPortaitCrop ? View.VISIBLE : View.GONE);
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_16_9).setVisibility(!isPortaitCrop ? View.VISIBLE : View.GONE);
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_4_3).setVisibility(!isPortaitCrop ? View.VISIBLE : View.GONE);
    }

    private void setCropVisible(boolean visible) {
        boolean portaitCrop = false;
        // Orientation is read from the current frame: a 400 x 600 frame gives portrait buttons,
        // and a square one gives landscape buttons because the test is strict.
        if (mCropScreenRect.width() < mCropScreenRect.height()) {
            portaitCrop = true;
        }
        showCropImagePortait(portaitCrop);

        // The flag is stored before checkApply below so the apply state reflects the new
        // visibility.
        mCropLayoutVisible = visible;
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.crop).setSelected(visible);
        // The crop button gets the selected form of its description while the layout is open, and
        // the plain form otherwise.
        if (visible) {
            ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.crop).setContentDescription(
                    Utils.getContenDescriptionButton(mContext, mContext.getString(R.string.crop), true));
        } else {
            ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.crop).setContentDescription(
                    Utils.getContenDescriptionButton(mContext, mContext.getString(R.string.crop)));
        }
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.adjustment_crop_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
        checkApply();
        mAppManager.requestDraw();
    }


    /**
     * Clears the selected description from the old ratio's button, then sets it on the new one.
     * The order depends on mCropState still holding the old value until the assignment below.
     */
    private void setCropState(CropState cropState) {

        View enableStateButton = ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(Utils.getIdFromState(mCropState));
        if (enableStateButton != null) {
            enableStateButton.setContentDescription(Utils.getContenDescriptionButton(mContext,Utils.getStringFromState(mContext,mCropState)));
        }
        enableStateButton = ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(Utils.getIdFromState(cropState));
        if (enableStateButton != null) {
            enableStateButton.setContentDescription(Utils.getContenDescriptionButton(mContext,Utils.getStringFromState(mContext,cropState),true));
        }

        mCropState = cropState;
        // FREE and NONE keep the current ratio and frame. Each fixed ratio stores its width/height
        // value and animates the frame to the largest centred rectangle of that ratio.
        switch (mCropState) {
            case FREE:
                break;
            case ONE_ONE:
                mCropAspectRatio = 1f;
                changeCropRectAspect();
                break;
            case SIXTEEN_NINE:
                // 16/9 ≈ 1.7778; the other values are 9/16 = 0.5625, 4/3 ≈ 1.3333 and 3/4 = 0.75.
                mCropAspectRatio = 1.777777778f;
                changeCropRectAspect();
                break;
            case NINE_SIXTEEN:
                mCropAspectRatio = 0.5625f;
                changeCropRectAspect();
                break;
            case FOUR_THREE:
                mCropAspectRatio = 1.333333333f;
                changeCropRectAspect();
                break;
            case THREE_FOUR:
                mCropAspectRatio = 0.75f;
                changeCropRectAspect();
                break;
        }
        // Button selection, then the apply flag, then a redraw, all reflecting the new state.
        updateCropLayout();

        checkApply();

        mAppManager.requestDraw();
    }

    /**
     * Selects the one ratio button that matches mCropState and deselects the other six.
     */
    private void updateCropLayout() {
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_free).setSelected(mCropState == CropState.FREE);
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_1_1).setSelected(mCropState == CropState.ONE_ONE);
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_4_3).setSelected(mCropState == CropState.FOUR_THREE);
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_3_4).setSelected(mCropState == CropState.THREE_FOUR);
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_16_9).setSelected(mCropState == CropState.SIXTEEN_NINE);
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_9_16).setSelected(mCropState == CropState.NINE_SIXTEEN);
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.sub_btn_adjustment_none).setSelected(mCropState == CropState.NONE);
    }
    public boolean getmIsDone(){
        return mIsDone;
    }

    /**
     * The declaration order is the cycle used by the ratio button: NONE, FREE, 1:1, 4:3, 3:4,
     * 16:9, 9:16, then back to NONE.
     */
    public enum CropState {
        NONE, FREE, ONE_ONE, FOUR_THREE, THREE_FOUR, SIXTEEN_NINE, NINE_SIXTEEN;
        /**
         * Cached so getNext does not copy a fresh values() array on every call.
         */
        private static CropState[] states = values();

        public static CropState getNext(CropState cropState) {
            // The modulo wraps the last entry: NINE_SIXTEEN has ordinal 6, and (6 + 1) % 7 = 0
            // gives NONE.
            return states[(cropState.ordinal() + 1) % states.length];
        }
    }

    /**
     * The eight handles and MOVE come from touches. Z_UPDATE marks a sphere radius change and is
     * passed only to adjustCropRect.
     */
    public enum TouchState {
        NONE, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, LEFT, TOP, RIGHT, BOTTOM, MOVE, Z_UPDATE
    }

    /**
     * Drops any uncommitted preview rotation and clears the ratio, so the next init starts without
     * a fixed ratio.
     */
    @Override
    public void onExit() {
        mSphericalView.resetRotation();
        mCropState = CropState.NONE;
    }

    @Override
    public void onDestroy() {
        if (mSmartView != null) {
            mSmartView.destroy();
        }
    }

    /**
     * When getScreenRadius returns a value other than Integer.MAX_VALUE, the frame is rebuilt from
     * its normalised copy. Example: view 1000 x 2000, radius 600 gives min_radius 600, centre
     * (500, 1000), square left -100 and side 1200, so a ref left of 0.25 maps to 200. A MOVE clamp
     * then keeps it in the circle and the view. Otherwise setCropState re-centres the frame for
     * the current ratio.
     */
    @Override
    public void onOrientationChanged() {
        if (mSphericalView.getScreenRadius() != Integer.MAX_VALUE) {
            float centerX = mSphericalView.getWidth() / 2;
            float centerY = mSphericalView.getHeight() / 2;
            float min_radius = Math.min(Math.min(mSphericalView.getWidth(), mSphericalView.getHeight()), mSphericalView.getScreenRadius());

            float left = centerX - min_radius;
            float top = centerY - min_radius;

            mCropScreenRect.set(left + 2f * min_radius * mCropRefRect.left, top + 2f * min_radius * mCropRefRect.top,
                    left + 2f * min_radius * mCropRefRect.right, top + 2f * min_radius * mCropRefRect.bottom);
            adjustCropRect(TouchState.MOVE);
            updateCropView();
        } else {
            setCropState(mCropState);
        }

        // Treats the constants ADJUSTMENT_LASSO through ADJUSTMENT_SMART_SUB as the selection
        // range. A size change there throws the selection away: it leaves the mode, records the
        // new size, tells the user, and starts lasso again.
        if( mCurrState>= ADJUSTMENT_LASSO && mCurrState <= ADJUSTMENT_SMART_SUB) {
            if (previewWidth != mSphericalView.getWidth() || previewHeight != mSphericalView.getHeight()) {
                mAppManager.setState(ADJUSTMENT_MODE_NONE);
                previewWidth = mSphericalView.getWidth();
                previewHeight = mSphericalView.getHeight();
                Toast.makeText(mContext, R.string.lasso_reset_because_window_resized, Toast.LENGTH_SHORT).show();
                lasso();
            }
        }
    }

    @Override
    public void doDone(boolean fromBackKey) {
        // Ignored until the rotation callback in rotate() has finished updating the frame.
        if (mRotating) return;
        mlassoState = -1;
        // Nothing to commit: warn the user (not for the back key) and leave through doCancel
        // instead.
        if (!mIsApplied) {
            if (!fromBackKey) {
                Toast.makeText(mContext, R.string.no_content_to_save, Toast.LENGTH_SHORT).show();
            }
            doCancel();

            return;
        }
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.crop).setContentDescription(Utils.getContenDescriptionButton(mContext,mContext.getString(R.string.crop)));
        View enableStateButton = ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(Utils.getIdFromState(mCropState));
        if (enableStateButton != null) {
            enableStateButton.setContentDescription(Utils.getContenDescriptionButton(mContext,Utils.getStringFromState(mContext,mCropState)));
        }

        // Smart sub-states commit through SmartView.save; a false result is handled like an empty
        // edit.
        if (mCurrState >= ADJUSTMENT_SMART) {
            if (!mSmartView.save()) {
                if (!fromBackKey) {
                    Toast.makeText(mContext, R.string.no_content_to_save, Toast.LENGTH_SHORT).show();
                }
                doCancel();
                return;
            }

        } else if (mCropLayoutVisible) {
            mIsDone = true;
            addSALogAdjustment();
            mSphericalView.saveCrop(mCropScreenRect);
        } else if (mSphericalView.isRotated()) {
            addSALogAdjustment();
            final ImageData imageData = mAppManager.getImageData();
            final HistoryEvent currentHistoryEvent = mAppManager.getHistoryManager().getCurrentEvent(0);
            final HistoryEvent ownerEvent = new HistoryEvent(mAppManager, false, imageData.isPng());
            imageData.resetOriginal();
            imageData.setEdited();
            // Reverse image array
            int half = imageData.getPreviewBuffer().length / 2;
            int buffer_len = imageData.getPreviewBuffer().length;
            int[] tempArray = imageData.getPreviewBuffer();
            for (int i = 0; i < half; i++) {
                int tempNumber = tempArray[i];
                tempArray[i] = tempArray[buffer_len - 1 - i];
                tempArray[buffer_len - 1 - i] = tempNumber;
            }
            // Called only after the preview pixels are reversed, so the view's rotation is cleared
            // once the image itself carries the turn.
            mSphericalView.onRotationSave();

            imageData.setPreviewBuffer(tempArray, imageData.getPreviewWidth(), imageData.getPreviewHeight(), false, imageData.isPng());
            addPreviewToHistory(ownerEvent, imageData.getPreviewBuffer(), imageData.getPreviewWidth(), imageData.getPreviewHeight(), false);

            mAppManager.setState(STATE_MAIN);
            // The full-size buffer is reversed later on the thread manager's original-image queue.
            // If the loaded original is not the one the captured history event refers to, that one
            // is loaded first, so the reversal applies to the image that was on screen at commit
            // time.
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    if (imageData.getOriginalBufferId() != currentHistoryEvent.getOriginalId()) {
                        imageData.loadOriginal(currentHistoryEvent);
                    }
                    int half = imageData.getOriginalBuffer().length / 2;
                    int buffer_len = imageData.getOriginalBuffer().length;
                    int[] tempArray = imageData.getOriginalBuffer();
                    for (int i = 0; i < half; i++) {
                        int tempNumber = tempArray[i];
                        tempArray[i] = tempArray[buffer_len - 1 - i];
                        tempArray[buffer_len - 1 - i] = tempNumber;
                    }
                    addOriginalToHistory(ownerEvent, imageData, imageData.getOriginalBuffer(), imageData.getOriginalWidth(), imageData.getOriginalHeight());
                }
            };
            mAppManager.getThreadManager().addOriginalJob(task);

            // Runs right after queuing, so the undo and redo buttons already see the new preview
            // history entry.
            mAppManager.updateMenuUndoRedo();
        }

    }

    @Override
    public void doCancel() {
        // Ignored while the sphere is animating or resetting, so a cancel cannot interrupt those
        // animations.
        if (mSphericalView.isAnimating() || mSphericalView.isResetAnimating()) return;
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.crop).setContentDescription(Utils.getContenDescriptionButton(mContext,mContext.getString(R.string.crop)));
        View enableStateButton = ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(Utils.getIdFromState(mCropState));
        if (enableStateButton != null) {
            enableStateButton.setContentDescription(Utils.getContenDescriptionButton(mContext,Utils.getStringFromState(mContext,mCropState)));
        }
        // From plain adjustment, cancelling drops the preview rotation and returns to the main
        // state. From lasso or smart, it returns to plain adjustment, tearing down the smart view
        // first when a smart sub-state was active.
        if (mCurrState < ADJUSTMENT_LASSO) {
            mSphericalView.setZRotation(0);
            mAppManager.setState(STATE_MAIN);
        } else {
            if (mCurrState >= ADJUSTMENT_SMART) {
                mSmartView.destroy();
            }

            mAppManager.setState(STATE_ADJUSTMENT);
            mAppManager.requestDraw();
        }
        mlassoState = -1;

    }


    @Override
    protected void onSubState(int state) {
        // Restores the plain description on the previously marked sub-state button before the new
        // one is marked below.
        View enableStateButton = ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(Utils.getIdFromState(mlassoState));
        if (enableStateButton != null) {
            enableStateButton.setContentDescription(Utils.getContenDescriptionButton(mContext,Utils.getStringFromId(mContext,enableStateButton.getId())));
        }

        switch (state) {
            // Choosing lasso moves straight on to ADJUSTMENT_SMART through the app manager and
            // records lasso as the marked sub-state.
            case ADJUSTMENT_LASSO:
                mAppManager.setState(ADJUSTMENT_SMART);
                mlassoState = state;
                break;
            case ADJUSTMENT_SMART:
                // Loads the selection engine off the UI thread; InitSmartTask then switches to the
                // AUTO sub-mode when it is done.
                new InitSmartTask().execute();
                break;
            case ADJUSTMENT_SMART_AUTO:
                mSmartView.setSubMode(SmartView.SubMode.AUTO);
                mlassoState = state;
                break;
            case ADJUSTMENT_SMART_ADD:
                mSmartView.setSubMode(SmartView.SubMode.ADD);
                mlassoState = state;
                break;
            case ADJUSTMENT_SMART_SUB:
                mSmartView.setSubMode(SmartView.SubMode.REMOVE);
                mlassoState = state;
                break;
        }
        enableStateButton = ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(Utils.getIdFromState(state));
        if (enableStateButton != null) {
            enableStateButton.setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getStringFromId(mContext,enableStateButton.getId()), true));
        }
        // Recomputed after every sub-state change so the reset button matches.
        checkApply();
    }

    public void onCropClick(CropState cropState) {
        setCropState(cropState);

    }

    /**
     * Three cases. In plain adjustment with the crop layout closed, only a rotation counts. Plain
     * lasso never counts. Otherwise a chosen ratio or any state above ADJUSTMENT_LASSO counts.
     * Example: crop layout open with ratio NONE gives false, so Done would cancel.
     */
    private void checkApply() {
        if (mCurrState == STATE_ADJUSTMENT && !mCropLayoutVisible) {
            mIsApplied = mSphericalView.isRotated();
        } else if (mCurrState == ADJUSTMENT_LASSO) {
            mIsApplied = false;
        } else {
            mIsApplied = mCropState != CropState.NONE || mCurrState > ADJUSTMENT_LASSO;
        }
        setResetEnable(mIsApplied);
    }

    public void rotate() {
        // Marks rotation in progress so doDone waits for the callback below to finish.
        mRotating = true;
        if (mCurrState == STATE_ADJUSTMENT) {
            // The crop layout is closed before rotating; the frame itself is still turned so it
            // matches if reopened.
            if (mCropLayoutVisible) {
                setCropVisible(false);
            }
            mSphericalView.doRotation(new Runnable() {
                // Guards the callback body so it runs at most once even if doRotation invokes the
                // Runnable more than once.
                boolean done = false;

                @Override
                public void run() {
                    if (done) return;
                    done = true;
                    RectF tempRect = new RectF(mCropRefRect);
                    // A half turn in normalised space maps (x, y) to (1 - x, 1 - y), so the old
                    // right edge becomes the new left. Example: (0.1, 0.2, 0.5, 0.6) becomes (0.5,
                    // 0.4, 0.9, 0.8).
                    mCropRefRect.set(1 - tempRect.right, 1 - tempRect.bottom, 1 - tempRect.left, 1 - tempRect.top);

                    float centerX = mSphericalView.getWidth() / 2;
                    float centerY = mSphericalView.getHeight() / 2;
                    float min_radius = Math.min(Math.min(mSphericalView.getWidth(), mSphericalView.getHeight()), mSphericalView.getScreenRadius());

                    float left = centerX - min_radius;
                    float top = centerY - min_radius;

                    // Converts back to pixels with the same square as updateCropView.
                    mCropScreenRect.set(left + 2f * min_radius * mCropRefRect.left, top + 2f * min_radius * mCropRefRect.top,
                            left + 2f * min_radius * mCropRefRect.right, top + 2f * min_radius * mCropRefRect.bottom);

                    updateCropView();
                    checkApply();
                    // Cleared last, so doDone cannot commit before the frame and apply flag are
                    // updated.
                    mRotating = false;
                }
            });
        }
    }

    /**
     * The first press opens the crop layout and animates the frame to the current ratio; later
     * presses step to the next ratio with CropState.getNext.
     */
    public void ratio() {
        if (mCurrState == STATE_ADJUSTMENT) {
            if (!mCropLayoutVisible) {
                setCropVisible(true);
                changeCropRectAspect();
            } else {
                setCropState(CropState.getNext(mCropState));
            }
        }

    }

    public void lasso() {
        mAppManager.setState(ADJUSTMENT_LASSO);

        if (mCropLayoutVisible) {
            setCropVisible(false);
        }
    }

    /**
     * The crop layout can be toggled only below the lasso states; opening it animates the frame to
     * the current ratio. The final setCropState refreshes buttons and the apply flag in every
     * case.
     */
    public void crop() {
        if (mCurrState < ADJUSTMENT_LASSO) {
            setCropVisible(!mCropLayoutVisible);
            if (mCropLayoutVisible) {
                changeCropRectAspect();
            }
        }
        setCropState(mCropState);

    }

    public void reset() {

        // The sphere reset animates, so the apply check is repeated from its completion callback.
        mSphericalView.reset(new Runnable() {

            @Override
            public void run() {
                checkApply();
            }
        });

        if (mCropLayoutVisible) {
            setCropVisible(false);
        }
        if (mCurrState != STATE_ADJUSTMENT) {
            mAppManager.setState(STATE_ADJUSTMENT);
        }
        // Clearing the ratio leaves mCropAspectRatio unchanged, so the following animation
        // re-centres the frame at the last ratio used.
        setCropState(CropState.NONE);
        changeCropRectAspect();

    }

    /**
     * Lasso and smart draw their own overlays. The crop frame is drawn only when its layout is
     * open, a ratio is chosen and the sphere is not animating.
     */
    public void drawEdit(Canvas canvas) {
        if (mCurrState == ADJUSTMENT_LASSO) {
            mLassoView.draw(canvas);
        } else if (mCurrState >= ADJUSTMENT_SMART) {
            mSmartView.draw(canvas);
        } else if (mCropLayoutVisible && mCropState != CropState.NONE && !mSphericalView.isAnimating()) {
            mCropRectView.drawCropRect(canvas, mCropScreenRect, mCropState, mTouchState);
        }
    }

    /**
     * Returns false when the crop frame does not take the event, leaving it to the caller. Lasso
     * and smart consume every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isProcessed = true;
        if (mCurrState == ADJUSTMENT_LASSO) {
            mLassoView.onTouch(event);
        } else if (mCurrState >= ADJUSTMENT_SMART) {
            mSmartView.onTouch(event);
        } else if (mCropLayoutVisible && mCropState != CropState.NONE) {
            if (!handleCropTouchEvent(event)) {
                isProcessed = false;
            }
        } else {
            isProcessed = false;
        }
        return isProcessed;
    }

    private void setTouchState(TouchState touchState) {
        mTouchState = touchState;
    }

    private boolean handleCropTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        // A gesture that starts outside the magnetic band is not a crop touch. Once a handle is
        // grabbed, every event until ACTION_UP is handled, even outside the band.
        if (mTouchState == TouchState.NONE && !mCropMagneticRect.contains((int) x, (int) y)) {
            return false;
        }

        // The detector sees every crop event before the action switch, so a pinch is recognised
        // and then blocks frame edits.
        mScaleGestureDetector.onTouchEvent(event);

        if (mScaling) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // In FREE mode, a touch-down outside the grab band but inside the magnetic band
                // first moves the nearest edge or corner to the finger. Example: frame left 100,
                // right 700, top 300, touch (400, 230). That is outside top - 50 = 250 but within
                // top ± 100, so top becomes 230 and the handle test below grabs TOP with dy = 0.
                // Edges whose x or y lies inside the frame are tested before the corners.
                if (!mCropTouchRect.contains((int) x, (int) y) && mCropMagneticRect.contains((int) x, (int) y)) {
                    // When outside of crop rect and within a range of crop rect for magnetic drawing

                    if (mCropState == CropState.FREE && x > mCropScreenRect.left && x < mCropScreenRect.right && y > (mCropScreenRect.top - MAGNETIC_OFFSET / 2) && y < (mCropScreenRect.top + MAGNETIC_OFFSET / 2)) {
                        mCropScreenRect.top = y;

                    }
                    else if (mCropState == CropState.FREE && x > mCropScreenRect.left - MAGNETIC_OFFSET / 2 && x < mCropScreenRect.left + MAGNETIC_OFFSET / 2 && y > (mCropScreenRect.top - MAGNETIC_OFFSET / 2) && y < (mCropScreenRect.top + MAGNETIC_OFFSET / 2)) {
                        mCropScreenRect.left = x;
                        mCropScreenRect.top = y;
                    }
                    else if (mCropState == CropState.FREE && x > mCropScreenRect.left && x < mCropScreenRect.right && y > (mCropScreenRect.bottom - MAGNETIC_OFFSET / 2) && y < (mCropScreenRect.bottom + MAGNETIC_OFFSET / 2)) {
                        mCropScreenRect.bottom = y;
                    }
                    else if (mCropState == CropState.FREE && x > mCropScreenRect.left - MAGNETIC_OFFSET / 2 && x < mCropScreenRect.left + MAGNETIC_OFFSET / 2 && y > (mCropScreenRect.bottom - MAGNETIC_OFFSET / 2) && y < (mCropScreenRect.bottom + MAGNETIC_OFFSET / 2)) {
                        mCropScreenRect.bottom = y;
                        mCropScreenRect.left = x;

                    }
                    else if (mCropState == CropState.FREE && x > mCropScreenRect.left - MAGNETIC_OFFSET / 2 && x < mCropScreenRect.left + MAGNETIC_OFFSET / 2 && y > mCropScreenRect.top && y < mCropScreenRect.bottom) {
                        mCropScreenRect.left = x;
                    }
                    else if (mCropState == CropState.FREE && x > (mCropScreenRect.right - MAGNETIC_OFFSET / 2) && x < (mCropScreenRect.right + MAGNETIC_OFFSET / 2) && y > mCropScreenRect.top && y < mCropScreenRect.bottom) {
                        mCropScreenRect.right = x;

                    }
                    else if (mCropState == CropState.FREE && x > (mCropScreenRect.right - MAGNETIC_OFFSET / 2) && x < (mCropScreenRect.right + MAGNETIC_OFFSET / 2) && y > (mCropScreenRect.top - MAGNETIC_OFFSET / 2) && y < (mCropScreenRect.top + MAGNETIC_OFFSET / 2)) {
                        mCropScreenRect.right = x;
                        mCropScreenRect.top = y;
                    }
                    else if (mCropState == CropState.FREE && x > (mCropScreenRect.right - MAGNETIC_OFFSET / 2) && x < (mCropScreenRect.right + MAGNETIC_OFFSET / 2) && y > (mCropScreenRect.bottom - MAGNETIC_OFFSET / 2) && y < (mCropScreenRect.bottom + MAGNETIC_OFFSET / 2)) {
                        mCropScreenRect.right = x;
                        mCropScreenRect.bottom = y;
                    }
                }

                // Corners are tested first and work for every ratio; edge handles exist only in
                // FREE mode. dx keeps the finger offset: with left at 100 and touch-down at 120,
                // dx = 20, so a drag to 180 puts left at 160.
                if (x > (mCropScreenRect.left - TOUCH_OFFSET / 2) && x < (mCropScreenRect.left + TOUCH_OFFSET / 2) && y > (mCropScreenRect.top - TOUCH_OFFSET / 2) && y < (mCropScreenRect.top + TOUCH_OFFSET / 2)) {
                    dx = x - mCropScreenRect.left;
                    dy = y - mCropScreenRect.top;
                    touchDownX = mCropScreenRect.left;
                    touchDownY = mCropScreenRect.top;
                    mTouchState = TouchState.LEFT_TOP;
                } else if (x > (mCropScreenRect.right - TOUCH_OFFSET / 2) && x < (mCropScreenRect.right + TOUCH_OFFSET / 2) && y > (mCropScreenRect.top - TOUCH_OFFSET / 2) && y < (mCropScreenRect.top + TOUCH_OFFSET / 2)) {
                    dx = x - mCropScreenRect.right;
                    dy = y - mCropScreenRect.top;
                    mTouchState = TouchState.RIGHT_TOP;
                } else if (x > (mCropScreenRect.left - TOUCH_OFFSET / 2) && x < (mCropScreenRect.left + TOUCH_OFFSET / 2) && y > (mCropScreenRect.bottom - TOUCH_OFFSET / 2) && y < (mCropScreenRect.bottom + TOUCH_OFFSET / 2)) {
                    dx = x - mCropScreenRect.left;
                    dy = y - mCropScreenRect.bottom;
                    mTouchState = TouchState.LEFT_BOTTOM;
                } else if (x > (mCropScreenRect.right - TOUCH_OFFSET / 2) && x < (mCropScreenRect.right + TOUCH_OFFSET / 2) && y > (mCropScreenRect.bottom - TOUCH_OFFSET / 2) && y < (mCropScreenRect.bottom + TOUCH_OFFSET / 2)) {
                    dx = x - mCropScreenRect.right;
                    dy = y - mCropScreenRect.bottom;
                    mTouchState = TouchState.RIGHT_BOTTOM;
                }

                else if (mCropState == CropState.FREE && x > mCropScreenRect.left && x < mCropScreenRect.right && y > (mCropScreenRect.top - TOUCH_OFFSET / 2) && y < (mCropScreenRect.top + TOUCH_OFFSET / 2)) {
                    dy = y - mCropScreenRect.top;
                    mTouchState = TouchState.TOP;
                } else if (mCropState == CropState.FREE && x > mCropScreenRect.left && x < mCropScreenRect.right && y > (mCropScreenRect.bottom - TOUCH_OFFSET / 2) && y < (mCropScreenRect.bottom + TOUCH_OFFSET / 2)) {
                    dy = y - mCropScreenRect.bottom;
                    mTouchState = TouchState.BOTTOM;
                } else if (mCropState == CropState.FREE && x > mCropScreenRect.left - TOUCH_OFFSET / 2 && x < mCropScreenRect.left + TOUCH_OFFSET / 2 && y > mCropScreenRect.top && y < mCropScreenRect.bottom) {
                    dx = x - mCropScreenRect.left;
                    mTouchState = TouchState.LEFT;
                } else if (mCropState == CropState.FREE && x > mCropScreenRect.right - TOUCH_OFFSET / 2 && x < mCropScreenRect.right + TOUCH_OFFSET / 2 && y > mCropScreenRect.top && y < mCropScreenRect.bottom) {
                    dx = x - mCropScreenRect.right;
                    mTouchState = TouchState.RIGHT;
                }

                // Note: when event.getAction() == MotionEvent.ACTION_DOWN, check MOVE state last because there is a chance that the touch point is within both areas of MOVE state and one of eight handlers
                else if (x > mCropScreenRect.left && x < mCropScreenRect.right && y > mCropScreenRect.top && y < mCropScreenRect.bottom) {
                    // MOVE stores the finger position; each ACTION_MOVE then shifts the frame by
                    // the distance since the previous event.
                    touchDownX = x;
                    touchDownY = y;
                    mTouchState = TouchState.MOVE;
                } else {
                    // Also reached when a fixed-ratio touch lands in the magnetic band away from
                    // the corners; the event is still consumed but nothing is grabbed.
                    mTouchState = TouchState.NONE;
                }
                setTouchState(mTouchState);
                break;

            case (MotionEvent.ACTION_UP):
                // Clearing the handle lets the next gesture be tested against the magnetic band
                // again.
                setTouchState(TouchState.NONE);
                break;

            case (MotionEvent.ACTION_MOVE):
                if (mTouchState == TouchState.LEFT_TOP) {
                    mCropScreenRect.left = x - dx;
                    mCropScreenRect.top = y - dy;
                } else if (mTouchState == TouchState.RIGHT_TOP) {
                    mCropScreenRect.right = x - dx;
                    mCropScreenRect.top = y - dy;
                } else if (mTouchState == TouchState.LEFT_BOTTOM) {
                    mCropScreenRect.left = x - dx;
                    mCropScreenRect.bottom = y - dy;
                } else if (mTouchState == TouchState.RIGHT_BOTTOM) {
                    mCropScreenRect.right = x - dx;
                    mCropScreenRect.bottom = y - dy;
                } else if (mTouchState == TouchState.TOP) {
                    mCropScreenRect.top = y - dy;
                } else if (mTouchState == TouchState.BOTTOM) {
                    mCropScreenRect.bottom = y - dy;
                } else if (mTouchState == TouchState.LEFT) {
                    mCropScreenRect.left = x - dx;
                } else if (mTouchState == TouchState.RIGHT) {
                    mCropScreenRect.right = x - dx;
                } else if (mTouchState == TouchState.MOVE) {
                    // Incremental drag: with touchDownX at 300 and the finger at 310, all four
                    // sides move 10 to the right, and 310 becomes the new reference.
                    mCropScreenRect.left = mCropScreenRect.left - touchDownX + x;
                    mCropScreenRect.right = mCropScreenRect.right - touchDownX + x;
                    mCropScreenRect.top = mCropScreenRect.top - touchDownY + y;
                    mCropScreenRect.bottom = mCropScreenRect.bottom - touchDownY + y;
                    touchDownX = x;
                    touchDownY = y;
                }
                // Clamps after every move and rebuilds the derived rectangles, so the next event's
                // hit tests use the moved frame.
                adjustCropRect(mTouchState);
                updateCropView();
                break;
        }

        mAppManager.requestDraw();

        return true;
    }

    private void updateCropView() {
        // The grab band is 50 pixels on each side of the frame, and the magnetic band is 100 on
        // each side.
        mCropTouchRect = new RectF(mCropScreenRect.left - TOUCH_OFFSET / 2, mCropScreenRect.top - TOUCH_OFFSET / 2,
                mCropScreenRect.right + TOUCH_OFFSET / 2, mCropScreenRect.bottom + TOUCH_OFFSET / 2);
        mCropMagneticRect = new RectF(mCropScreenRect.left - MAGNETIC_OFFSET / 2, mCropScreenRect.top - MAGNETIC_OFFSET / 2,
                mCropScreenRect.right + MAGNETIC_OFFSET / 2, mCropScreenRect.bottom + MAGNETIC_OFFSET / 2);
        float centerX = mSphericalView.getWidth() / 2;
        float centerY = mSphericalView.getHeight() / 2;
        // The square side is twice the smaller of the view's full width, full height and the
        // screen radius. Example: view 1000 x 1000 with radius 400 gives a square from 100 to 900,
        // so a frame left of 300 is stored as (300 - 100) / 800 = 0.25.
        float min_radius = Math.min(Math.min(mSphericalView.getWidth(), mSphericalView.getHeight()), mSphericalView.getScreenRadius());

        float left = centerX - min_radius;
        float top = centerY - min_radius;

        mCropRefRect.set((mCropScreenRect.left - left) / (2f * min_radius), (mCropScreenRect.top - top) / (2f * min_radius),
                (mCropScreenRect.right - left) / (2f * min_radius), (mCropScreenRect.bottom - top) / (2f * min_radius));

        mAppManager.requestDraw();
    }


    /**
     * Lets the frame drawer re-read its handle sizes from resources after a size change.
     */
    public void onSizeChanged() {
        mCropRectView.updateHandlerSize(mContext.getResources());
    }

    /**
     * Animates the frame to the largest centred rectangle of the current ratio whose diagonal
     * equals 2r, where r is the sphere radius. Example for 16:9 with r = 500: height = 1000 /
     * sqrt(1 + 3.1605) ≈ 490.3 and width ≈ 871.6. When the circle reaches half the view width or
     * height, half of the smaller view dimension is used as r instead.
     */
    private void changeCropRectAspect() {

        float radius = mSphericalView.getScreenRadius();
        RectF finalRect = new RectF();
        float viewWidth = mSphericalView.getWidth();
        float viewHeight = mSphericalView.getHeight();

        float height, width;

        if ((radius < viewWidth / 2) && (radius < viewHeight / 2)) {
            height = (float) (2f * radius / Math.sqrt(1f + mCropAspectRatio * mCropAspectRatio));
            width = mCropAspectRatio * height;

            finalRect.set((viewWidth - width) / 2f,
                    (viewHeight - height) / 2f,
                    (viewWidth + width) / 2f,
                    (viewHeight + height) / 2f);
        } else {
            if (viewWidth < viewHeight) {
                height = (float) (2f * (viewWidth / 2f) / Math.sqrt(1f + mCropAspectRatio * mCropAspectRatio));
                width = mCropAspectRatio * height;

                finalRect.set((viewWidth - width) / 2f,
                        (viewHeight - height) / 2f,
                        (viewWidth + width) / 2f,
                        (viewHeight + height) / 2f);
            } else {
                height = (float) (2f * (viewHeight / 2f) / Math.sqrt(1f + mCropAspectRatio * mCropAspectRatio));
                width = mCropAspectRatio * height;

                finalRect.set((viewWidth - width) / 2f,
                        (viewHeight - height) / 2f,
                        (viewWidth + width) / 2f,
                        (viewHeight + height) / 2f);
            }
        }

        // If the old animator is still running, cancelling it also runs its end listener, which
        // snaps the frame to the old target. The holders below are built afterwards, so they start
        // from that snapped frame.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        mValueAnimator = new ValueAnimator();


        // The property names are only keys read back in the update listener; there is no target
        // object to animate.
        PropertyValuesHolder rectLeft = PropertyValuesHolder.ofFloat("left", mCropScreenRect.left, finalRect.left);
        PropertyValuesHolder rectTop = PropertyValuesHolder.ofFloat("top", mCropScreenRect.top, finalRect.top);
        PropertyValuesHolder rectRight = PropertyValuesHolder.ofFloat("right", mCropScreenRect.right, finalRect.right);
        PropertyValuesHolder rectBottom = PropertyValuesHolder.ofFloat("bottom", mCropScreenRect.bottom, finalRect.bottom);

        mValueAnimator.setValues(rectLeft, rectTop, rectRight, rectBottom);
        mValueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mAppManager.requestDraw();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // During frames only mCropScreenRect changes, so the grab, magnetic and normalised
                // rectangles keep their old values until this end callback rebuilds them.
                mCropScreenRect.set(finalRect);
                updateCropView();
                mAppManager.requestDraw();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mCropScreenRect.set((float) valueAnimator.getAnimatedValue("left"),
                        (float) valueAnimator.getAnimatedValue("top"),
                        (float) valueAnimator.getAnimatedValue("right"),
                        (float) valueAnimator.getAnimatedValue("bottom"));
                mAppManager.requestDraw();
            }
        });
        mValueAnimator.setDuration(250);
        // Over 250 ms the frame slightly passes the target and settles back.
        mValueAnimator.setInterpolator(new OvershootInterpolator());
        mValueAnimator.start();
    }

    /**
     * After a zoom changes the sphere radius, Z_UPDATE fits the frame inside the new circle before
     * the derived rectangles are rebuilt.
     */
    public void onRadiusUpdated(float radius_max) {
        adjustCropRect(TouchState.Z_UPDATE);
        updateCropView();
        mAppManager.requestDraw();
    }

    /**
     * Keeps the frame inside the circle of the screen radius centred on the view, and keeps the
     * minimum size. For fixed ratios it also restores the aspect ratio by moving the dragged side,
     * so the opposite corner stays anchored. Formulas use y pointing up relative to the centre,
     * then convert back to screen y.
     */
    private void adjustCropRect(TouchState touchState) {
        float radius = mSphericalView.getScreenRadius();
        float viewWidth = mSphericalView.getWidth();
        float viewHeight = mSphericalView.getHeight();
        float centerX = mSphericalView.getWidth() / 2f;
        float centerY = mSphericalView.getHeight() / 2f;

        switch (touchState) {
            case LEFT_TOP: {
                // LEFT_LIMIT is where the bottom edge's height meets the circle on the left, and
                // TOP_LIMIT is where the right edge meets it at the top. If that edge lies farther
                // than r from the centre, the square root is NaN, every comparison with it is
                // false, and that limit is not applied.
                float LEFT_LIMIT = (float) (centerX - Math.sqrt(radius * radius - (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY)));
                float TOP_LIMIT = (float) (centerY - Math.sqrt(radius * radius - (mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX)));
                if (mCropState != CropState.FREE) {
                    // The diagonal from the fixed bottom-right corner rises to the left with slope
                    // -1/a. Putting y = m x + (y1 - m x1) into x² + y² = r² gives the quadratic a
                    // x² + b x + c = 0, and the smaller root is the left crossing. Example: a = 1,
                    // anchor 100 right and 100 below the centre, r = 500. Then b = 0, c = -250000,
                    // x = -353.55 and y = 353.55, so the far corner may reach 353.55 left of and
                    // above the centre.
                    float m = -1f / mCropAspectRatio;
                    float x1 = mCropScreenRect.right - centerX;
                    float y1 = centerY - mCropScreenRect.bottom;


                    float a = 1f + m * m;
                    float b = 2f * m * (y1 - m * x1);
                    float c = (y1 - m * x1) * (y1 - m * x1) - radius * radius;

                    float new_x = Math.min((float) ((-b + Math.sqrt(b * b - 4f * a * c)) / (2f * a)), (float) ((-b - Math.sqrt(b * b - 4f * a * c)) / (2f * a)));

                    float new_y = m * new_x + y1 - m * x1;

                    // Math.max keeps the tighter of the two limits for the left and top edges.
                    LEFT_LIMIT = Math.max(LEFT_LIMIT, centerX + new_x);

                    TOP_LIMIT = Math.max(TOP_LIMIT, centerY - new_y);
                }

                if (mCropScreenRect.left < LEFT_LIMIT) {
                    mCropScreenRect.left = LEFT_LIMIT;
                }
                if (mCropScreenRect.top < TOP_LIMIT) {
                    mCropScreenRect.top = TOP_LIMIT;
                }

                // The minimum size is enforced by moving the dragged sides back, never the
                // anchored ones.
                if (mCropScreenRect.width() < MIN_CROP_WIDTH) {
                    mCropScreenRect.left = mCropScreenRect.right - MIN_CROP_WIDTH;
                }
                if (mCropScreenRect.height() < MIN_CROP_HEIGHT) {
                    mCropScreenRect.top = mCropScreenRect.bottom - MIN_CROP_HEIGHT;
                }

                // After adjusting crop rect for MIN_CROP_WIDTH and MIN_CROP_HEIGHT, match aspect ratio of cropped rect with the one from crop state

                if (mCropState != CropState.FREE) {
                    // If the frame is too narrow for the ratio, its height is cut from the top;
                    // otherwise its width is cut from the left. Example with a = 1: a 300 x 400
                    // frame gives 0.75 < 1, so top = bottom - 300.
                    if (mCropScreenRect.width() / mCropScreenRect.height() < mCropAspectRatio) {
                        mCropScreenRect.top = mCropScreenRect.bottom - mCropScreenRect.width() / mCropAspectRatio;
                    } else {
                        mCropScreenRect.left = mCropScreenRect.right - mCropScreenRect.height() * mCropAspectRatio;
                    }

                } else {
                    // In FREE mode, a dragged corner outside the circle is pulled along its ray
                    // from the centre onto the circle. Example: centre (500, 500), r = 400, corner
                    // (100, 100) is 565.7 away and lands at about (217.2, 217.2).
                    float distance = (float) Math.sqrt((mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX) + (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY));
                    if (distance > radius) {
                        float x1 = mCropScreenRect.left;
                        float y1 = mCropScreenRect.top;
                        mCropScreenRect.left = (x1 - centerX) * radius / distance + centerX;
                        mCropScreenRect.top = (y1 - centerY) * radius / distance + centerY;
                    }
                }
            }
            break;

            // Mirror of LEFT_TOP with the bottom-left corner anchored. The diagonal slope is +1/a,
            // and the larger root is the right crossing.
            case RIGHT_TOP: {
                float RIGHT_LIMIT = ((float) (centerX + Math.sqrt(radius * radius - (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY))));
                float TOP_LIMIT = ((float) (centerY - Math.sqrt(radius * radius - (mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX))));
                if (mCropState != CropState.FREE) {
                    float m = 1f / mCropAspectRatio;
                    float x1 = mCropScreenRect.left - centerX;
                    float y1 = centerY - mCropScreenRect.bottom;


                    float a = 1f + m * m;
                    float b = 2f * m * (y1 - m * x1);
                    float c = (y1 - m * x1) * (y1 - m * x1) - radius * radius;

                    float new_x = Math.max((float) ((-b + Math.sqrt(b * b - 4f * a * c)) / (2f * a)), (float) ((-b - Math.sqrt(b * b - 4f * a * c)) / (2f * a)));

                    float new_y = m * new_x + y1 - m * x1;

                    RIGHT_LIMIT = Math.min(RIGHT_LIMIT, centerX + new_x);

                    TOP_LIMIT = Math.max(TOP_LIMIT, centerY - new_y);
                }
                // The right edge uses min and the top edge uses max, so each limit keeps the frame
                // inward.
                if (mCropScreenRect.right > RIGHT_LIMIT) {
                    mCropScreenRect.right = RIGHT_LIMIT;

                }
                if (mCropScreenRect.top < TOP_LIMIT) {
                    mCropScreenRect.top = TOP_LIMIT;
                }

                if (mCropScreenRect.width() < MIN_CROP_WIDTH) {
                    mCropScreenRect.right = mCropScreenRect.left + MIN_CROP_WIDTH;
                }
                if (mCropScreenRect.height() < MIN_CROP_HEIGHT) {
                    mCropScreenRect.top = mCropScreenRect.bottom - MIN_CROP_HEIGHT;
                }

                // After adjusting crop rect for MIN_CROP_WIDTH and MIN_CROP_HEIGHT, match aspect ratio of cropped rect with the one from crop state
                if (mCropState != CropState.FREE) {
                    if (mCropScreenRect.width() / mCropScreenRect.height() < mCropAspectRatio) {
                        mCropScreenRect.top = mCropScreenRect.bottom - mCropScreenRect.width() / mCropAspectRatio;
                    } else {
                        mCropScreenRect.right = mCropScreenRect.left + mCropScreenRect.height() * mCropAspectRatio;
                    }
                } else {
                    float distance = (float) Math.sqrt((mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX) + (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY));
                    if (distance > radius) {
                        float x1 = mCropScreenRect.right;
                        float y1 = mCropScreenRect.top;
                        mCropScreenRect.right = (x1 - centerX) * radius / distance + centerX;
                        mCropScreenRect.top = (y1 - centerY) * radius / distance + centerY;
                    }
                }
            }
            break;

            // The top-left corner is anchored, and the quadratic is solved for y with x = (m x1 +
            // y - y1) / m. The smaller root is the lower crossing, and centerY - new_y turns it
            // back into screen y.
            case RIGHT_BOTTOM: {
                float RIGHT_LIMIT = ((float) (centerX + Math.sqrt(radius * radius - (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY))));
                float BOTTOM_LIMIT = ((float) (centerY + Math.sqrt(radius * radius - (mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX))));
                if (mCropState != CropState.FREE) {
                    float m = -1f / mCropAspectRatio;
                    float x1 = mCropScreenRect.left - centerX;
                    float y1 = centerY - mCropScreenRect.top;


                    float a = 1f + 1f / (m * m);
                    float b = 2f * (1f / m) * (m * x1 - y1) / m;
                    float c = ((m * x1 - y1) / m) * ((m * x1 - y1) / m) - radius * radius;

                    float new_y = Math.min((float) ((-b + Math.sqrt(b * b - 4f * a * c)) / (2f * a)), (float) ((-b - Math.sqrt(b * b - 4f * a * c)) / (2f * a)));

                    float new_x = (m * x1 + new_y - y1) / m;

                    RIGHT_LIMIT = Math.min(RIGHT_LIMIT, centerX + new_x);

                    BOTTOM_LIMIT = Math.min(BOTTOM_LIMIT, centerY - new_y);
                }
                if (mCropScreenRect.right > RIGHT_LIMIT) {
                    mCropScreenRect.right = RIGHT_LIMIT;
                }
                if (mCropScreenRect.bottom > BOTTOM_LIMIT) {
                    mCropScreenRect.bottom = BOTTOM_LIMIT;
                }

                if (mCropScreenRect.width() < MIN_CROP_WIDTH) {
                    mCropScreenRect.right = mCropScreenRect.left + MIN_CROP_WIDTH;
                }
                if (mCropScreenRect.height() < MIN_CROP_HEIGHT) {
                    mCropScreenRect.bottom = mCropScreenRect.top + MIN_CROP_HEIGHT;
                }

                // After adjusting crop rect for MIN_CROP_WIDTH and MIN_CROP_HEIGHT, match aspect ratio of cropped rect with the one from crop state
                if (mCropState != CropState.FREE) {
                    if (mCropScreenRect.width() / mCropScreenRect.height() < mCropAspectRatio) {
                        mCropScreenRect.bottom = mCropScreenRect.top + mCropScreenRect.width() / mCropAspectRatio;
                    } else {
                        mCropScreenRect.right = mCropScreenRect.left + mCropScreenRect.height() * mCropAspectRatio;
                    }
                } else {
                    float distance = (float) Math.sqrt((mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX) + (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY));
                    if (distance > radius) {
                        float x1 = mCropScreenRect.right;
                        float y1 = mCropScreenRect.bottom;
                        mCropScreenRect.right = (x1 - centerX) * radius / distance + centerX;
                        mCropScreenRect.bottom = (y1 - centerY) * radius / distance + centerY;
                    }
                }
            }
            break;

            // Mirror of RIGHT_BOTTOM with the top-right corner anchored; the smaller y root again
            // gives the lower crossing.
            case LEFT_BOTTOM: {
                float LEFT_LIMIT = ((float) (centerX - Math.sqrt(radius * radius - (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY))));
                float BOTTOM_LIMIT = ((float) (centerY + Math.sqrt(radius * radius - (mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX))));
                if (mCropState != CropState.FREE) {
                    float m = 1f / mCropAspectRatio;
                    float x1 = mCropScreenRect.right - centerX;
                    float y1 = centerY - mCropScreenRect.top;


                    float a = 1f + 1f / (m * m);
                    float b = 2f * (1f / m) * (m * x1 - y1) / m;
                    float c = ((m * x1 - y1) / m) * ((m * x1 - y1) / m) - radius * radius;

                    float new_y = Math.min((float) ((-b + Math.sqrt(b * b - 4f * a * c)) / (2f * a)), (float) ((-b - Math.sqrt(b * b - 4f * a * c)) / (2f * a)));
                    float new_x = (m * x1 + new_y - y1) / m;

                    LEFT_LIMIT = Math.max(LEFT_LIMIT, centerX + new_x);

                    BOTTOM_LIMIT = Math.min(BOTTOM_LIMIT, centerY - new_y);
                }

                if (mCropScreenRect.left < LEFT_LIMIT) {
                    mCropScreenRect.left = LEFT_LIMIT;
                }
                if (mCropScreenRect.bottom > BOTTOM_LIMIT) {
                    mCropScreenRect.bottom = BOTTOM_LIMIT;
                }

                if (mCropScreenRect.width() < MIN_CROP_WIDTH) {
                    mCropScreenRect.left = mCropScreenRect.right - MIN_CROP_WIDTH;
                }
                if (mCropScreenRect.height() < MIN_CROP_HEIGHT) {
                    mCropScreenRect.bottom = mCropScreenRect.top + MIN_CROP_HEIGHT;
                }

                // After adjusting crop rect for MIN_CROP_WIDTH and MIN_CROP_HEIGHT, match aspect ratio of cropped rect with the one from crop state
                if (mCropState != CropState.FREE) {
                    if (mCropScreenRect.width() / mCropScreenRect.height() < mCropAspectRatio) {
                        mCropScreenRect.bottom = mCropScreenRect.top + mCropScreenRect.width() / mCropAspectRatio;
                    } else {
                        mCropScreenRect.left = mCropScreenRect.right - mCropScreenRect.height() * mCropAspectRatio;
                    }
                } else {
                    float distance = (float) Math.sqrt((mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX) + (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY));
                    if (distance > radius) {
                        float x1 = mCropScreenRect.left;
                        float y1 = mCropScreenRect.bottom;
                        mCropScreenRect.left = (x1 - centerX) * radius / distance + centerX;
                        mCropScreenRect.bottom = (y1 - centerY) * radius / distance + centerY;
                    }
                }
            }
            break;

            // The left edge may not pass the circle at either the top or the bottom height; the
            // larger of the two x limits wins. Example: centre (500, 500), r = 400, top 300,
            // bottom 800 gives 153.6 and 235.4, so the limit is 235.4. When it clamps, the method
            // returns before the minimum-width check.
            case LEFT: {
                float LEFT_LIMIT_TOP = ((float) (centerX - Math.sqrt(radius * radius - (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY))));
                float LEFT_LIMIT_BOTTOM = ((float) (centerX - Math.sqrt(radius * radius - (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY))));
                float LEFT_LIMIT = Math.max(LEFT_LIMIT_TOP, LEFT_LIMIT_BOTTOM);
                if (mCropScreenRect.left < LEFT_LIMIT) {
                    mCropScreenRect.left = LEFT_LIMIT;
                    return;
                }

                if (mCropScreenRect.width() < MIN_CROP_WIDTH) {
                    mCropScreenRect.left = mCropScreenRect.right - MIN_CROP_WIDTH;
                }
            }
            break;

            // Same as LEFT for the top edge, bounded at both the left and right x positions; when
            // it clamps, the minimum-height check is skipped.
            case TOP: {
                float TOP_LIMIT_RIGHT = ((float) (centerY - Math.sqrt(radius * radius - (mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX))));
                float TOP_LIMIT_LEFT = ((float) (centerY - Math.sqrt(radius * radius - (mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX))));
                float TOP_LIMIT = Math.max(TOP_LIMIT_RIGHT, TOP_LIMIT_LEFT);
                if (mCropScreenRect.top < TOP_LIMIT) {
                    mCropScreenRect.top = TOP_LIMIT;
                    return;
                }

                if (mCropScreenRect.height() < MIN_CROP_HEIGHT) {
                    mCropScreenRect.top = mCropScreenRect.bottom - MIN_CROP_HEIGHT;
                }
            }
            break;

            // Same for the right edge; the smaller x limit of the top and bottom heights wins.
            case RIGHT: {
                float RIGHT_LIMIT_BOTTOM = ((float) (centerX + Math.sqrt(radius * radius - (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY))));
                float RIGHT_LIMIT_TOP = ((float) (centerX + Math.sqrt(radius * radius - (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY))));
                float RIGHT_LIMIT = Math.min(RIGHT_LIMIT_BOTTOM, RIGHT_LIMIT_TOP);
                if (mCropScreenRect.right > RIGHT_LIMIT) {
                    mCropScreenRect.right = RIGHT_LIMIT;
                    return;
                }

                if (mCropScreenRect.width() < MIN_CROP_WIDTH) {
                    mCropScreenRect.right = mCropScreenRect.left + MIN_CROP_WIDTH;
                }
            }
            break;

            // Same for the bottom edge; the smaller y limit of the left and right positions wins.
            case BOTTOM: {
                float BOTTOM_LIMIT_LEFT = ((float) (centerY + Math.sqrt(radius * radius - (mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX))));
                float BOTTOM_LIMIT_RIGHT = ((float) (centerY + Math.sqrt(radius * radius - (mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX))));
                float BOTTOM_LIMIT = Math.min(BOTTOM_LIMIT_LEFT, BOTTOM_LIMIT_RIGHT);
                if (mCropScreenRect.bottom > BOTTOM_LIMIT) {
                    mCropScreenRect.bottom = BOTTOM_LIMIT;
                    return;
                }

                if (mCropScreenRect.height() < MIN_CROP_HEIGHT) {
                    mCropScreenRect.bottom = mCropScreenRect.top + MIN_CROP_HEIGHT;
                }
            }
            break;

            // Translates the whole frame without resizing it. Each corner outside the circle is
            // moved back onto it, in the order top-left, top-right, bottom-right, bottom-left,
            // each using the frame as already shifted. The view bounds are checked after that.
            case MOVE: {
                // Check if crop rect is outside of screen. If so, put it back to the limit.
                // Check four corners
                float distance = (float) Math.sqrt((mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX) + (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.left;
                    float y1 = mCropScreenRect.top;
                    mCropScreenRect.offset((x1 - centerX) * radius / distance + centerX - mCropScreenRect.left, (y1 - centerY) * radius / distance + centerY - mCropScreenRect.top);
                }
                distance = (float) Math.sqrt((mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX) + (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.right;
                    float y1 = mCropScreenRect.top;
                    mCropScreenRect.offset((x1 - centerX) * radius / distance + centerX - mCropScreenRect.right, (y1 - centerY) * radius / distance + centerY - mCropScreenRect.top);
                }
                distance = (float) Math.sqrt((mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX) + (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.right;
                    float y1 = mCropScreenRect.bottom;
                    mCropScreenRect.offset((x1 - centerX) * radius / distance + centerX - mCropScreenRect.right, (y1 - centerY) * radius / distance + centerY - mCropScreenRect.bottom);
                }
                distance = (float) Math.sqrt((mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX) + (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.left;
                    float y1 = mCropScreenRect.bottom;
                    mCropScreenRect.offset((x1 - centerX) * radius / distance + centerX - mCropScreenRect.left, (y1 - centerY) * radius / distance + centerY - mCropScreenRect.bottom);
                }

                // Check four sides
                if (mCropScreenRect.left < 0) {
                    mCropScreenRect.offset(0 - mCropScreenRect.left, 0);
                }
                if (mCropScreenRect.top < 0) {
                    mCropScreenRect.offset(0, 0 - mCropScreenRect.top);
                }
                if (mCropScreenRect.right > viewWidth) {
                    mCropScreenRect.offset(viewWidth - mCropScreenRect.right, 0);
                }
                if (mCropScreenRect.bottom > viewHeight) {
                    mCropScreenRect.offset(0, viewHeight - mCropScreenRect.bottom);
                }
            }
            break;

            // After the sphere radius changes, the rect is first shifted corner by corner and then
            // trimmed corner by corner.
            // Fixed-ratio modes then re-run the LEFT_TOP logic so the aspect ratio is restored.
            case Z_UPDATE: {
                float distance = (float) Math.sqrt((mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX) + (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY));
                RectF cropRectRef = new RectF(mCropScreenRect);
                if (distance > radius) {
                    float x1 = cropRectRef.left;
                    float y1 = cropRectRef.top;
                    mCropScreenRect.offset((x1 - centerX) * radius / distance + centerX - mCropScreenRect.left, (y1 - centerY) * radius / distance + centerY - mCropScreenRect.top);
                }
                distance = (float) Math.sqrt((mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX) + (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.right;
                    float y1 = mCropScreenRect.top;
                    mCropScreenRect.offset((x1 - centerX) * radius / distance + centerX - mCropScreenRect.right, (y1 - centerY) * radius / distance + centerY - mCropScreenRect.top);
                }
                distance = (float) Math.sqrt((mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX) + (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.right;
                    float y1 = mCropScreenRect.bottom;
                    mCropScreenRect.offset((x1 - centerX) * radius / distance + centerX - mCropScreenRect.right, (y1 - centerY) * radius / distance + centerY - mCropScreenRect.bottom);
                }
                distance = (float) Math.sqrt((mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX) + (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.left;
                    float y1 = mCropScreenRect.bottom;
                    mCropScreenRect.offset((x1 - centerX) * radius / distance + centerX - mCropScreenRect.left, (y1 - centerY) * radius / distance + centerY - mCropScreenRect.bottom);
                }
                // The second pass moves single corners instead of the whole frame, so any corner
                // still outside shrinks the frame, and for fixed ratios it can break the aspect
                // ratio.
                distance = (float) Math.sqrt((mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX) + (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.left;
                    float y1 = mCropScreenRect.top;
                    mCropScreenRect.left = (x1 - centerX) * radius / distance + centerX;
                    mCropScreenRect.top = (y1 - centerY) * radius / distance + centerY;
                }
                distance = (float) Math.sqrt((mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX) + (mCropScreenRect.top - centerY) * (mCropScreenRect.top - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.right;
                    float y1 = mCropScreenRect.top;
                    mCropScreenRect.right = (x1 - centerX) * radius / distance + centerX;
                    mCropScreenRect.top = (y1 - centerY) * radius / distance + centerY;
                }
                distance = (float) Math.sqrt((mCropScreenRect.right - centerX) * (mCropScreenRect.right - centerX) + (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.right;
                    float y1 = mCropScreenRect.bottom;
                    mCropScreenRect.right = (x1 - centerX) * radius / distance + centerX;
                    mCropScreenRect.bottom = (y1 - centerY) * radius / distance + centerY;
                }
                distance = (float) Math.sqrt((mCropScreenRect.left - centerX) * (mCropScreenRect.left - centerX) + (mCropScreenRect.bottom - centerY) * (mCropScreenRect.bottom - centerY));
                if (distance > radius) {
                    float x1 = mCropScreenRect.left;
                    float y1 = mCropScreenRect.bottom;
                    mCropScreenRect.left = (x1 - centerX) * radius / distance + centerX;
                    mCropScreenRect.bottom = (y1 - centerY) * radius / distance + centerY;
                }
                if (mCropState != CropState.FREE) {
                    // LEFT_TOP keeps the bottom-right corner anchored, so the restored frame
                    // shrinks toward that corner.
                    adjustCropRect(TouchState.LEFT_TOP);
                }
            }
            break;
        }
    }

    /**
     * Stores the caller's list itself, so changes the caller makes before the engine finishes
     * loading are seen by SmartView.init.
     */
    public void setTouchPoints(ArrayList<Integer> touchPoints) {
        mTouchPoints = touchPoints;
    }

    /**
     * doInBackground loads the engine off the UI thread. onPostExecute then runs on the UI thread:
     * it initialises the view with the stored touch points, records the view size for resize
     * detection, and switches to the AUTO sub-state.
     */
    private class InitSmartTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            mSmartView.loadEngine();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mSmartView.init(mTouchPoints);
			previewWidth = mSphericalView.getWidth();
            previewHeight = mSphericalView.getHeight();
            mAppManager.onSubStateClick(ADJUSTMENT_SMART_AUTO);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Pinches over the crop frame zoom the sphere rather than the frame.
        return mSphericalView.onScale(detector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Set before forwarding so the same event is already blocked from moving the frame.
        mScaling = true;
        return mSphericalView.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaling = false;
        mSphericalView.onScaleEnd(detector);
    }

    public int getCurrentState() {
        return mCurrState;
    }

    /**
     * Logs a rotate event with value 0 when the sphere is not rotated, and value 180 when its
     * final rotation is 180. When the crop layout is open it also logs a general ratio event plus
     * one event for the chosen ratio, NONE included.
     */
    private void addSALogAdjustment() {
        if (!mSphericalView.isRotated()) {
            Utils.insertEventHaveValueSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_ROTATE, "Rotate", 0);
        }
        switch (mSphericalView.getFinalRotation()) {
            case 180:
                Utils.insertEventHaveValueSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_ROTATE, "Rotate", 180);
                break;
        }
        if (mCropLayoutVisible) {
            switch (mCropState) {
                case NONE:
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO, "Ratio");
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO_NONE, "None");
                    break;
                case FREE:
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO, "Ratio");
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO_FREE, "Free");
                    break;
                case ONE_ONE:
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO, "Ratio");
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO_1_1, "1 to 1");
                    break;
                case SIXTEEN_NINE:
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO, "Ratio");
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO_16_9, "16 to 9");
                    break;
                case NINE_SIXTEEN:
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO, "Ratio");
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO_9_16, "9 to 16");
                    break;
                case FOUR_THREE:
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO, "Ratio");
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO_4_3, "4 to 3");
                    break;
                case THREE_FOUR:
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO, "Ratio");
                    Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.FEATURE_RATIO_3_4, "3 to 4");
                    break;

            }
        }
    }

    /**
     * Enables or disables both the reset container and its text child, so the label's look follows
     * the button.
     */
    private void setResetEnable(boolean enable) {
        ((Activity) mContext).findViewById(R.id.reset).setEnabled(enable);
        ((Activity) mContext).findViewById(R.id.reset).findViewById(R.id.reset_text).setEnabled(enable);
    }

    /**
     * A layout that asks its grandparent not to intercept touches on every intercept check and
     * never intercepts itself, so its children receive whole gestures. It requires at least two
     * ancestors, since getParent() is called twice.
     */
    public static class CustomLinearLayout extends LinearLayout {
        public CustomLinearLayout(Context context,
                                  AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public CustomLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            getParent().getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }

}
