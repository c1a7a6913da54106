/*
 * Runs the effects editing state: it builds a strip of effect thumbnails, previews the chosen
 * effect on the spherical view, and on done bakes the effect into the image and its undo history.
 * Entries come from EffectsDBHelper as CpuItem, rendered by Engine native calls, or GpuItem,
 * rendered by SemFilterBufferedProcessor instances. A selection index of 0 means no effect, and
 * index n maps to mEffectItems.get(n - 1); thumb view ids, setIndex, applyPreview and doDone all
 * share this rule. The constructor starts DB and GPU setup on a worker thread. init must run
 * before clicks, previews or done, because it creates the preview thread and starts ThumbLoader.
 */
package com.sec.android.mimage.gear360editor.states.effects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.camera.filter.SemFilter;
import com.samsung.android.camera.filter.SemFilterBufferedProcessor;
import com.samsung.android.camera.filter.SemFilterManager;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.states.CustomSeekBar;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.gear360editor.util.Constants;
import com.sec.android.mimage.gear360editor.util.Utils;
import com.sec.android.mimage.photoretouching.jni.Engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the click listener for each thumbnail and for the download and manage buttons. It is
 * also the DB listener that reloads the strip when the effect list changes, and the seek bar
 * listener whose value sets the blend strength.
 */
