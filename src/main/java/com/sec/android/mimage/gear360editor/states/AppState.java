/*
 * Base class for the editor's modes, which react to app-wide state codes. Each instance registers
 * with the AppManager when it is constructed and then receives every state change. It masks off
 * the low byte of the new and old codes and compares the result with its own main state to decide
 * whether to call init(), hand over a sub-state, or call onExit(). Subclasses supply these hooks
 * along with cancel and done handling. Two shared helpers record preview and original pixels into
 * history through the manager's history, link and file handlers.
 */
package com.sec.android.mimage.gear360editor.states;

import android.content.Context;
import android.view.MotionEvent;

import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.ui.SphericalView;

public abstract class AppState implements AppManager.StateListener {
    /**
     * Main states use only bits above the low byte, and each sub-state below adds a low-byte value
     * to its main state. For example ADJUSTMENT_LASSO 0x201 masked with ~0xff gives
     * STATE_ADJUSTMENT 0x200, which is how onStateChange routes a sub-state to its owner.
     */
    public static final int STATE_MAIN = 0x100;
    public static final int STATE_ADJUSTMENT = 0x200;
    public static final int STATE_EFFECTS = 0x400;
    public static final int STATE_TONE = 0x800;
    public static final int STATE_PORTRAIT = 0x1000;
    public static final int STATE_BOTTOM_LAYOUT = 0x2000;
    public static final int STATE_DECORATION = 0x4000;
    //adjustment
    public static final int ADJUSTMENT_LASSO = 0x201;
    public static final int ADJUSTMENT_SMART = 0x202;
    public static final int ADJUSTMENT_SMART_AUTO = 0x203;
    public static final int ADJUSTMENT_SMART_ADD = 0x204;
    public static final int ADJUSTMENT_SMART_SUB = 0x205;
    public static final int ADJUSTMENT_MODE_NONE = 0x206;
    public static final int ADJUSTMENT_MODE_FREE = 0x207;
    public static final int ADJUSTMENT_MODE_ONE_ONE = 0x208;
    public static final int ADJUSTMENT_MODE_FOUR_THREE = 0x209;
    public static final int ADJUSTMENT_MODE_THREE_FOUR = 0x20A;
    public static final int ADJUSTMENT_MODE_SIXTEEN_NINE = 0x20B;
    public static final int ADJUSTMENT_MODE_NINE_SIXTEEN = 0x20C;
    public static final int ADJUSTMENT_MODE_ROTATE = 0x20D;
    public static final int ADJUSTMENT_MODE_CROP = 0x20E;
    public static final int ADJUSTMENT_MODE_RESET = 0x20F;

    //tone
    public static final int TONE_HDR = 0x801;
    public static final int TONE_BRIGHTNESS = 0x802;
    public static final int TONE_CONTRAST = 0x803;
    public static final int TONE_SATURATION = 0x804;
    public static final int TONE_TEMPERATURE = 0x805;
    public static final int TONE_HUE = 0x806;

    //portrait
    public static final int PORTRAIT_BRIGHTEN = 0x1001;
    public static final int PORTRAIT_LARGE_EYE = 0x1002;
    public static final int PORTRAIT_SLIM_FACE = 0x1003;
    public static final int PORTRAIT_SOFTEN_FACE = 0x1004;
    public static final int PORTRAIT_BLUR = 0x1005;

    protected AppManager mAppManager;
    /**
     * Main state code this instance owns, compared against masked state codes; mCurrState holds
     * the last full code including its sub-state.
     */
    protected int mMainState;
    protected Context mContext;
    protected int mCurrState;
    protected SphericalView mSphericalView;

    /**
     * Registration happens in this constructor, before any subclass constructor body runs, so a
     * state change delivered that early reaches init() and onSubState() before subclass fields are
     * set.
     */
    public AppState(AppManager appManager, SphericalView sphericalView, int mainState) {
        mAppManager = appManager;
        mMainState = mainState;
        mSphericalView = sphericalView;
        mContext = mAppManager.getContext();
        mAppManager.addStateListener(this);
    }

    private static final String TAG = "PE360_AppState";

    public abstract void init();

    public abstract void onDestroy();

    public abstract void onOrientationChanged();

    @Override
    public void onStateChange(int newState, int oldState) {
        // Entering from another main state calls init() before the first onSubState(). A move
        // between sub-states of the same main state, such as 0x202 to 0x203, skips init() and only
        // records and forwards the new code.
        if ((newState & ~0xff) == mMainState) {
            if ((oldState & ~0xff) != mMainState) {
                init();
            }
            mCurrState = newState;
            onSubState(mCurrState);
        } else if ((oldState & ~0xff) == mMainState && (newState & ~0xff) != mMainState) {
            onExit();
        }
    }

    protected abstract void onSubState(int state);

    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public abstract void doCancel();

    public abstract void doDone(boolean saveAndExit);

    /**
     * The preview pixels are stored on the event before it is appended to history, and the current
     * root link is attached only after the event has been added.
     */
    protected final void addPreviewToHistory(HistoryEvent event, int[] previewData, int width, int height, boolean forAll) {
        event.setPreviewDataInstant(previewData, width, height);
        mAppManager.getHistoryManager().addHistoryEvent(event);
        event.setLinkInfo(mAppManager.getLinkManager().getRootLink());
    }

    protected final void addOriginalToHistory(HistoryEvent event, ImageData imgData, int[] data, int w, int h) {
        // While the app is exiting, nothing is written to storage or recorded on the event or
        // image data.
        if (mAppManager.isExiting()) return;
        event.setOriginalDimensions(w, h);
        imgData.setOriginalDimensions(w, h);
        // The file handler stores the pixels and returns an id, which both the event and the image
        // data use to refer to this original.
        int original = mAppManager.getFileHandler().writeOriginal(data, w, h);
        event.setOriginalId(original);
        // The image data's buffer now holds this original, so it takes the new id and size
        // either way; a later job or a save then reloads the current event's original. The
        // buffer is announced as the current original only if this event is the current history
        // event.
        imgData.setOriginalId(original);
        if (mAppManager.getHistoryManager().getCurrentEvent(0) == event) {
            imgData.setOriginalBuffer(imgData.getOriginalBuffer(), imgData.getOriginalWidth(), imgData.getOriginalHeight());
        }
        // Requests a redraw so the view reflects the updated image data.
        mSphericalView.requestRender();
    }

    public abstract void onExit();
}