public class Effects extends AppState implements View.OnClickListener, EffectsDBHelper.EffectsDBListener,
        CustomSeekBar.CustomSeekBarListener {
    private static final String TAG = "PE360_Effects";

    /* Subeffect definition */
    public static final int SUB_STATE_EFFECT_STARDUST = 100;
    /**
     * These 100-series ids only pick texture bitmaps in getTexture and are separate from the
     * 4097-series effect ids in EffectConstants. Impressionist and dawn cast each blend two
     * textures, so each has a second id.
     */
    public static final int SUB_STATE_EFFECT_LIGHT_FLARE = 101;
    public static final int SUB_STATE_EFFECT_LIGHT_STREAK = 102;
    public static final int SUB_STATE_EFFECT_SKETCH_ART = 103;
    public static final int SUB_STATE_EFFECT_IMPRESSIONIST = 104;
    public static final int SUB_STATE_EFFECT_IMPRESSIONIST_2 = 105;
    public static final int SUB_STATE_EFFECT_DAWN_CAST = 106;
    public static final int SUB_STATE_EFFECT_DAWN_CAST_2 = 107;

    /**
     * Holds the effect ids stored in CpuItem.effectId, plus fixed groupings and orders of those
     * ids.
     */
    public static class EffectConstants {
        public static final String DEVICE_NAME = Build.DEVICE;
        /**
         * Computed once when the class loads, by a substring match on the device build name.
         */
        private static final boolean isDream = DEVICE_NAME.contains("dream");
        public static final String DREAM = "dream";

        /**
         * The ids after NO_EFFECT run contiguously from 4114 to 4138. getEffectName,
         * getStringForLoggingApi, getThumbnail and applyPreview each switch on these values, so
         * adding an effect means adding a case in each of them.
         */
        public static final int SUB_STATE_EFFECT_NO_EFFECT = 4097;
        public static final int SUB_STATE_EFFECT_SHARPEN = 4114;
        public static final int SUB_STATE_EFFECT_SOFT_GLOW = 4115;
        public static final int SUB_STATE_EFFECT_STARDUST = 4116;
        public static final int SUB_STATE_EFFECT_LIGHT_FLARE = 4117;
        public static final int SUB_STATE_EFFECT_CARTOON = 4118;
        public static final int SUB_STATE_EFFECT_VINTAGE = 4119;
        public static final int SUB_STATE_EFFECT_TINT = 4120;
        public static final int SUB_STATE_EFFECT_LIGHT_STREAK = 4121;
        public static final int SUB_STATE_EFFECT_DOWNLIGHT = 4122;
        public static final int SUB_STATE_EFFECT_BLUE_WASH = 4123;
        public static final int SUB_STATE_EFFECT_YELLOW_GLOW = 4124;
        public static final int SUB_STATE_EFFECT_DAWN_CAST = 4125;
        public static final int SUB_STATE_EFFECT_TURQUOISE = 4126;
        public static final int SUB_STATE_EFFECT_IMPRESSIONIST = 4127;
        public static final int SUB_STATE_EFFECT_NEGATIVE = 4128;
        public static final int SUB_STATE_EFFECT_SKETCH_ART = 4129;
        public static final int SUB_STATE_EFFECT_POP_ART = 4130;
        public static final int SUB_STATE_EFFECT_POSTERIZE = 4131;
        public static final int SUB_STATE_EFFECT_GOTHIC_NOIR = 4132;
        public static final int SUB_STATE_EFFECT_MAGIC_PEN = 4133;
        public static final int SUB_STATE_EFFECT_VIGNETTE = 4134;
        public static final int SUB_STATE_EFFECT_FADE = 4135;
        public static final int SUB_STATE_EFFECT_SEPIA = 4136;
        public static final int SUB_STATE_EFFECT_GRAYSCALE = 4137;
        public static final int SUB_STATE_EFFECT_NOSTALGIA = 4138;

        /**
         * Lists eleven effect ids. None of them also appears in sCPUPreload.
         */
        public static final int[] sCPUDownload = { SUB_STATE_EFFECT_DOWNLIGHT, SUB_STATE_EFFECT_BLUE_WASH, 
                SUB_STATE_EFFECT_YELLOW_GLOW, SUB_STATE_EFFECT_TURQUOISE, SUB_STATE_EFFECT_IMPRESSIONIST,
                SUB_STATE_EFFECT_NEGATIVE, SUB_STATE_EFFECT_SKETCH_ART, SUB_STATE_EFFECT_POSTERIZE,
                SUB_STATE_EFFECT_MAGIC_PEN, SUB_STATE_EFFECT_FADE, SUB_STATE_EFFECT_SEPIA };

        public static final int[] sCPUPreload = { SUB_STATE_EFFECT_SHARPEN, SUB_STATE_EFFECT_SOFT_GLOW, SUB_STATE_EFFECT_CARTOON };

        /**
         * Builds a new mutable list on every call, so a caller can reorder or trim it without
         * affecting other callers. It holds 25 ids: every effect id except NO_EFFECT, in the order
         * written here.
         */
        public static ArrayList<Integer> getListCpuOrder() {
            ArrayList<Integer> cpuOrder = new ArrayList<Integer>(Arrays.asList(
                    SUB_STATE_EFFECT_VINTAGE,
                    SUB_STATE_EFFECT_NOSTALGIA,
                    SUB_STATE_EFFECT_GRAYSCALE,
                    SUB_STATE_EFFECT_TINT,
                    SUB_STATE_EFFECT_STARDUST,
                    SUB_STATE_EFFECT_LIGHT_FLARE,
                    SUB_STATE_EFFECT_LIGHT_STREAK,
                    SUB_STATE_EFFECT_DOWNLIGHT,
                    SUB_STATE_EFFECT_BLUE_WASH,
                    SUB_STATE_EFFECT_SHARPEN,
                    SUB_STATE_EFFECT_SOFT_GLOW,
                    SUB_STATE_EFFECT_YELLOW_GLOW,
                    SUB_STATE_EFFECT_DAWN_CAST,
                    SUB_STATE_EFFECT_TURQUOISE, 
                    SUB_STATE_EFFECT_IMPRESSIONIST,
                    SUB_STATE_EFFECT_CARTOON,
                    SUB_STATE_EFFECT_NEGATIVE,
                    SUB_STATE_EFFECT_SKETCH_ART,
                    SUB_STATE_EFFECT_POP_ART,
                    SUB_STATE_EFFECT_POSTERIZE,
                    SUB_STATE_EFFECT_GOTHIC_NOIR,
                    SUB_STATE_EFFECT_MAGIC_PEN, 
                    SUB_STATE_EFFECT_VIGNETTE,
                    SUB_STATE_EFFECT_FADE,
                    SUB_STATE_EFFECT_SEPIA));
            return cpuOrder;
        }

        /**
         * Two permutations of the indices 0 to 14, fifteen entries each, which matches the count
         * of 15 used below.
         */
        private static final int[] sGpuPreloadOrderDefault = { 1, 4, 14, 0, 3, 8, 10, 12, 7, 2, 13, 6, 5, 9, 11, };
        private static final int[] sGpuPreloadOrderDream = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, };

        /**
         * Returns the shared static array itself, not a copy. A caller that writes into it changes
         * the order for every later caller.
         */
        public static int[] getGpuPreloadOrder() {
            return sGpuPreloadOrderDream;
        }

        private static final int GPU_PRELOAD_FILTER_COUNT_DREAM = 15;
        private static final int GPU_PRELOAD_FILTER_COUNT_DEFAULT = 15;

        /**
         * Both count constants are 15, so the result is 15 on any device.
         */
        public static int getGpuPreloadCount() {
            return GPU_PRELOAD_FILTER_COUNT_DREAM;
        }
    }

    /**
     * Base type of the entries in mEffectItems. Code here always checks isGpu before casting an
     * entry to CpuItem or GpuItem.
     */
    abstract public static class EffectItem {
        public boolean isGpu() {
            return (this instanceof GpuItem);
        }
    }

    /**
     * effectId holds one of the EffectConstants ids and selects the branch in the switch
     * statements of getThumbnail, applyPreview and the name lookups.
     */
    public static class CpuItem extends EffectItem {
        public int effectId;

        public CpuItem(int id) {
            effectId = id;
        }
    }

    /**
     * referenceId indexes the list from SemFilterManager.getAvailableFilters(). package_name and
     * titleId locate the localized title in that package's resources. name is the fallback title
     * and the English name used for logging and for name lookup. vendorName picks the badge icon.
     */
    public static class GpuItem extends EffectItem {
        public int referenceId;
        public String package_name;
        public int uniqueId;

        public int titleId;
        public String title;
        public String name;
        public String vendorName;

        /**
         * Only uniqueId is set here. The other fields stay null or 0 until whoever creates the
         * item fills them in.
         */
        public GpuItem(int id) {
            uniqueId = id;
            Log.i(TAG, "Gpu Item id = " + uniqueId );
        }
    }

    /**
     * Stays null until the initializeDB worker thread finishes, which isDBInitialised reports.
     * ThumbLoader and reloadGPU dereference it without a check.
     */
    private EffectsDBHelper mDBHelper;

    /**
     * Recreated in every init and quit in onExit. Because its handler runs on one looper, preview
     * renders run one at a time. setIndex drops queued renders before posting the newest one.
     */
    private HandlerThread mPreviewHandlerThread;
    private Handler mPreviewHandler;

    private HorizontalScrollView mScrollView;
    private CustomSeekBar mSeekBar;
    private View mSeekBarParent;
    private LinearLayout mThumbsParent;
    private RelativeLayout mSelectionLayout;

    /**
     * These hold defaults until ThumbLoader replaces them with the size of the image thumbnail.
     * mThumbnail keeps that thumbnail's ARGB pixels as the input for CPU thumbnail rendering.
     */
    private int mThumbWidth = 250;
    private int mThumbHeight = 250;
    private int[] mThumbnail;

    private ThumbLoader mThumbLoader;

    /**
     * mCurrIndex is 0 for no effect; any other value n is both the id of the matching thumb view
     * and the position n - 1 in mEffectItems. mProgress is the last seek value, 0 to 100; doDone
     * skips saving when it is 0 and logs it as the adjust value.
     */
    private int mCurrIndex;
    private float mProgress;

    /**
     * Replaced as a whole by each ThumbLoader run. Clicks, previews, titles and name lookups all
     * index this same list.
     */
    private ArrayList<EffectItem> mEffectItems;

    /**
     * Resources of another installed package. getTexture fetches them once, caches them here, and
     * then looks up texture drawables in them by name.
     */
    private Resources mPERes;

    /**
     * Non-cancelable spinner that stays up through reloadGPU's delay. onGPULanguageUpdate reads it
     * to avoid reloading thumbs while a reload is pending.
     */
    private ProgressDialog mGPUProgress;

    private Handler mGPUHandler;

    /**
     * While paused, onDBUpdate defers a GPU reload by setting mReloadOnResume. onResume clears the
     * flag and runs reloadGPU.
     */
    private boolean mReloadOnResume;
    private boolean mPaused;

    /**
     * Set true at the end of initGPUEffects even when GPU filters are not supported. It therefore
     * means setup has run, not that filters exist.
     */
    private boolean mIsGpuLoaded = false;

    /**
     * Refreshed from the manager by initGPUEffects and getGpuThumbnail. It is also passed to the
     * DB helper at creation.
     */
    private SemFilterManager mSemFilterManager = null;
    private List<SemFilter> mSemFilterList = null;

    /**
     * One processor per consumer, each used on its own thread so their filter settings never mix.
     * getGpuThumbnail uses the thumbs processor on ThumbLoader. applyPreview uses the preview
     * processor when its preview flag is true and the original processor for the full-resolution
     * job.
     */
    private SemFilterBufferedProcessor mSecImagingThumbs;
    private SemFilterBufferedProcessor mSecImagingPreview;
    private SemFilterBufferedProcessor mSecImagingOriginal;

    /**
     * Under ultra power saving mode no DB or GPU setup starts, so mDBHelper stays null unless
     * initializeDB is called later.
     */
    public Effects(AppManager appMan, SphericalView sv, int window) {
        super(appMan, sv, window);
        if (!Utils.isUltraPowerSavingMode(mContext)) {
            initializeDB();
        }
    }

    /*
     * Copies the alpha of the source bitmap into the filtered thumbnail so that
     * transparent (png) images keep their transparency.
     */
    public synchronized Bitmap getGpuThumbnail(Bitmap srcBit, int referenceId) {

        // The method is synchronized on this Effects instance, the same lock that initGPUEffects
        // and ThumbLoader.run take. ThumbLoader already holds that lock when it calls in.
        Bitmap filterBit = null;
        // Reads the filter list again on every call. A null list, or a referenceId at or past its
        // size, falls to the else branch, which returns an unfiltered copy of srcBit.
        mSemFilterList = mSemFilterManager.getAvailableFilters();

        if (mSemFilterList != null && mSemFilterList.size() > referenceId) {
            mSecImagingThumbs.setFilter(mSemFilterList.get(referenceId));

            filterBit = mSecImagingThumbs.processImage(srcBit);

            int mWidth = srcBit.getWidth();
            int mHeight = srcBit.getHeight();
            // inBuffer holds the source ARGB pixels. It serves both as the fallback image and as
            // the alpha source for the filtered result.
            int[] inBuffer = new int[mWidth * mHeight];
            int[] outBuffer = new int[mWidth * mHeight];
            srcBit.getPixels(inBuffer, 0, mWidth, 0, 0, mWidth, mHeight);

            // A recycled result is replaced by a new bitmap built from the source pixels. A bitmap
            // built from an int array is immutable, so it then takes the unfiltered branch below.
            if (filterBit != null && filterBit.isRecycled())
                filterBit = Bitmap.createBitmap(inBuffer, srcBit.getWidth(), mHeight, Bitmap.Config.ARGB_8888);

            // Null, recycled or immutable output becomes the plain source pixels. Otherwise the
            // filtered colours are kept, each pixel takes the source pixel's alpha, and the pixels
            // are written back in place, which requires a mutable bitmap. Transparent PNG
            // thumbnails keep their see-through areas this way.
            if (filterBit == null || filterBit.isRecycled() || !filterBit.isMutable()) {
                filterBit = Bitmap.createBitmap(inBuffer, mWidth, mHeight, Bitmap.Config.ARGB_8888);
            } else {
                filterBit.getPixels(outBuffer, 0, mWidth, 0, 0, mWidth, mHeight);
                Engine.copyInputAlpha(inBuffer, outBuffer, mWidth, mHeight);
                filterBit.setPixels(outBuffer, 0, mWidth, 0, 0, mWidth, mHeight);
            }
        } else
            filterBit = Bitmap.createBitmap(srcBit);

        return filterBit;
    }

    /**
     * initializeDB checks this flag, and it stays set while the worker thread performs setup.
     */
    private boolean mIsInitialising = false;

    /**
     * GPU setup runs before the helper is built, so the helper receives the manager and filter
     * list that initGPUEffects produced. Without GPU filter support they are passed as they
     * already stand.
     */
    public void initializeDB() {
        if (!mIsInitialising) {
            new Thread() {
                public void run() {
                    mIsInitialising = true;
                    initGPUEffects();
                    mDBHelper = new EffectsDBHelper(mContext, Effects.this, mSemFilterManager, mSemFilterList);
                    mIsInitialising = false;
                }
            }.start();
        }
    }

    /**
     * True once the worker thread has built the helper. Loading thumbnails needs it.
     */
    public boolean isDBInitialised() {
        return (mDBHelper != null);
    }

    /**
     * Each processor is created and initialized only when null, so repeated calls reuse the
     * existing ones; onDestroy nulls them so a later call can rebuild them. The block holds the
     * Effects lock, which getGpuThumbnail and ThumbLoader.run also take.
     */
    private void initGPUEffects() {
        synchronized (this) {
            if (EffectsDBHelper.isGPUFilterSupported(mContext)) {
                if (mSemFilterManager == null) {
                    mSemFilterManager = new SemFilterManager(mContext);
                }
                if (mSecImagingPreview == null) {
                    mSecImagingPreview = new SemFilterBufferedProcessor();
                    mSecImagingPreview.initialize();
                }
                if (mSecImagingThumbs == null) {
                    mSecImagingThumbs = new SemFilterBufferedProcessor();
                    mSecImagingThumbs.initialize();
                }
                if (mSecImagingOriginal == null) {
                    mSecImagingOriginal = new SemFilterBufferedProcessor();
                    mSecImagingOriginal.initialize();
                }

                // Caches the filter list that the DB helper receives. GpuItem.referenceId values
                // index a list from this manager.
                mSemFilterList = mSemFilterManager.getAvailableFilters();
            }
            // Set outside the support check, so devices without GPU filters also report loaded.
            mIsGpuLoaded = true;
        }
    }

    /**
     * The order matters. Views are looked up first, then the preview thread is rebuilt, then the
     * output buffer is reset to the unedited preview, and only after that are thumbnails loaded.
     */
    @Override
    public void init() {
        // Views are looked up only on the first init and reused afterwards. The seek layout parent
        // is looked up every time.
        if (mSeekBar == null) {
            mSeekBar = (CustomSeekBar) ((Activity) mContext).findViewById(R.id.seekbar);
        }
        // Clears the flag that doDone sets, so thumb clicks work again after the state is
        // re-entered.
        mApplying = false;
        mSeekBarParent = ((Activity) mContext).findViewById(R.id.seek_layout);

        // Docks the seek layout at the bottom centre with the effects margin. onExit applies the
        // same rules with the general margin.
        RelativeLayout.LayoutParams seekparams = (RelativeLayout.LayoutParams) mSeekBarParent.getLayoutParams();
        seekparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        seekparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        seekparams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.effect_seeklayout_bottom_margin);
        mSeekBarParent.setLayoutParams(seekparams);

        mSeekBar.setCustomSeekListener(this);
        mSeekBar.setDoubleSided(false);
        // The range 0 to 100 maps to an effect alpha of progress / 100 in onProgressChange. The
        // bar stays hidden until setIndex selects a real effect.
        mSeekBar.setMax(100);
        mSeekBar.setStateProgress(0);
        mSeekBarParent.setVisibility(View.GONE);
        // Starts at no effect without calling setIndex, so no render is queued. The buffer copy
        // below produces the matching unedited output.
        mCurrIndex = 0;

        if (mThumbsParent == null) {
            mThumbsParent = (LinearLayout) ((Activity) mContext).findViewById(R.id.thumbs_parent);
        }
        if (mSelectionLayout == null) {
            mSelectionLayout = (RelativeLayout) ((Activity) mContext).findViewById(R.id.selection_layout);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSelectionLayout.getLayoutParams();
        params.setMarginStart(mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin_start_new));
        mSelectionLayout.setLayoutParams(params);

        if (mScrollView == null) {
            mScrollView = (HorizontalScrollView) ((Activity) mContext).findViewById(R.id.hsv);
        }
        // quitSafely lets messages that are already due finish and drops later ones before the old
        // thread is replaced.
        if (mPreviewHandlerThread != null) {
            mPreviewHandlerThread.quitSafely();
        }
        mPreviewHandlerThread = new HandlerThread("effects_preview");
        mPreviewHandlerThread.start();
        // The message code is the selection index. The render runs while holding the SphericalView
        // lock, so it cannot overlap other code that synchronizes on the view. The view is updated
        // after the lock is released.
        mPreviewHandler = new Handler(mPreviewHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int index = msg.what;
                ImageData data = mAppManager.getImageData();
                synchronized (mSphericalView) {
                    applyPreview(index, data.getPreviewBuffer(), data.getPreviewOutputBuffer(), data.getPreviewMaskBuffer(), data.getPreviewWidth(),
                            data.getPreviewHeight(), true);
                }
                mSphericalView.updateEffectImage(data.getPreviewOutputBuffer(), data.getPreviewWidth(), data.getPreviewHeight(), data.isCroppedImage());
            }
        };

        ImageData data = mAppManager.getImageData();
        // Makes the output buffer equal to the unedited preview, so the view opens showing no
        // effect.
        System.arraycopy(data.getPreviewBuffer(), 0, data.getPreviewOutputBuffer(), 0, data.getPreviewBuffer().length);
        mSphericalView.updateEffectImage(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(), data.isCroppedImage());

        // Bound to the thread that calls init. reloadGPU posts its delayed rebuild here.
        mGPUHandler = new Handler();
        loadThumbs();
        // Starts unpaused with no pending reload, which discards a reload deferred during a
        // previous visit.
        mReloadOnResume = false;
        mPaused = false;
    }

    public void onResume() {
        mPaused = false;

        // Runs the GPU reload that onDBUpdate put off while paused, exactly once.
        if (mReloadOnResume) {
            mReloadOnResume = false;
            reloadGPU();
        }

    }

    public void onPause() {
        mPaused = true;
    }

    public void onExit() {
        // Restores the seek layout to the general bottom margin that other states use, undoing
        // what init set.
        RelativeLayout.LayoutParams seekparams = (RelativeLayout.LayoutParams) mSeekBarParent.getLayoutParams();
        seekparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        seekparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        seekparams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.seeklayout_bottom_margin);
        mSeekBarParent.setLayoutParams(seekparams);

        // Detaches this state from the shared seek bar so later states do not drive the effect
        // alpha.
        mSeekBar.setCustomSeekListener(null);
        mSeekBar.setTitle(" ");
        mSeekBarParent.setVisibility(View.GONE);

        // exit only sets a flag. The loader stops at its next loop check, and any UI posts already
        // queued still run.
        if (mThumbLoader != null) {
            mThumbLoader.exit();
        }

        if (mPreviewHandlerThread != null) {
            mPreviewHandlerThread.quitSafely();
        }

        // Returns the spherical view to the unedited image.
        mSphericalView.resetEffectImage();

    }

    /**
     * Teardown order: the DB helper first, then the filter manager, then the three processors.
     * Each reference is nulled so that initGPUEffects would rebuild it.
     */
    public void onDestroy() {
        if (mDBHelper != null)
            mDBHelper.onDestroy();

        try {
            if (mSemFilterManager != null) {

                // finalize is protected on Object, so it is looked up as a method declared on the
                // manager's own class and made accessible before it is invoked. If that class does
                // not declare it, NoSuchMethodException is caught and only printed.
                java.lang.reflect.Method finalizeMethod = mSemFilterManager.getClass().getDeclaredMethod("finalize");
                finalizeMethod.setAccessible(true);
                finalizeMethod.invoke(mSemFilterManager, (Object[]) null);
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        mSemFilterManager = null;

        if (mSemFilterList != null && mSemFilterList.size() > 0) {
            mSemFilterList = null;
        }

        // Each processor is released and then nulled, so nothing reuses a released instance.
        if (mSecImagingOriginal != null) {
            mSecImagingOriginal.release();
            mSecImagingOriginal = null;
        }
        if (mSecImagingPreview != null) {
            mSecImagingPreview.release();
            mSecImagingPreview = null;
        }
        if (mSecImagingThumbs != null) {
            mSecImagingThumbs.release();
            mSecImagingThumbs = null;
        }
    }

    public void onOrientationChanged() {

    }

    public void doDone(final boolean fromBackKey) {
        // Reads the blend alpha on the calling thread before any work is queued. mApplying blocks
        // further thumb clicks. The work runs on the preview thread, after any render already
        // queued there, so it sees that render's output buffer.
        final float effectAlpha = mSphericalView.getEffectAlpha();
        mApplying = true;
        mPreviewHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no effect selected, or a blend of 0, the state ends without an edit. The
                // no-content toast appears only when done did not come from the back key.
                if (mCurrIndex == 0 || mProgress == 0) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!fromBackKey)
                                Toast.makeText(mContext, R.string.no_content_to_save, Toast.LENGTH_SHORT).show();
                        }

                    });

                    mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAppManager.setState(STATE_MAIN);
                            mAppManager.updateMenuUndoRedo();
                        }

                    });
                    return;
                }

                // From here on the effect is committed to the preview copy, the history, and later
                // the full-resolution image.
                ImageData data = mAppManager.getImageData();
                data.resetOriginal();

                // Blends on the preview: the unedited pixels go into a bitmap and the effect
                // output is drawn over them with paint alpha round(alpha * 255). A seek value of
                // 40 gives 0.4 and an alpha of 102. The cropped flag is passed as hasAlpha, so
                // per-pixel output alpha counts only for cropped images.
                Bitmap tmpBitmap = Bitmap.createBitmap(data.getPreviewWidth(), data.getPreviewHeight(), Bitmap.Config.ARGB_8888);
                tmpBitmap.setPixels(data.getPreviewBuffer(), 0, data.getPreviewWidth(), 0, 0, data.getPreviewWidth(), data.getPreviewHeight());
                Canvas can = new Canvas(tmpBitmap);
                Paint paint = new Paint();
                paint.setAlpha(Math.round(effectAlpha * 255));
                can.drawBitmap(data.getPreviewOutputBuffer(), 0, data.getPreviewWidth(), 0, 0, data.getPreviewWidth(), data.getPreviewHeight(), data.isCroppedImage(),
                        paint);
                tmpBitmap.getPixels(data.getPreviewBuffer(), 0, data.getPreviewWidth(), 0, 0, data.getPreviewWidth(), data.getPreviewHeight());
                tmpBitmap.recycle();

                // Hands the blended pixels back to ImageData as the new preview.
                data.setPreviewBuffer(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(), data.isCroppedImage(), data.isPng());

                // Reads the current history event before adding the new one. The full-resolution
                // job uses it to load the matching pre-edit original.
                final HistoryEvent currEvent = mAppManager.getHistoryManager().getCurrentEvent(0);

                // The new event stores the blended preview pixels at once. Its full-resolution
                // pixels are attached later by the background job.
                final HistoryEvent event = new HistoryEvent(mAppManager, data.isCroppedImage(), data.isPng());
                long time = System.currentTimeMillis();
                event.setPreviewDataInstant(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight());
                Log.i(TAG, "setPreviewDataInstant time: : " + (System.currentTimeMillis() - time) + " ms");
                mAppManager.getHistoryManager().addHistoryEvent(event);

                // Leaves the state through the thumbs view's UI queue while the full-resolution
                // work continues in the background.
                mThumbsParent.post(new Runnable() {
                    @Override
                    public void run() {
                            mAppManager.setState(STATE_MAIN);
                    }
                });

                data.setEdited();
                // Copies the selection into a final local, because mCurrIndex can change before
                // the queued job runs.
                final int index = mCurrIndex;

                // Cropped images get no full-resolution pass here. Their edit ends with the
                // blended preview.
                if (!data.isCroppedImage()) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ImageData data = mAppManager.getImageData();
                            // Loads the full-resolution buffer of the pre-edit event when a
                            // different one is resident, so the effect is applied to the right
                            // base.
                            if (data.getOriginalBufferId() != currEvent.getOriginalId())
                                data.loadOriginal(currEvent);

                            // Processes the original in four horizontal bands, which keeps the
                            // temporary buffers to a quarter of the image. With a width of 4000
                            // and a height of 2000, each band is 500 rows and band i starts at
                            // offset i * 4000 * 500.
                            final int size = data.getOriginalHeight() / 4;
                            int[] outBuffer = new int[data.getOriginalWidth() * size];
                            int[] inBuffer = new int[data.getOriginalWidth() * size];
                            byte[] maskBuffer = new byte[data.getOriginalWidth() * size];
                            int[] originalBuffer = data.getOriginalBuffer();
                            // Every pixel is set to 1 in the mask passed to the Engine calls, the
                            // same fill the thumbnail mask uses.
                            Arrays.fill(maskBuffer, (byte) 0x1);
                            for (int i = 0; i < 4; i++) {
                                // Checked before each band, so an app exit or a missing original
                                // stops the job before history is written.
                                if (mAppManager.isExiting() || originalBuffer == null)
                                    return;
                                System.arraycopy(originalBuffer, data.getOriginalWidth() * i * size, inBuffer, 0, data.getOriginalWidth() * size);
                                // preview is false, so GPU items render through the original
                                // processor and not the one the preview thread uses.
                                applyPreview(index, inBuffer, outBuffer, maskBuffer, data.getOriginalWidth(), size, false);
                                Bitmap tmpBitmap = Bitmap.createBitmap(data.getOriginalWidth(), size, Bitmap.Config.ARGB_8888);
                                tmpBitmap.setPixels(inBuffer, 0, data.getOriginalWidth(), 0, 0, data.getOriginalWidth(), size);
                                Canvas can = new Canvas(tmpBitmap);
                                Paint paint = new Paint();
                                paint.setAlpha(Math.round(effectAlpha * 255));
                                // Applies the same alpha blend as the preview to each band, then
                                // copies the result back into originalBuffer at that band's
                                // offset.
                                can.drawBitmap(outBuffer, 0, data.getOriginalWidth(), 0, 0, data.getOriginalWidth(), size, data.isCroppedImage(), paint);
                                tmpBitmap.getPixels(outBuffer, 0, data.getOriginalWidth(), 0, 0, data.getOriginalWidth(), size);
                                tmpBitmap.recycle();
                                System.arraycopy(outBuffer, 0, originalBuffer, data.getOriginalWidth() * i * size, data.getOriginalWidth() * size);
                            }
                            if (mAppManager.getHistoryManager().getCurrentEvent(0) == event);
                            // Attaches the blended full-resolution pixels to the event added
                            // above.
                            addOriginalToHistory(event, data, originalBuffer, data.getOriginalWidth(), data.getOriginalHeight());
                        }
                    };
                    mAppManager.getThreadManager().addOriginalJob(r);
                }
                // mCurrIndex - 1 turns the view index into a list index. It is at least 0 here,
                // because index 0 returned earlier.
                String effectTitle = getTitleForLog(mCurrIndex-1);
                Utils.insertLog(mContext, "G200", effectTitle);
                Utils.insertEventSALog("875", Constants.FEATURE_EFFECTS_ADJUST_VALUE, effectTitle);
                // The cast truncates the stored seek value for logging.
                Utils.insertEventHaveValueSALog("875", Constants.FEATURE_EFFECTS_ADJUST_VALUE_SEEKBAR, "Adjust value", (int) mProgress);

                mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes undo and redo now that a history event exists.
                        mAppManager.updateMenuUndoRedo();
                    }
                });

            }
        });

    }

    /**
     * Discards the effect by restoring the output buffer to the unedited preview before leaving.
     * No history event is added.
     */
    public void doCancel() {
        // reset
        ImageData data = mAppManager.getImageData();
        System.arraycopy(data.getPreviewBuffer(), 0, data.getPreviewOutputBuffer(), 0, data.getPreviewBuffer().length);
        data.setPreviewBuffer(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(), data.isCroppedImage(), data.isPng());
        mAppManager.setState(STATE_MAIN);
    }

    protected void onSubState(int state) {

    }

    private void loadThumbs() {
        // Acts only while the state's upper bits equal STATE_EFFECTS. Clearing the low eight bits
        // with & ~0xff lets any sub-state of effects pass, for example STATE_EFFECTS plus 3.
        if ((mAppManager.getState() & ~0xff) == STATE_EFFECTS) {
            // Stops an existing loader before starting a new one, so two loaders do not both fill
            // the strip.
            if (mThumbLoader != null) {
                mThumbLoader.exit();
            }
            // Returns the strip to its starting edge, which is the right edge in right-to-left
            // layouts.
            if (Utils.isRTL(mContext)) {
                mScrollView.fullScroll(View.FOCUS_RIGHT);
            } else {
                mScrollView.smoothScrollTo(0, 0);
            }
            mThumbLoader = new ThumbLoader();
            mThumbLoader.start();
        }
    }

    /**
     * Recomputes the highlight position with the same formula as setIndex: margin start = (index +
     * 1) * margin + index * width. With a margin of 10, a width of 100 and index 2, that is 30 +
     * 200 = 230.
     */
    public void onSizeChanged() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSelectionLayout.getLayoutParams();
        // Moves the highlight only when the strip already has a view for the current index.
        if (mThumbsParent.getChildCount() > mCurrIndex) {
            int width = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_thumbnail_inner_width);
            mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin);
            params.width = width;
            params.setMarginStart((mCurrIndex + 1) * mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin_start_new) + mCurrIndex * width);
        }
        mSelectionLayout.setLayoutParams(params);
    }

    /**
     * Reads the flag under the same lock that initGPUEffects holds while setting it.
     */
    public synchronized boolean isGpuLoaded() {
        return mIsGpuLoaded;
    }

    /**
     * Set by doDone and cleared by init. While set, onClick ignores taps.
     */
    private boolean mApplying = false;
    /**
     * MAX_VALUE means no title has been marked for marquee yet.
     */
    private int mLastSelectedId = Integer.MAX_VALUE;

    @Override
    public void onClick(View v) {
        // Ignored outside the effects state or once done has started. Download and manage open
        // other activities, and any other view id becomes the selection index.
        if ((mAppManager.getState() & ~0xff) == STATE_EFFECTS && !mApplying) {
            if (v.getId() == R.id.effects_download) {
                Utils.insertEventSALog(Constants.SCREEN_EFFECT, Constants.FEATURE_EFFECT_DOWNLOAD, "Download");
                launchEffectDownloadIntent();
            } else if (v.getId() == R.id.effects_manager) {
                Utils.insertEventSALog(Constants.SCREEN_EFFECT, Constants.FEATURE_EFFECT_MANAGE, "Manage");
                launchEffectManagerIntent();
            } else {
                int len = mEffectItems.size();

                // Walks thumb ids 1 to len, resetting each one's description and selection, and
                // marks the clicked view with the selected description. Ids follow list positions
                // plus one, because id 0 is the no-effect view.
                for (int current = 1; current < len + 1; current++) {
                    EffectItem item = mEffectItems.get(current - 1);
                    View view = mThumbsParent.findViewById(current);

                    if (view != null){
                        view.setContentDescription(Utils.getContenDescriptionButton(mContext, getEffectName(item)));
                        view.setSelected(false);
                    }

                    if (current == v.getId()) {
                        v.setContentDescription(Utils.getContenDescriptionButton(mContext, getEffectName(item), true));
                        v.setSelected(true);
                    }
                }
                // The no-effect view is handled outside the loop, since the loop starts at id 1.
                if(v.getId() == 0){
                    v.setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.no_effect), true));
                    v.setSelected(true);
                }else{
                    if(mThumbsParent.findViewById(0) != null){
                        mThumbsParent.findViewById(0).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.no_effect)));
                        mThumbsParent.findViewById(0).setSelected(false);
                    }
                }
                setIndex(v.getId());
            }
        }
    }

    public void setIndex(int index) {
        // Does nothing when the index is unchanged. Otherwise pending preview renders are
        // discarded and one for the new index is queued, so rapid taps render only the latest
        // choice.
        if (mCurrIndex != index) {
            mCurrIndex = index;
            mPreviewHandler.removeCallbacksAndMessages(null);
            mPreviewHandler.sendEmptyMessage(mCurrIndex);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSelectionLayout.getLayoutParams();
            // Looked up here if missing, because setIndex can arrive through onDBUpdate or
            // reloadGPU.
            if(mThumbsParent == null)
                mThumbsParent = (LinearLayout) ((Activity) mContext).findViewById(R.id.thumbs_parent);
            // The child count includes the no-effect view, so an index below it should have a view
            // with that id.
            if (mThumbsParent.getChildCount() > mCurrIndex) {
                int width = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_thumbnail_inner_width);
                mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin);
                params.width = width;
                params.setMarginStart((mCurrIndex + 1) * mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin_start_new) + mCurrIndex * width);
                // Stops the marquee on the previously selected title, unless the sentinel shows
                // nothing was selected.
                if(mThumbsParent.findViewById(mLastSelectedId) != null && mLastSelectedId != Integer.MAX_VALUE) {
                    TextView lastTV = (TextView) mThumbsParent.findViewById(mLastSelectedId).findViewById(R.id.text);
                    lastTV.setSelected(false);
                }
                mLastSelectedId = index;
                // A TextView marquee scrolls only while the view is selected, so the title is
                // selected to make long names scroll.
                TextView textView = (TextView) mThumbsParent.findViewById(index).findViewById(R.id.text);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setHorizontalFadingEdgeEnabled(true);
                textView.setSelected(true);
            }

            mSelectionLayout.setLayoutParams(params);
            // Every new selection starts at full strength: the bar goes to its maximum of 100 and
            // the view alpha to 1. The bar hides for no effect.
            mSeekBar.setProgress(mSeekBar.getMax());
            mSeekBarParent.setVisibility(mCurrIndex == 0 ? View.GONE : View.VISIBLE);
            mSphericalView.setEffectAlpha(1);
            updateSeekTitle();
        }
    }

    /**
     * Index 0 gets the no-effect label. Any other index uses the name of the list entry at index -
     * 1.
     */
    private void updateSeekTitle() {
        if (mCurrIndex == 0)
            mSeekBar.setTitle(mContext.getString(R.string.no_effect));
        else {
            EffectItem item = mEffectItems.get(mCurrIndex - 1);
            mSeekBar.setTitle(getEffectName(item));
        }
    }

    @Override
    public void onDBUpdate(boolean isgpu) {
        // Reacts only when the state equals STATE_EFFECTS exactly, unlike the masked checks
        // elsewhere, so in a sub-state it does nothing. It first broadcasts a local reload
        // request.
        if (mAppManager.getState() == STATE_EFFECTS) {
            Intent intent = new Intent("request_reload_effects_manager");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            // A CPU list change resets to no effect and rebuilds the strip now. A GPU change
            // reloads at once, or on the next onResume when paused.
            if (!isgpu) {
                setIndex(0);
                loadThumbs();
            }
            else {
                if (mPaused)
                    mReloadOnResume = true;
                else
                    reloadGPU();
            }
        }
    }

    private void reloadGPU() {

        // Creates and shows a new spinner only if none is showing, so repeated reloads keep one
        // dialog.
        if (mGPUProgress == null || !mGPUProgress.isShowing()) {
            mGPUProgress = new ProgressDialog(mContext);
            mGPUProgress.setIndeterminate(true);
            mGPUProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            mGPUProgress.setCancelable(false);
            mGPUProgress.show();
            // Set after show so the bare ProgressBar replaces the layout the dialog installs when
            // it is first shown.
            mGPUProgress.setContentView(new android.widget.ProgressBar(mContext));
        }

        mGPUHandler.removeCallbacks(null);
        // After 4000 ms, dismisses the spinner, revalidates the DB, and rebuilds the thumb and
        // preview processors. It then resets to no effect and reloads thumbnails.
        mGPUHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGPUProgress != null) {
                    mGPUProgress.cancel();
                    mGPUProgress = null;
                }
                mDBHelper.validateDB();

                mSecImagingThumbs.release();
                mSecImagingPreview.release();
                mSecImagingPreview = new SemFilterBufferedProcessor();
                mSecImagingPreview.initialize();
                mSecImagingThumbs = new SemFilterBufferedProcessor();
                mSecImagingThumbs.initialize();
                // The original processor is rebuilt through the same job queue that doDone uses
                // for its full-resolution pass, not on this thread.
                mAppManager.getThreadManager().addOriginalJob(new Runnable() {

                    @Override
                    public void run() {
                        mSecImagingOriginal.release();
                        mSecImagingOriginal = new SemFilterBufferedProcessor();
                        mSecImagingOriginal.initialize();

                    }
                });


                // Resets to no effect before the strip is rebuilt, because list positions can
                // shift after a DB change.
                setIndex(0);
                loadThumbs();
            }
        }, 4000);
    }

    @Override
    public void onGPULanguageUpdate() {
        // Skips the reload while the reload spinner is showing, since reloadGPU reloads the thumbs
        // itself when it finishes.
        if (mAppManager.getState() == STATE_EFFECTS && (mGPUProgress == null || !mGPUProgress.isShowing()))
            loadThumbs();
    }

    @Override
    public void onSmoothProgressChange(float progress) {

    }

    @Override
    public void onProgressChange(int progress) {
        // Stores the raw value for doDone and sets the blend: 75 becomes an alpha of 0.75. The
        // output buffer is not re-rendered; only the blend shown on the view changes.
        mProgress = progress;
        mSphericalView.setEffectAlpha(((float) progress) / 100.0f);
    }

    @Override
    public void onStartTrackingTouch() {

    }

    @Override
    public void onStopTrackingTouch() {

    }

    public boolean isNoeffect() {
        // True while no effect is selected, that is index 0.
        return mCurrIndex == 0;
    }
    /**
     * index is a list index, not a view index; doDone passes mCurrIndex - 1. GPU items give their
     * stored name, and CPU items give their fixed English label.
     */
    public String getTitleForLog(int index){
        String effectName = null ;
        EffectItem item = mEffectItems.get(index);
        if(item.isGpu())
            effectName = ((GpuItem) item).name ;
        else
        effectName = getStringForLoggingApi(((CpuItem) item).effectId) ;
    return effectName ;
}
    /**
     * Labels are fixed English strings that do not depend on locale, so logs and name matching
     * stay the same across languages. Ids without a case, among them NO_EFFECT, GRAYSCALE and
     * NOSTALGIA, return null.
     */
    public static String getStringForLoggingApi(int id) {
        String effectName = null;
        switch (id) {

        case EffectConstants.SUB_STATE_EFFECT_SHARPEN:
            effectName = "Sharpen";
            break;
        case EffectConstants.SUB_STATE_EFFECT_SOFT_GLOW:
            effectName = "Soft Glow";
            break;
        case EffectConstants.SUB_STATE_EFFECT_STARDUST:
            effectName = "Stardust";
            break;
        case EffectConstants.SUB_STATE_EFFECT_LIGHT_FLARE:
            effectName = "Light Flare";
            break;
        case EffectConstants.SUB_STATE_EFFECT_CARTOON:
            effectName = "Cartoon";
            break;
        case EffectConstants.SUB_STATE_EFFECT_VINTAGE:
            effectName = "VINTAGE";
            break;
        case EffectConstants.SUB_STATE_EFFECT_TINT:
            effectName = "TINT";
            break;
        case EffectConstants.SUB_STATE_EFFECT_LIGHT_STREAK:
            effectName = "LIGHT_STREAK";
            break;
        case EffectConstants.SUB_STATE_EFFECT_DOWNLIGHT:
            effectName = "DOWNLIGHT";
            break;
        case EffectConstants.SUB_STATE_EFFECT_BLUE_WASH:
            effectName = "BLUEWASH";
            break;
        case EffectConstants.SUB_STATE_EFFECT_YELLOW_GLOW:
            effectName = "YELLOWGLOW";
            break;
        case EffectConstants.SUB_STATE_EFFECT_DAWN_CAST:
            effectName = "DAWNCAST";
            break;
        case EffectConstants.SUB_STATE_EFFECT_TURQUOISE:
            effectName = "TURQUOISE";
            break;
        case EffectConstants.SUB_STATE_EFFECT_IMPRESSIONIST:
            effectName = "IMPRESSIONIST";
            break;
        case EffectConstants.SUB_STATE_EFFECT_NEGATIVE:
            effectName = "NEGATIVE";
            break;
        case EffectConstants.SUB_STATE_EFFECT_SKETCH_ART:
            effectName = "SKETCH ART";
            break;
        case EffectConstants.SUB_STATE_EFFECT_POP_ART:
            effectName = "POP ART";
            break;
        case EffectConstants.SUB_STATE_EFFECT_POSTERIZE:
            effectName = "POSTERISE";
            break;
        case EffectConstants.SUB_STATE_EFFECT_GOTHIC_NOIR:
            effectName = "GOTHICNOIR";
            break;
        case EffectConstants.SUB_STATE_EFFECT_MAGIC_PEN:
            effectName = "MAGICPEN";
            break;
        case EffectConstants.SUB_STATE_EFFECT_VIGNETTE:
            effectName = "VIGNETTE";
            break;
        case EffectConstants.SUB_STATE_EFFECT_FADE:
            effectName = "FADEDCOLOURS";
            break;
        case EffectConstants.SUB_STATE_EFFECT_SEPIA:
            effectName = "SEPIA";
            break;
        default:
            effectName = null;
            break;
        }
        return effectName;
    }
    public void onLanguageChanged() {
        // Reloads the thumbs so titles pick up the new locale, under the same spinner rule, then
        // updates the two button labels if those views exist.
        onGPULanguageUpdate();
        TextView downloadTextView =  ((TextView) ((Activity) mContext).findViewById(R.id.effects_download_text));
        TextView manageTextView = ((TextView) ((Activity) mContext).findViewById(R.id.effects_manager_text));
        if(downloadTextView != null)
            downloadTextView.setText(R.string.download);
        if(manageTextView != null)
            manageTextView.setText(R.string.manage);

    }

    /**
     * Returns the localized label for a CPU effect id. VINTAGE uses the lomo string. Unknown ids
     * return a single space, so the result is always non-null.
     */
    public String getEffectName(int id) {
        String effectName;
        switch (id) {
        case EffectConstants.SUB_STATE_EFFECT_NO_EFFECT:
            effectName = mContext.getString(R.string.no_effect);
            break;

        case EffectConstants.SUB_STATE_EFFECT_SHARPEN:
            effectName = mContext.getString(R.string.sharpen);
            break;
        case EffectConstants.SUB_STATE_EFFECT_SOFT_GLOW:
            effectName = mContext.getString(R.string.softglow);
            break;
        case EffectConstants.SUB_STATE_EFFECT_STARDUST:
            effectName = mContext.getString(R.string.stardust);
            break;
        case EffectConstants.SUB_STATE_EFFECT_LIGHT_FLARE:
            effectName = mContext.getString(R.string.lightflare);
            break;
        case EffectConstants.SUB_STATE_EFFECT_CARTOON:
            effectName = mContext.getString(R.string.cartoon);
            break;
        case EffectConstants.SUB_STATE_EFFECT_VINTAGE:
            effectName = mContext.getString(R.string.lomo);
            break;
        case EffectConstants.SUB_STATE_EFFECT_TINT:
            effectName = mContext.getString(R.string.tint);
            break;
        case EffectConstants.SUB_STATE_EFFECT_LIGHT_STREAK:
            effectName = mContext.getString(R.string.light_streak);
            break;
        case EffectConstants.SUB_STATE_EFFECT_DOWNLIGHT:
            effectName = mContext.getString(R.string.downlight);
            break;
        case EffectConstants.SUB_STATE_EFFECT_BLUE_WASH:
            effectName = mContext.getString(R.string.bluewash);
            break;
        case EffectConstants.SUB_STATE_EFFECT_YELLOW_GLOW:
            effectName = mContext.getString(R.string.yellowglow);
            break;
        case EffectConstants.SUB_STATE_EFFECT_DAWN_CAST:
            effectName = mContext.getString(R.string.dawn_cast);
            break;
        case EffectConstants.SUB_STATE_EFFECT_TURQUOISE:
            effectName = mContext.getString(R.string.turquoise);
            break;
        case EffectConstants.SUB_STATE_EFFECT_IMPRESSIONIST:
            effectName = mContext.getString(R.string.impressionist);
            break;
        case EffectConstants.SUB_STATE_EFFECT_NEGATIVE:
            effectName = mContext.getString(R.string.negative);
            break;
        case EffectConstants.SUB_STATE_EFFECT_SKETCH_ART:
            effectName = mContext.getString(R.string.sketch_art);
            break;
        case EffectConstants.SUB_STATE_EFFECT_POP_ART:
            effectName = mContext.getString(R.string.popart);
            break;
        case EffectConstants.SUB_STATE_EFFECT_POSTERIZE:
            effectName = mContext.getString(R.string.posterize);
            break;
        case EffectConstants.SUB_STATE_EFFECT_GOTHIC_NOIR:
            effectName = mContext.getString(R.string.gothic_noir);
            break;
        case EffectConstants.SUB_STATE_EFFECT_MAGIC_PEN:
            effectName = mContext.getString(R.string.magicpen);
            break;
        case EffectConstants.SUB_STATE_EFFECT_VIGNETTE:
            effectName = mContext.getString(R.string.vignette);
            break;
        case EffectConstants.SUB_STATE_EFFECT_FADE:
            effectName = mContext.getString(R.string.fade);
            break;
        case EffectConstants.SUB_STATE_EFFECT_SEPIA:
            effectName = mContext.getString(R.string.sepia);
            break;
        case EffectConstants.SUB_STATE_EFFECT_GRAYSCALE:
            effectName = mContext.getString(R.string.greyscale);
            break;
        case EffectConstants.SUB_STATE_EFFECT_NOSTALGIA:
            effectName = mContext.getString(R.string.nostalgia);
            break;

        default:
            effectName = " ";
            break;
        }

        return effectName;
    }

    public String getEffectName(EffectItem item) {
        String name = " ";

        // GPU titles come from the owning package's resources by titleId, so they follow that
        // package's localization. If the package or the resource is missing, the stored name is
        // used.
        if (item.isGpu()) {
            try {
                PackageManager pm = mContext.getPackageManager();
                Resources res = pm.getResourcesForApplication(((GpuItem) item).package_name);
                name = res.getString(((GpuItem) item).titleId);

            } catch (PackageManager.NameNotFoundException ne) {
                ne.printStackTrace();
                name = ((GpuItem) item).name;
            } catch (Resources.NotFoundException ne) {
                ne.printStackTrace();
                name = ((GpuItem) item).name;
            }
        } else {
            // CPU items use the same id-to-string mapping as getEffectName(int).
            int id = ((CpuItem) item).effectId;

            switch (id) {
            case EffectConstants.SUB_STATE_EFFECT_NO_EFFECT:
                name = mContext.getString(R.string.no_effect);
                break;

            case EffectConstants.SUB_STATE_EFFECT_SHARPEN:
                name = mContext.getString(R.string.sharpen);
                break;
            case EffectConstants.SUB_STATE_EFFECT_SOFT_GLOW:
                name = mContext.getString(R.string.softglow);
                break;
            case EffectConstants.SUB_STATE_EFFECT_STARDUST:
                name = mContext.getString(R.string.stardust);
                break;
            case EffectConstants.SUB_STATE_EFFECT_LIGHT_FLARE:
                name = mContext.getString(R.string.lightflare);
                break;
            case EffectConstants.SUB_STATE_EFFECT_CARTOON:
                name = mContext.getString(R.string.cartoon);
                break;
            case EffectConstants.SUB_STATE_EFFECT_VINTAGE:
                name = mContext.getString(R.string.lomo);
                break;
            case EffectConstants.SUB_STATE_EFFECT_TINT:
                name = mContext.getString(R.string.tint);
                break;
            case EffectConstants.SUB_STATE_EFFECT_LIGHT_STREAK:
                name = mContext.getString(R.string.light_streak);
                break;
            case EffectConstants.SUB_STATE_EFFECT_DOWNLIGHT:
                name = mContext.getString(R.string.downlight);
                break;
            case EffectConstants.SUB_STATE_EFFECT_BLUE_WASH:
                name = mContext.getString(R.string.bluewash);
                break;
            case EffectConstants.SUB_STATE_EFFECT_YELLOW_GLOW:
                name = mContext.getString(R.string.yellowglow);
                break;
            case EffectConstants.SUB_STATE_EFFECT_DAWN_CAST:
                name = mContext.getString(R.string.dawn_cast);
                break;
            case EffectConstants.SUB_STATE_EFFECT_TURQUOISE:
                name = mContext.getString(R.string.turquoise);
                break;
            case EffectConstants.SUB_STATE_EFFECT_IMPRESSIONIST:
                name = mContext.getString(R.string.impressionist);
                break;
            case EffectConstants.SUB_STATE_EFFECT_NEGATIVE:
                name = mContext.getString(R.string.negative);
                break;
            case EffectConstants.SUB_STATE_EFFECT_SKETCH_ART:
                name = mContext.getString(R.string.sketch_art);
                break;
            case EffectConstants.SUB_STATE_EFFECT_POP_ART:
                name = mContext.getString(R.string.popart);
                break;
            case EffectConstants.SUB_STATE_EFFECT_POSTERIZE:
                name = mContext.getString(R.string.posterize);
                break;
            case EffectConstants.SUB_STATE_EFFECT_GOTHIC_NOIR:
                name = mContext.getString(R.string.gothic_noir);
                break;
            case EffectConstants.SUB_STATE_EFFECT_MAGIC_PEN:
                name = mContext.getString(R.string.magicpen);
                break;
            case EffectConstants.SUB_STATE_EFFECT_VIGNETTE:
                name = mContext.getString(R.string.vignette);
                break;
            case EffectConstants.SUB_STATE_EFFECT_FADE:
                name = mContext.getString(R.string.fade);
                break;
            case EffectConstants.SUB_STATE_EFFECT_SEPIA:
                name = mContext.getString(R.string.sepia);
                break;
            case EffectConstants.SUB_STATE_EFFECT_GRAYSCALE:
                name = mContext.getString(R.string.greyscale);
                break;
            case EffectConstants.SUB_STATE_EFFECT_NOSTALGIA:
                name = mContext.getString(R.string.nostalgia);
                break;

            default:
                name = " ";
                break;
            }
        }

        return name;
    }

    /**
     * Reused across thumbnails while width * height stays the same. It is rebuilt with every byte
     * set to 1 when the size changes.
     */
    byte[] thumbMaskBuffer;

    /**
     * Renders one CPU effect into a newly allocated output array over the full frame, passed as
     * the inclusive rectangle 0,0 to width - 1,height - 1. The strength arguments match those in
     * applyPreview, so each thumbnail shows what the preview will render.
     */
    public int[] getThumbnail(int id, int[] inBuffer, int width, int height) {
        int[] mThumbOutBuffer = new int[width * height];

        if (thumbMaskBuffer == null || thumbMaskBuffer.length != width*height) {
            thumbMaskBuffer = new byte[width * height];
            Arrays.fill(thumbMaskBuffer, (byte) 0x1);
        }

        switch (id) {
        // NO_EFFECT copies the input unchanged.
        case EffectConstants.SUB_STATE_EFFECT_NO_EFFECT:
            System.arraycopy(inBuffer, 0, mThumbOutBuffer, 0, inBuffer.length);
            break;
        case EffectConstants.SUB_STATE_EFFECT_SHARPEN:
            Engine.applySharpenPartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, 4,
                    new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_SOFT_GLOW:
            Engine.applySoftglowPartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, 50,
                    new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_STARDUST:
            // Texture effects load and scale their textures on every call. If getTexture returns
            // null because the texture package is missing, the Engine call is skipped and the
            // output stays all zeros.
            int[] mStarDustTexture100 = getTexture(SUB_STATE_EFFECT_STARDUST, width, height);
            if (mStarDustTexture100 != null)
                Engine.applyStardustPartial(inBuffer, mThumbOutBuffer, mStarDustTexture100, thumbMaskBuffer, width,
                        height, new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_LIGHT_FLARE:
            int[] mLightFlareTexture101 = getTexture(SUB_STATE_EFFECT_LIGHT_FLARE, width, height);
            if (mLightFlareTexture101 != null)
                Engine.applyLightFlarePartial(inBuffer, mThumbOutBuffer, mLightFlareTexture101, thumbMaskBuffer,
                        width, height, new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_CARTOON:
            Engine.applyCartoonizePartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height,
                            new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_VINTAGE:
            Engine.applyVintagePartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_TINT:
            Engine.applyRainbowPartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_LIGHT_STREAK:
            int[] mLightStreakTexture102 = getTexture(SUB_STATE_EFFECT_LIGHT_STREAK, width, height);
            if (mLightStreakTexture102 != null)
                Engine.applyLightStreakPartial(inBuffer, mThumbOutBuffer, mLightStreakTexture102, thumbMaskBuffer,
                        width, height, new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_DOWNLIGHT:
            Engine.applyDownlightPartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_BLUE_WASH:
            Engine.applyBluewashPartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_YELLOW_GLOW:
            Engine.applyYellowglowPartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_DAWN_CAST:
            int[] mDownCastTexture106 = getTexture(SUB_STATE_EFFECT_DAWN_CAST, width, height);
            // Dawn cast needs both of its textures. If either one is null, nothing is drawn.
            int[] mDownCastTexture107 = getTexture(SUB_STATE_EFFECT_DAWN_CAST_2, width, height);

            if (mDownCastTexture106 != null && mDownCastTexture107 != null)
                Engine.applyDawnCastPartial(inBuffer, mThumbOutBuffer, mDownCastTexture106, mDownCastTexture107,
                        thumbMaskBuffer, width, height, new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_TURQUOISE:
            Engine.applyTurquoisePartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_IMPRESSIONIST:
            int[] mImpressionistTexture104 = getTexture(SUB_STATE_EFFECT_IMPRESSIONIST, width, height);
            int[] mImpressionistTexture105 = getTexture(SUB_STATE_EFFECT_IMPRESSIONIST_2, width, height);

            if (mImpressionistTexture104 != null && mImpressionistTexture105 != null)
                Engine.applyImpressionistPartial(inBuffer, mThumbOutBuffer, mImpressionistTexture104,
                        mImpressionistTexture105, thumbMaskBuffer, width, height, new Rect(0, 0, width - 1,
                                height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_NEGATIVE:
            Engine.applyInvert(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height,
                    new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_SKETCH_ART:
            int[] mSketchArtTexture103 = getTexture(SUB_STATE_EFFECT_SKETCH_ART, width, height);
            if (mSketchArtTexture103 != null)
                Engine.applySketchTexturePartial(inBuffer, mThumbOutBuffer, mSketchArtTexture103, thumbMaskBuffer,
                        width, height, new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_POP_ART:
            // Pop art takes neither a mask nor a rectangle and always processes the whole frame.
            Engine.applyPopArt(inBuffer, mThumbOutBuffer, width, height);
            break;
        case EffectConstants.SUB_STATE_EFFECT_POSTERIZE:
            Engine.applyPosterizePartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, 100, new Rect(0,
                    0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_GOTHIC_NOIR:
            Engine.applyGothicNoirPartial(inBuffer, mThumbOutBuffer, thumbMaskBuffer, width, height,
                    new Rect(0, 0, width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_MAGIC_PEN:
            Engine.applyMagicPenPartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_VIGNETTE:
            Engine.applyVignettePartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_FADE:
            Engine.controlFadedColour(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, 50, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_SEPIA:
            Engine.applySepiaPartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_GRAYSCALE:
            Engine.controlGreyscale(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height, 10, new Rect(0, 0,
                    width - 1, height - 1));
            break;
        case EffectConstants.SUB_STATE_EFFECT_NOSTALGIA:
            Engine.applyNostalgiaPartial(inBuffer, thumbMaskBuffer, mThumbOutBuffer, width, height,
                    new Rect(0, 0, width - 1, height - 1));
            break;
        // Unknown ids leave the freshly allocated output at all zeros.
        default:
            break;
        }
        return mThumbOutBuffer;
    }

    public int[] getTexture(int id, int width, int height) {
        // Looks up a drawable by name in the cached resources, decodes it, scales it to width by
        // height and copies its pixels. It returns null only when the package is not found; an
        // unknown id or a failed decode gives an all-zero array.
        int[] texturePreview = new int[width * height];
        int idd = 0;
        Bitmap texture = null;

        // The package resources are resolved once and kept in mPERes. A lookup failure is not
        // cached, so it is retried on the next call.
        if (mPERes == null) {
            try {
                PackageManager pm = mContext.getPackageManager();
                mPERes = pm.getResourcesForApplication("com.sec.android.mimage.photoretouching");
            } catch (PackageManager.NameNotFoundException ne) {
                ne.printStackTrace();
                return null;
            }
        }

        switch (id) {
        case SUB_STATE_EFFECT_STARDUST:
            idd = mPERes.getIdentifier("filter03_stardust", "drawable", "com.sec.android.mimage.photoretouching");
            texture = BitmapFactory.decodeResource(mPERes, idd);
            break;
        case SUB_STATE_EFFECT_LIGHT_FLARE:
            idd = mPERes.getIdentifier("filter01_lensflare", "drawable", "com.sec.android.mimage.photoretouching");
            texture = BitmapFactory.decodeResource(mPERes, idd);
            break;
        case SUB_STATE_EFFECT_LIGHT_STREAK:
            idd = mPERes.getIdentifier("filter04_lightstreak", "drawable", "com.sec.android.mimage.photoretouching");
            texture = BitmapFactory.decodeResource(mPERes, idd);
            break;
        case SUB_STATE_EFFECT_SKETCH_ART:
            idd = mPERes.getIdentifier("sketch_texture", "drawable", "com.sec.android.mimage.photoretouching");
            texture = BitmapFactory.decodeResource(mPERes, idd);
            break;
        case SUB_STATE_EFFECT_IMPRESSIONIST:
            idd = mPERes.getIdentifier("texture_vangoghbrush", "drawable", "com.sec.android.mimage.photoretouching");
            texture = BitmapFactory.decodeResource(mPERes, idd);
            break;
        case SUB_STATE_EFFECT_IMPRESSIONIST_2:
            idd = mPERes.getIdentifier("canvas_canvas7", "drawable", "com.sec.android.mimage.photoretouching");
            texture = BitmapFactory.decodeResource(mPERes, idd);
            break;
        case SUB_STATE_EFFECT_DAWN_CAST:
            idd = mPERes.getIdentifier("filter05_dawncast_ov", "drawable", "com.sec.android.mimage.photoretouching");
            texture = BitmapFactory.decodeResource(mPERes, idd);
            break;
        case SUB_STATE_EFFECT_DAWN_CAST_2:
            idd = mPERes.getIdentifier("filter05_dawncast_sc", "drawable", "com.sec.android.mimage.photoretouching");
            texture = BitmapFactory.decodeResource(mPERes, idd);
            break;
        }

        if (texture != null) {
            makeScaledIntBuffer(texture, texturePreview, width, height);
            texture.recycle();
        }
        return texturePreview;
    }

    private void makeScaledIntBuffer(Bitmap sourceBmp, int[] inImage, int width, int height) {
        // The true argument filters while scaling. The scaled copy is recycled after its pixels
        // are read, and inImage must hold at least width * height ints.
        Bitmap bm = Bitmap.createScaledBitmap(sourceBmp, width, height, true);
        bm.getPixels(inImage, 0, width, 0, 0, width, height);
        bm.recycle();
    }

    /**
     * Builds the thumbnail strip on its own thread while holding the Effects lock. Each view is
     * posted to the UI thread as soon as it is ready, so the strip fills in step by step.
     */
    class ThumbLoader extends Thread {
        /**
         * A one-element array written by exit from another thread and read in the loop condition.
         */
        private boolean[] mExit = { false };
        int curr = 0;

        public void exit() {
            mExit[0] = true;
        }

        @Override
        public void run() {
            synchronized (Effects.this) {
                // Reloads the effect list from the helper before building any view, so view ids
                // and list positions match.
                mEffectItems = mDBHelper.loadDB();
                final ImageData mData = mAppManager.getImageData();

                if (!mAppManager.isExiting()) {
                    Bitmap thumb = mData.getThumbnail();
                    // Takes the thumb size from the image thumbnail, and copies its pixels once as
                    // the shared input for CPU thumbnails.
                    mThumbWidth = thumb.getWidth();
                    mThumbHeight = thumb.getHeight();
                    mThumbnail = new int[thumb.getWidth() * thumb.getHeight()];
                    thumb.getPixels(mThumbnail, 0, mThumbWidth, 0, 0, mThumbWidth, mThumbHeight);

                    final ViewGroup parent = ((ViewGroup) ((Activity) mContext).findViewById(R.id.thumbs_parent));
                    mAppManager.getThreadManager().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Clears the strip, then sizes it to (items + 1) * (width + margin).
                            // With 5 items, a width of 100 and a margin of 10 that is 660. The
                            // extra slot is the no-effect view.
                            parent.removeAllViews();

                            int width = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_thumbnail_inner_width);
                            int margin = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin_start_new);
                            float totalWidth = (mEffectItems.size() + 1) * (width + margin);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
                            params.width = (int) totalWidth;
                            parent.setLayoutParams(params);

                            ((Activity) mContext).findViewById(R.id.effects_download).setVisibility(View.INVISIBLE);

                            ((Activity) mContext).findViewById(R.id.effects_manager).setVisibility(View.INVISIBLE);
                        }
                    });
                    final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    int len = mEffectItems.size();

                    // The no-effect view gets id 0 and starts selected, with the plain thumbnail
                    // as its image.
                    final View noEffect = inflater.inflate(R.layout.gpu_layout, null);
                    noEffect.setId(0);
                    ImageView imageView = (ImageView) noEffect.findViewById(R.id.icon);
                    imageView.setBackground(new BitmapDrawable(thumb));
                    ((TextView) noEffect.findViewById(R.id.text)).setTextColor(Color.WHITE);
                    ((TextView) noEffect.findViewById(R.id.text)).setText(getEffectName(EffectConstants.SUB_STATE_EFFECT_NO_EFFECT));
                    ((TextView) noEffect.findViewById(R.id.text)).setContentDescription(Utils.getContenDescriptionButton(mContext,Utils.getString(mContext, R.string.no_effect), true));
                    ((TextView) noEffect.findViewById(R.id.text)).setTextAppearance(R.style.effect_sub_btn_style);
                    noEffect.setSelected(true);
                    noEffect.setOnClickListener(Effects.this);
                    mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parent.addView(noEffect);
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) noEffect.getLayoutParams();
                            lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_thumbnail_inner_width);
                            lp.height = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_thumbnail_inner_height);
                            lp.setMarginStart(mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin_start_new));
                            noEffect.setLayoutParams(lp);
                        }
                    });

                    // Stops early when exit is requested or the state leaves effects. View ids run
                    // from 1 to len, so they equal selection indices.
                    for (curr = 1; curr < len + 1 && !mExit[0] && (mAppManager.getState() & ~0xff) == STATE_EFFECTS; curr++) {
                        // Returns without the final post, so the download and manage buttons stay
                        // hidden.
                        if (mContext == null || ((Activity) mContext).isFinishing() || mAppManager.isExiting())
                            return;
                        final View view = inflater.inflate(R.layout.gpu_layout, null);
                        view.setId(curr);

                        EffectItem item = mEffectItems.get(curr - 1);
                        if (item.isGpu()) {
                            // GPU thumbnails are filtered from the image thumbnail bitmap through
                            // the thumbs processor.
                            Bitmap outBitmap = getGpuThumbnail(mData.getThumbnail(), ((GpuItem) item).referenceId);
                            ImageView imageView1 = (ImageView) view.findViewById(R.id.icon);

                            imageView1.setBackground(new BitmapDrawable(outBitmap));
                            ((TextView) view.findViewById(R.id.text)).setTextColor(Color.WHITE);
                            ((TextView) view.findViewById(R.id.text)).setText(getEffectName(item));
                            ((TextView) view.findViewById(R.id.text)).setTextAppearance(R.style.effect_sub_btn_style);
                            view.setContentDescription(Utils.getContenDescriptionButton(mContext,getEffectName(item)));
                            // A result of -1 means the vendor has no badge, and the vendor icon is
                            // left as inflated.
                            int res = getIconForGpuEffects(((GpuItem) item).vendorName);
                            if(res != -1) {
                                ImageView imageView2 = (ImageView) view.findViewById(R.id.vendor_icon);
                                imageView2.setImageResource(res);
                            }

                        } else {

                            // CPU thumbnails are rendered from the cached pixel copy at the thumb
                            // size.
                            int[] out = getThumbnail(((CpuItem) item).effectId, mThumbnail, mThumbWidth, mThumbHeight);
                            Bitmap outBitmap = Bitmap.createBitmap(out, mThumbWidth, mThumbHeight, Bitmap.Config.ARGB_8888);
                            ImageView imageView1 = (ImageView) view.findViewById(R.id.icon);
                            imageView1.setBackground(new BitmapDrawable(outBitmap));
                            ((TextView) view.findViewById(R.id.text)).setTextColor(Color.WHITE);
                            ((TextView) view.findViewById(R.id.text)).setText(getEffectName(item));
                            ((TextView) view.findViewById(R.id.text)).setTextAppearance(R.style.effect_sub_btn_style);
                            view.setContentDescription(Utils.getContenDescriptionButton(mContext,getEffectName(item)));
                        }

                        view.setOnClickListener(Effects.this);

                        mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The state is checked again on the UI thread, because it can
                                // change between posting and running.
                                if ((mAppManager.getState() & ~0xff) == STATE_EFFECTS) {
                                    parent.addView(view);
                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                                    lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_thumbnail_inner_width);
                                    lp.height = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_thumbnail_inner_height);
                                    lp.setMarginStart(mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin_start_new));
                                    view.setLayoutParams(lp);
                                }
                            }
                        });

                    }

                    // Runs after the last thumbnail. Download is shown only for the owner user on
                    // a device with both GPU filter and download support; manage is always shown.
                    // Right-to-left layouts are then scrolled to their start.
                    mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((mAppManager.getState() & ~0xff) == STATE_EFFECTS) {

                                if (Utils.isOwner()) {
                                    if (EffectsDBHelper.isGPUFilterSupported(mContext) && Utils.isSupportDownloadEffect()) {
                                        ((Activity) mContext).findViewById(R.id.effects_download).setVisibility(View.VISIBLE);
                                        LinearLayout.LayoutParams lpD = (LinearLayout.LayoutParams) ((Activity) mContext).findViewById(R.id.effects_download).getLayoutParams();
                                        lpD.width = mContext.getResources().getDimensionPixelSize(
                                                R.dimen.sub_effect_thumbnail_inner_width);
                                        lpD.height = mContext.getResources().getDimensionPixelSize(
                                                R.dimen.sub_effect_thumbnail_inner_height);
                                        lpD.setMarginStart(mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin_start_new));
                                        ((Activity) mContext).findViewById(R.id.effects_download).setLayoutParams(lpD);
                                        ((Activity) mContext).findViewById(R.id.effects_download).setContentDescription(Utils.getContenDescriptionButton((Activity)mContext,Utils.getString((Activity) mContext, R.string.download)));
                                        ((Activity) mContext).findViewById(R.id.effects_download).setOnClickListener(Effects.this);
                                    } else {
                                        ((Activity) mContext).findViewById(R.id.effects_download).setVisibility(View.GONE);
                                    }
                                } else {
                                    ((Activity) mContext).findViewById(R.id.effects_download).setVisibility(View.GONE);
                                }

                                ((Activity) mContext).findViewById(R.id.effects_manager).setVisibility(View.VISIBLE);
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((Activity) mContext).findViewById(R.id.effects_manager).getLayoutParams();
                                lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_thumbnail_inner_width);
                                lp.height = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_thumbnail_inner_height);
                                lp.setMarginStart(mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin_start_new));
                                lp.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_margin_start_end_for_first_and_last_item);
                                ((Activity) mContext).findViewById(R.id.effects_manager).setLayoutParams(lp);
                                ((Activity) mContext).findViewById(R.id.effects_manager).setContentDescription(Utils.getContenDescriptionButton((Activity)mContext,Utils.getString((Activity) mContext, R.string.manage)));
                                ((Activity) mContext).findViewById(R.id.effects_manager).setOnClickListener(Effects.this);

                                if (Utils.isRTL(mContext)) {
                                    if (mScrollView != null) {
                                        mScrollView.fullScroll(View.FOCUS_RIGHT);
                                    }
                                }
                            }

                        }
                    });

                }
            }
        }
    }

    /**
     * Matches vendor names to bundled badges, ignoring case. Two pairs of names share an icon. A
     * null or unknown name returns -1.
     */
    private int getIconForGpuEffects(String name) {
        int res = -1;

        if (name != null) {
            if (name.equalsIgnoreCase("aillis")) {
                res = R.drawable.ic_effect_app_linecamera;
            } else if (name.equalsIgnoreCase("B612")) {
                res = R.drawable.ic_effect_app_b612;
            } else if (name.equalsIgnoreCase("Camera360")) {
                res = R.drawable.ic_effect_app_camera360;
            } else if (name.equalsIgnoreCase("UCam")) {
                res = R.drawable.ic_effect_sweetselfie;
            } else if (name.equalsIgnoreCase("CandyCamera")) {
                res = R.drawable.ic_effect_app_candy_camera;
            } else if (name.equalsIgnoreCase("sweetselfie")) {
                res = R.drawable.ic_effect_sweetselfie;
            } else if (name.equalsIgnoreCase("linecamera")) {
                res = R.drawable.ic_effect_app_linecamera;
            }
        }

        return res;
    }


    /**
     * Renders the effect at a selection index into outBuffer and returns it. Index 0 and NO_EFFECT
     * copy the input. CPU items go through Engine with the given mask, and GPU items go through
     * the processor chosen by the preview flag.
     */
    private int[] applyPreview(int index, int[] inBuffer, int[] outBuffer, byte[] mMaskBuffer, int mWidth, int mHeight, boolean preview) {
        if (index == 0) {
            System.arraycopy(inBuffer, 0, outBuffer, 0, inBuffer.length);
        } else {
            // index - 1 turns the view index into the list position.
            EffectItem item = mEffectItems.get(index - 1);

            if (!item.isGpu()) {

                int id = ((CpuItem) item).effectId;

                switch (id) {
                case EffectConstants.SUB_STATE_EFFECT_NO_EFFECT:
                    System.arraycopy(inBuffer, 0, outBuffer, 0, inBuffer.length);
                    break;
                case EffectConstants.SUB_STATE_EFFECT_SHARPEN:
                    Engine.applySharpenPartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, 4, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_SOFT_GLOW:
                    Engine.applySoftglowPartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, 50, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_STARDUST:
                    int[] mStarDustTexture100 = getTexture(SUB_STATE_EFFECT_STARDUST, mWidth, mHeight);
                    if (mStarDustTexture100 != null)
                        Engine.applyStardustPartial(inBuffer, outBuffer, mStarDustTexture100, mMaskBuffer, mWidth,
                                mHeight, new Rect(0, 0, mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_LIGHT_FLARE:
                    int[] mLightFlareTexture101 = getTexture(SUB_STATE_EFFECT_LIGHT_FLARE, mWidth, mHeight);
                    if (mLightFlareTexture101 != null)
                        Engine.applyLightFlarePartial(inBuffer, outBuffer, mLightFlareTexture101, mMaskBuffer, mWidth,
                                mHeight, new Rect(0, 0, mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_CARTOON:
                    Engine.applyCartoonizePartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight,
                                    new Rect(0, 0, mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_VINTAGE:
                    Engine.applyVintagePartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_TINT:
                    Engine.applyRainbowPartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_LIGHT_STREAK:
                    int[] mLightStreakTexture102 = getTexture(SUB_STATE_EFFECT_LIGHT_STREAK, mWidth, mHeight);
                    if (mLightStreakTexture102 != null)
                        Engine.applyLightStreakPartial(inBuffer, outBuffer, mLightStreakTexture102, mMaskBuffer, mWidth,
                                mHeight, new Rect(0, 0, mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_DOWNLIGHT:
                    Engine.applyDownlightPartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_BLUE_WASH:
                    Engine.applyBluewashPartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_YELLOW_GLOW:
                    Engine.applyYellowglowPartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_DAWN_CAST:
                    int[] mDownCastTexture106 = getTexture(SUB_STATE_EFFECT_DAWN_CAST, mWidth, mHeight);
                    int[] mDownCastTexture107 = getTexture(SUB_STATE_EFFECT_DAWN_CAST_2, mWidth, mHeight);

                    if (mDownCastTexture106 != null && mDownCastTexture107 != null)
                        Engine.applyDawnCastPartial(inBuffer, outBuffer, mDownCastTexture106, mDownCastTexture107,
                                mMaskBuffer, mWidth, mHeight, new Rect(0, 0, mWidth - 1, mHeight - 1));

                    break;

                case EffectConstants.SUB_STATE_EFFECT_TURQUOISE:
                    Engine.applyTurquoisePartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_IMPRESSIONIST:

                    int[] mImpressionistTexture104 = getTexture(SUB_STATE_EFFECT_IMPRESSIONIST, mWidth, mHeight);
                    int[] mImpressionistTexture105 = getTexture(SUB_STATE_EFFECT_IMPRESSIONIST_2, mWidth, mHeight);

                    if (mImpressionistTexture104 != null && mImpressionistTexture105 != null)
                        Engine.applyImpressionistPartial(inBuffer, outBuffer, mImpressionistTexture104,
                                mImpressionistTexture105, mMaskBuffer, mWidth, mHeight, new Rect(0, 0, mWidth - 1,
                                        mHeight - 1));

                    break;

                case EffectConstants.SUB_STATE_EFFECT_NEGATIVE:
                    Engine.applyInvert(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0, mWidth - 1,
                            mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_SKETCH_ART:
                    int[] mSketchArtTexture103 = getTexture(SUB_STATE_EFFECT_SKETCH_ART, mWidth, mHeight);
                    if (mSketchArtTexture103 != null)
                        Engine.applySketchTexturePartial(inBuffer, outBuffer, mSketchArtTexture103, mMaskBuffer, mWidth,
                                mHeight, new Rect(0, 0, mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_POP_ART:
                    Engine.applyPopArt(inBuffer, outBuffer, mWidth, mHeight);
                    break;

                case EffectConstants.SUB_STATE_EFFECT_POSTERIZE:
                    Engine.applyPosterizePartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, 100, new Rect(0,
                            0, mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_GOTHIC_NOIR:
                    Engine.applyGothicNoirPartial(inBuffer, outBuffer, mMaskBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_MAGIC_PEN:
                    Engine.applyMagicPenPartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_VIGNETTE:
                    Engine.applyVignettePartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_FADE:
                    Engine.controlFadedColour(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, 50, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_SEPIA:
                    Engine.applySepiaPartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_GRAYSCALE:
                    Engine.controlGreyscale(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, 10, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;

                case EffectConstants.SUB_STATE_EFFECT_NOSTALGIA:
                    Engine.applyNostalgiaPartial(inBuffer, mMaskBuffer, outBuffer, mWidth, mHeight, new Rect(0, 0,
                            mWidth - 1, mHeight - 1));
                    break;
                default:
                    break;
                }
            } else {
                SemFilterBufferedProcessor secImaging;
                if (preview)
                    secImaging = mSecImagingPreview;
                else
                    secImaging = mSecImagingOriginal;

                // Reads the filter list afresh. If referenceId is at or past its size, the input
                // is copied unchanged.
                List<SemFilter> filters = mSemFilterManager.getAvailableFilters();
                if (filters.size() > ((GpuItem) item).referenceId) {

                    secImaging.setFilter(filters.get(((GpuItem) item).referenceId));
                    /* processing the image with selected filter effect */
                    Bitmap tmp = Bitmap.createBitmap(inBuffer, mWidth, mHeight, Bitmap.Config.ARGB_8888);

                    Bitmap bmOutBitmap = secImaging.processImage(tmp);

                    // A recycled result is replaced by the unfiltered input, so the output falls
                    // back to the source pixels.
                    if (bmOutBitmap != null && bmOutBitmap.isRecycled())
                        bmOutBitmap = Bitmap.createBitmap(inBuffer, mWidth, mHeight, Bitmap.Config.ARGB_8888);

                    if (bmOutBitmap != null) {
                        bmOutBitmap.getPixels(outBuffer, 0, mWidth, 0, 0, mWidth, mHeight);
                        ImageData data = mAppManager.getImageData();
                        // For png images the alpha is taken from the buffer being processed.
                        if (data != null && data.isPng()) {
                            Engine.copyInputAlpha(inBuffer, outBuffer, mWidth, mHeight);
                        }
                        // The filtered bitmap is recycled once its pixels have been copied out.
                        bmOutBitmap.recycle();
                    }
                } else {
                    System.arraycopy(inBuffer, 0, outBuffer, 0, inBuffer.length);
                }

            }

        }
        return outBuffer;
    }

    /**
     * Opens a store deep link. The result returns to the activity under REQ_CODE_EFFECTS_DOWNLOAD.
     */
    private void launchEffectDownloadIntent() {
        Intent intent;
        intent = new Intent();
        intent.setData(Uri.parse("samsungapps://SubCategoryList/0000005082"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        ((Activity) mContext).startActivityForResult(intent, AppManager.REQ_CODE_EFFECTS_DOWNLOAD);
    }

    /**
     * Starts the manager screen by action string. The result returns under
     * REQ_CODE_EFFECTS_MANAGER.
     */
    public void launchEffectManagerIntent() {
        Intent intent;
        intent = new Intent("com.sec.android.mimage.gear360editor.ui.effectmanager.EffectManagerActivity");
        ((Activity) mContext).startActivityForResult(intent, AppManager.REQ_CODE_EFFECTS_MANAGER);
    }


    /**
     * Converts the list index to a strip child position by adding 1, because child 0 is the
     * no-effect view. A name that is not found gives -1 + 1 = 0, and the method returns false.
     */
    public boolean setSubModeEffect(String effectName) {
        int childPos = findIdFromExecutor(effectName) + 1;
        Log.i(TAG, "Effects :: childPos: " + childPos);
        if (childPos > 0) {
            final Handler handler = new Handler();
            final long time  = System.currentTimeMillis();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms for up to 4000 ms until the strip has grown to include
                    // the child. After that it gives up without clicking.
                    if ((childPos >= mThumbsParent.getChildCount()) && (System.currentTimeMillis() - time  < 4000)) {// Not found yet
                        handler.postDelayed(this, 100);
                    } else if (childPos < mThumbsParent.getChildCount()) { // Found --> Click it
                        // performClick goes through onClick just like a tap, and the strip then
                        // scrolls to the child's left edge.
                        mThumbsParent.getChildAt(childPos).performClick();
                        mScrollView.scrollTo(mThumbsParent.getChildAt(childPos).getLeft(), 0);
                        return;
                    }
                }
            }, 100);

            return true;
        } else {
            return false;

        }
    }

    /**
     * Maps an English name to a list index by comparing it, ignoring case, against
     * getEffectTitleNamesEnglish. Returns the first match, or -1 for a null name, an empty or null
     * list, or no match.
     */
    public int findIdFromExecutor(String name) {

        // Rewrites the British spelling first, so either spelling can be matched.
        if (name != null && name.equalsIgnoreCase("Greyscale"))
            name = "Grayscale";

        if (name != null) {
            if (mEffectItems != null && mEffectItems.size() > 0) {
                for (int i = 0; i < mEffectItems.size(); i++) {
                    String temp = null;
                    temp = getEffectTitleNamesEnglish(i);
                    if (temp != null && temp.equalsIgnoreCase(name))
                        return i;
                }
            }
        }
        return -1;
    }

    public String getEffectTitleNamesEnglish(int index) {

        // index is a list position. GPU items give their stored name, and CPU items give the fixed
        // label from getStringForLoggingApi, which can be null.
        EffectItem item = mEffectItems.get(index);
        String name = null;
        if (item.isGpu())
        {
            Log.d(TAG, " item is " + ((GpuItem) item).name);
            name = ((GpuItem) item).name;
        }
        else
        {
            Log.d(TAG, " going to else ");
            name = getStringForLoggingApi(((CpuItem) item).effectId);
        }
        return name;
    }
}
