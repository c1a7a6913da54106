package com.sec.android.mimage.gear360editor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.history.HistoryManager;
import com.sec.android.mimage.gear360editor.link.LinkManager;
import com.sec.android.mimage.gear360editor.link.LinkUtil.LinkItem;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.states.decoration.Decoration;
import com.sec.android.mimage.gear360editor.states.portrait.Portrait;
import com.sec.android.mimage.gear360editor.util.Utils;
import com.sec.android.mimage.photoretouching.Decoration.StickerInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the equirectangular preview on the inside of a unit sphere, or flat and centre-fitted when
 * the image is cropped, and turns touches into camera moves, taps, long presses and patch handle
 * drags. The camera follows AddImageHelper: yaw rotY about y, then pitch rotX about x, the eye at
 * (0, 0, z) looking down -z with the vertical field of view viewAngle. Every result other code
 * reads (screenshots, crops, stamped stickers, decorations and portrait patches, link hits) is
 * computed on the CPU with that same model, so none of it depends on GL having drawn a frame.
 */
public class SphericalView extends GLSurfaceView implements GLSurfaceView.Renderer,
        ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = "PE360_SphericalView";

    /**
     * When true, AddImageHelper warps stickers with its own triangle strips instead of
     * Canvas.drawBitmapMesh. Both give the same picture; the platform mesh is used here.
     */
    public static final boolean HAS_DRAW_MESH_ISSUE = false;

    /**
     * One grid point of a sticker mesh: (x, y) is its pixel in the panorama and (s, t) its 0..1
     * position inside the sticker.
     */
    public static class PixelInfo {
        public int x;
        public int y;
        public float s;
        public float t;

        public PixelInfo(int x, int y, float s, float t) {
            this.x = x;
            this.y = y;
            this.s = s;
            this.t = t;
        }
    }

    /**
     * A point in world space; the intersections returned here lie on the unit sphere.
     */
    public static class Point3D {
        public double X;
        public double Y;
        public double Z;

        public Point3D(double x, double y, double z) {
            X = x;
            Y = y;
            Z = z;
        }
    }

    // Indexes of the camera array. ZROT is the pending Transform turn about world x, SCALE/TX/TY
    // the screen-space scale and shift of the link transitions.
    private static final int RX = 0, RY = 1, Z = 2, FOV = 3, ZROT = 4, SCALE = 5, TX = 6, TY = 7;
    private static final float DEFAULT_FOV = 90f;
    private static final float MIN_Z = -0.6f;
    private static final float MAX_Z = 2f;
    private static final float ZOOM_STEP = 0.3f;
    private static final float PORTRAIT_MAX_Z = 0.75f;
    /** The angular radius, in degrees, of a link hotspot around its centre direction. */
    private static final float LINK_RADIUS = 10f;
    /** Patch stickers lie on the horizontal plane y = STICKER_Y, which touches the sphere at the nadir. */
    private static final float STICKER_Y = -1f;
    private static final long ANIM_MS = 300;
    private static final long LINK_ANIM_MS = 600;
    private static final int MESH_U = 64, MESH_V = 32;

    /** Set while a transition runs; touches are ignored then. SphericalViewAnimatorListener clears it. */
    volatile boolean mFreeze = false;

    private AppManager mAppManager;
    private ImageData mData;
    private LinkManager mLinkManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final float[] mCam = {0, 270, 0, DEFAULT_FOV, 0, 1, 0, 0};
    private volatile float mPendingRotation = 0;
    private volatile boolean mResetAnimating = false;
    private ValueAnimator mAnimator;
    private volatile ValueAnimator mFling;
    private float mLastRadius = Integer.MAX_VALUE;

    // The shown image, the effect layer and the held "previous" image. Guarded by this object's
    // monitor, which Tone and Effects also hold while they write the buffers handed in here.
    private int[] mImage;
    private int mImageW, mImageH;
    private boolean mCropped;
    private int[] mEffect;
    private int mEffectW, mEffectH;
    private volatile float mEffectAlpha = 0;
    private int[] mPrevious;
    private int mPreviousW, mPreviousH;
    private boolean mPreviousCropped;

    private volatile Bitmap mSticker;
    private volatile float mStickerSize = 0.5f;
    private volatile float mStickerRotation = 0;
    private int mStickerMode = 0;
    private float mStickerStartHalf, mStickerStartRotation, mStickerStartDist, mStickerStartAngle;

    private volatile ArrayList<LinkItem> mLinks;
    private float[] mClickXY = new float[2];

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private boolean mLongPressed = false;

    // GL objects, used on the GL thread only.
    private volatile boolean mImageDirty = true, mEffectDirty = true, mStickerDirty = true, mLinksDirty = true;
    private int mImageProgram, mPlainProgram, mOverlayProgram;
    private final int[] mTextures = new int[4];
    private FloatBuffer mSpherePos, mSphereTex, mMarkerPos, mMarkerTex;
    private ShortBuffer mSphereIndex;
    private int mMarkerCount;

    public SphericalView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        mScaleDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mClickXY = new float[] {e.getX(), e.getY()};
                if (mLinkManager != null && state() == AppState.STATE_MAIN && !mCropped && mLinkManager.onClick(mClickXY)) {
                    return true;
                }
                if (mAppManager != null) {
                    mAppManager.onSingleTapUP(e);
                }
                performClick();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mClickXY = new float[] {e.getX(), e.getY()};
                if (mLinkManager != null && state() == AppState.STATE_MAIN && mLinkManager.getCurrLink() != null
                        && getClickedLink(mLinkManager.getCurrLink().getLinks(), mClickXY) != null) {
                    mLinkManager.onLongClick(mClickXY);
                } else {
                    mLongPressed = onCompare();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScaleDetector.isInProgress() || e2.getPointerCount() > 1 || mCropped) {
                    return false;
                }
                float[] c = cam();
                float k = c[FOV] / Math.max(1, getHeight());
                c[RY] += dx * k;
                c[RX] = clampPitch(c[RX] + dy * k);
                setCam(c);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (mScaleDetector.isInProgress() || mCropped) {
                    return false;
                }
                startFling(vx, vy);
                return true;
            }
        });
    }

    public void setAppManager(AppManager appManager) {
        mAppManager = appManager;
    }

    public void setData(ImageData data) {
        mData = data;
        if (data.getPreviewBuffer() != null) {
            updateImage(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(), data.isCroppedImage());
        }
    }

    public void setLinkManager(LinkManager linkManager) {
        mLinkManager = linkManager;
    }


    /**
     * Shows argb (width x height, row-major) as the image; a cropped image is drawn flat. The
     * array is kept, not copied, so callers that rewrite it under this view's lock are shown.
     */
    public void updateImage(int[] argb, int width, int height, boolean isCropped) {
        if (argb == null) {
            return;
        }
        synchronized (this) {
            mImage = argb;
            mImageW = width;
            mImageH = height;
            mCropped = isCropped;
            mImageDirty = true;
            mEffectDirty = true;
        }
        requestRender();
    }

    /**
     * Sets the effect layer, which is mixed over the image by the effect alpha.
     */
    public void updateEffectImage(int[] argb, int width, int height, boolean isCropped) {
        synchronized (this) {
            mEffect = argb;
            mEffectW = width;
            mEffectH = height;
            mEffectDirty = true;
        }
        requestRender();
    }

    public void resetEffectImage() {
        synchronized (this) {
            mEffect = null;
            mEffectAlpha = 0;
        }
        requestRender();
    }

    /**
     * The shown colour is image * (1 - alpha) + effect * alpha, as Effects bakes it on Done.
     */
    public void setEffectAlpha(float alpha) {
        mEffectAlpha = Math.max(0f, Math.min(1f, alpha));
        requestRender();
    }

    public float getEffectAlpha() {
        return mEffectAlpha;
    }

    public void onOriginalUpdate() {
        // Only the preview is shown, so a new original needs no upload; a frame is asked for in
        // case the preview was swapped together with it.
        requestRender();
    }

    /**
     * Returns a view-sized ARGB screenshot of what is shown (sphere or flat image, no overlays),
     * computed on the CPU. It can be called from any thread; the caller owns the bitmap.
     */
    public Bitmap requestBitmap() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        return Bitmap.createBitmap(render(0, 0, w, h, w, h), w, h, Bitmap.Config.ARGB_8888);
    }


    /** Returns a copy of {rotationX, rotationY, z, viewAngleY}. */
    public float[] getRotationInfo() {
        float[] c = cam();
        return new float[] {c[RX], c[RY], c[Z], c[FOV]};
    }

    /** Sets rotationX, rotationY, z and the view angle at once, as getRotationInfo gives them. */
    public void updateRotation(float[] geometry) {
        if (geometry == null || geometry.length < 3) {
            return;
        }
        float[] c = cam();
        c[RX] = geometry[0];
        c[RY] = geometry[1];
        c[Z] = clampZ(geometry[2]);
        if (geometry.length > 3 && geometry[3] > 0) {
            c[FOV] = geometry[3];
        }
        setCam(c);
    }

    /**
     * Moves the pitch to toRotationX and the camera to toZ, keeping the yaw, then runs onEnd on the
     * main thread. It may be called from any thread.
     */
    public void animateTo(float toRotationX, float toZ, final Runnable onEnd) {
        float[] to = cam();
        to[RX] = clampPitch(toRotationX);
        to[Z] = toZ;
        animateCam(to, ANIM_MS, onEnd);
    }

    public void resetVelocities() {
        final ValueAnimator fling = mFling;
        mFling = null;
        if (fling != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    fling.cancel();
                }
            });
        }
    }

    /**
     * The on-screen radius in pixels of the sphere's outline, or Integer.MAX_VALUE when the camera
     * is inside the sphere (or the image is flat) and there is no outline.
     */
    public float getScreenRadius() {
        float[] c = cam();
        int h = getHeight();
        if (mCropped || c[Z] <= 1f || h <= 0) {
            return Integer.MAX_VALUE;
        }
        return (float) (h / 2f * Math.tan(Math.asin(1 / c[Z])) / Math.tan(Math.toRadians(c[FOV]) / 2) * c[SCALE]);
    }

    /** Enables the zoom buttons for the current zoom; zoom-out stays off in Portrait. */
    public void updateEnableZoomButtons() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mAppManager == null || ((Activity) getContext()).findViewById(R.id.btn_zoom_in) == null
                        || ((Activity) getContext()).findViewById(R.id.btn_zoom_out) == null) {
                    return;
                }
                float z = cam()[Z];
                mAppManager.getBottomManager().setZoomInEnabled(z > MIN_Z + 0.01f);
                mAppManager.getBottomManager().setZoomOutEnabled(z < MAX_Z - 0.01f && (state() & ~0xff) != AppState.STATE_PORTRAIT);
            }
        });
    }

    public void desktopZoom(boolean zoomIn) {
        float[] c = cam();
        c[Z] = clampZ(c[Z] + (zoomIn ? -ZOOM_STEP : ZOOM_STEP));
        setCam(c);
        updateEnableZoomButtons();
    }

    /** Sets the zoom directly: 1 is the base zoom, larger values zoom in, smaller ones out. */
    public void setScale(float scale) {
        float[] c = cam();
        c[Z] = clampZ(1f - scale);
        setCam(c);
        updateEnableZoomButtons();
    }

    /** Mouse-wheel zoom; returns true when the event carried a vertical scroll. */
    public boolean onScroll(MotionEvent e) {
        float v = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
        if (v == 0) {
            return false;
        }
        desktopZoom(v > 0);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (mFreeze || mCropped) {
            return false;
        }
        float[] c = cam();
        c[Z] = clampZ(c[Z] - (float) Math.log(detector.getScaleFactor()));
        setCam(c);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        resetVelocities();
        return !mFreeze && !mCropped;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        updateEnableZoomButtons();
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            resetVelocities();
            if (mPrevious != null) {
                // A "previous" shown from the context menu has no release of its own.
                onLongClickUp();
            }
        }
        if (mFreeze) {
            return true;
        }
        if (handleStickerTouch(e)) {
            return true;
        }
        mScaleDetector.onTouchEvent(e);
        mGestureDetector.onTouchEvent(e);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mLongPressed) {
            mLongPressed = false;
            onLongClickUp();
        }
        return true;
    }

    /**
     * Press-and-hold compare: shows the image before the pending edit (in Tone, Effects and
     * Portrait the committed preview, on the main screen the image as first loaded) until
     * onLongClickUp.
     */
    public void onLongClick() {
        onCompare();
    }

    public void onLongClickUp() {
        boolean wasShown;
        synchronized (this) {
            wasShown = mPrevious != null;
            mPrevious = null;
            mImageDirty = true;
        }
        requestRender();
        if (mAppManager != null) {
            if (wasShown) {
                mAppManager.showPreviousText(false);
            }
            mAppManager.onLongClickUp();
        }
    }

    private boolean onCompare() {
        if (mAppManager == null || mData == null) {
            return false;
        }
        int mode = state() & ~0xff;
        int[] prev = null;
        int w = 0, h = 0;
        boolean cropped = false;
        if (state() == AppState.STATE_MAIN) {
            HistoryManager history = mAppManager.getHistoryManager();
            HistoryEvent first = history.getUndoAllEvent(0);
            if (history.hasUndoHistory(0) && first != null && first.getPreviewState() == HistoryEvent.STATE_DONE) {
                prev = mAppManager.getFileHandler().getPreviewIntArray(first.getPreviewId());
                w = first.getPreviewWidth();
                h = first.getPreviewHeight();
                cropped = first.isCroppedImage();
            }
        } else if (mode == AppState.STATE_EFFECTS || mode == AppState.STATE_TONE || mode == AppState.STATE_PORTRAIT) {
            prev = mData.getPreviewBuffer();
            w = mData.getPreviewWidth();
            h = mData.getPreviewHeight();
            cropped = mData.isCroppedImage();
        }
        if (prev == null || prev.length < w * h) {
            return false;
        }
        synchronized (this) {
            mPrevious = prev;
            mPreviousW = w;
            mPreviousH = h;
            mPreviousCropped = cropped;
            mImageDirty = true;
        }
        requestRender();
        mAppManager.showPreviousText(true);
        mAppManager.onLongClick();
        return true;
    }


    /**
     * Turns the image 180 degrees about the axis through its centre (world x), the turn that
     * Done bakes by reversing the pixel array, and toggles the pending rotation; then runs onEnd.
     */
    public void doRotation(Runnable onEnd) {
        mPendingRotation = mPendingRotation == 0 ? 180 : 0;
        float[] to = cam();
        to[ZROT] = cam()[ZROT] + 180;
        animateCam(to, ANIM_MS, onEnd);
    }

    public boolean isRotated() {
        return mPendingRotation == 180;
    }

    public int getFinalRotation() {
        return (int) mPendingRotation;
    }

    /** The pixels now hold the turn, so the view's own turn is dropped without animating. */
    public void onRotationSave() {
        setZRotation(0);
    }

    public void setZRotation(float degrees) {
        stopAnimation();
        mPendingRotation = ((degrees % 360) + 360) % 360 == 180 ? 180 : 0;
        float[] c = cam();
        c[ZROT] = mPendingRotation;
        setCam(c);
    }

    public void resetRotation() {
        mResetAnimating = false;
        setZRotation(0);
    }

    /** Animates back to the default view with no turn and the base zoom, then runs onEnd. */
    public void reset(final Runnable onEnd) {
        mPendingRotation = 0;
        mResetAnimating = true;
        float[] to = cam();
        to[RX] = 0;
        to[Z] = 0;
        to[ZROT] = to[ZROT] >= 180 ? 360 : 0;
        animateCam(to, ANIM_MS, new Runnable() {
            @Override
            public void run() {
                mResetAnimating = false;
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
    }

    public boolean isAnimating() {
        return mAnimator != null;
    }

    public boolean isResetAnimating() {
        return mResetAnimating;
    }

    /**
     * Commits a crop of what is shown inside screenRect (view pixels): the region becomes the new
     * flat preview, as large as the panorama's resolution allows, with its history step; a cropped
     * image has no separate original (saving writes the preview).
     */
    public void saveCrop(RectF screenRect) {
        if (mData == null || mAppManager == null || screenRect.width() < 1 || screenRect.height() < 1) {
            return;
        }
        float[] c = cam();
        int srcW;
        synchronized (this) {
            srcW = mImageW;
        }
        double viewPxPerRadian = getHeight() / 2.0 / Math.tan(Math.toRadians(c[FOV]) / 2);
        double k = Math.max(1, Math.min(4, srcW / (2 * Math.PI) / viewPxPerRadian));
        k = Math.min(k, Math.sqrt(LinkManager.MAX_PREVIEW_SIZE / (screenRect.width() * screenRect.height())));
        int ow = Math.max(1, Math.round((float) (screenRect.width() * k)));
        int oh = Math.max(1, Math.round((float) (screenRect.height() * k)));
        int[] pixels = render(screenRect.left, screenRect.top, screenRect.width(), screenRect.height(), ow, oh);

        mData.setPreviewBuffer(pixels, ow, oh, true, mData.isPng());
        mData.resetOriginal();
        mData.setEdited();
        HistoryEvent event = new HistoryEvent(mAppManager, true, mData.isPng());
        event.setPreviewData(pixels, ow, oh);
        mAppManager.getHistoryManager().addHistoryEvent(event);
        mAppManager.getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAppManager.setState(AppState.STATE_MAIN);
                mAppManager.updateMenuUndoRedo();
            }
        });
    }


    public void applySticker(int drawableId) {
        applySticker(Utils.decodeResource(getContext(), drawableId));
    }

    /** Shows bmp over the nadir. The bitmap is read again on every call and never recycled here. */
    public void applySticker(Bitmap bmp) {
        mSticker = bmp;
        mStickerDirty = true;
        onStickerChanged();
    }

    public void clearSticker() {
        mSticker = null;
        mStickerMode = 0;
        mStickerDirty = true;
        onStickerChanged();
    }

    /** Sets the size from a 0..1 fraction: the sticker then spans 10 to 60 degrees from the nadir. */
    public void onStickerSizeSeek(float fraction) {
        mStickerSize = Math.max(0f, Math.min(1f, fraction));
        onStickerChanged();
    }

    /** Sets the rotation from a 0..1 fraction of a full turn, counter-clockwise as seen from above. */
    public void onStickerRotationSeek(float fraction) {
        mStickerRotation = fraction * 360f;
        onStickerChanged();
    }

    /** Turns the camera to look straight down at the nadir from the sphere centre. */
    public void focusToSticker() {
        float[] to = cam();
        to[RX] = 90;
        to[Z] = 0;
        to[SCALE] = 1;
        to[TX] = 0;
        to[TY] = 0;
        animateCam(to, ANIM_MS, null);
    }

    public Bitmap getStickerBitmap() {
        return mSticker;
    }

    /** Returns {plane y, rotation in degrees, half size on the plane}, what saveSticker takes. */
    public float[] getStickerInfo() {
        return new float[] {STICKER_Y, mStickerRotation, stickerHalf()};
    }

    /**
     * 1 to 4 while a frame handle is held (1 top-left scale, 2 bottom-left rotate, 3 top-right
     * remove, 4 bottom-right scale), 5 when there is no frame to draw, otherwise 0.
     */
    public int getStickerMode() {
        return mSticker == null || stickerFrame() == null ? 5 : mStickerMode;
    }

    /** The frame's corners before its rotation: {TLx, TLy, TRx, TRy, BLx, BLy, BRx, BRy}. */
    public float[] getStickerCoordinates() {
        float[] f = stickerFrame();
        if (f == null) {
            f = new float[] {getWidth() / 2f, getHeight() / 2f, 0, 0};
        }
        float l = f[0] - f[2] / 2, t = f[1] - f[2] / 2, r = f[0] + f[2] / 2, b = f[1] + f[2] / 2;
        return new float[] {l, t, r, t, l, b, r, b};
    }

    /** The sticker's on-screen rotation in degrees, counter-clockwise. */
    public float getStickerRotation() {
        float[] f = stickerFrame();
        return f == null ? mStickerRotation : f[3];
    }

    /**
     * Bakes the sticker into the nadir of the preview, or of the original when toOriginal is true,
     * in place, with the values from getStickerInfo. The preview is shown again afterwards.
     */
    public void saveSticker(Bitmap sticker, float stickerY, float rotation, float half, boolean toOriginal) {
        if (sticker == null || mData == null) {
            return;
        }
        int[] buf = toOriginal ? mData.getOriginalBuffer() : mData.getPreviewBuffer();
        int w = toOriginal ? mData.getOriginalWidth() : mData.getPreviewWidth();
        int h = toOriginal ? mData.getOriginalHeight() : mData.getPreviewHeight();
        if (buf == null || buf.length < w * h) {
            return;
        }
        int sw = sticker.getWidth(), sh = sticker.getHeight();
        int[] sp = new int[sw * sh];
        sticker.getPixels(sp, 0, sw, 0, 0, sw, sh);
        double cr = Math.cos(Math.toRadians(rotation)), sr = Math.sin(Math.toRadians(rotation));
        // Rows closer to the nadir than the sticker's corner; the rest cannot be covered.
        double reach = Math.atan(half * Math.sqrt(2) / Math.abs(stickerY)) / Math.PI;
        for (int j = Math.max(0, (int) ((1 - reach) * h) - 1); j < h; j++) {
            double v = Math.PI * (j + 0.5) / h;
            double dy = Math.cos(v), sinV = Math.sin(v);
            if (dy >= 0) {
                continue;
            }
            double t = stickerY / dy;
            for (int i = 0; i < w; i++) {
                double theta = 2 * Math.PI * (1 - (i + 0.5) / w);
                double px = sinV * Math.cos(theta) * t, pz = -sinV * Math.sin(theta) * t;
                double a0 = -pz, b0 = px;
                double s = ((a0 * cr - b0 * sr) / half + 1) / 2;
                double u = ((a0 * sr + b0 * cr) / half + 1) / 2;
                if (s < 0 || s >= 1 || u < 0 || u >= 1) {
                    continue;
                }
                int c = bilinear(sp, sw, sh, s * sw - 0.5, u * sh - 0.5, false);
                buf[j * w + i] = over(c, buf[j * w + i]);
            }
        }
        if (!toOriginal) {
            mData.setEdited();
            mData.setPreviewBuffer(buf, w, h, false, mData.isPng());
        }
    }

    private float stickerHalf() {
        return (float) Math.tan(Math.toRadians(10 + 50 * mStickerSize));
    }

    private void onStickerChanged() {
        requestRender();
        if (mAppManager != null && state() == AppState.STATE_BOTTOM_LAYOUT) {
            mAppManager.requestDraw();
        }
    }

    /** World position on the sticker plane of the sticker-local point (a, b), y down. */
    private double[] stickerPoint(double a, double b) {
        double r = Math.toRadians(mStickerRotation);
        double a0 = a * Math.cos(r) + b * Math.sin(r), b0 = -a * Math.sin(r) + b * Math.cos(r);
        return new double[] {b0, STICKER_Y, -a0};
    }

    /** {centre x, centre y, side, rotation} of the sticker frame on screen, or null if not in view. */
    private float[] stickerFrame() {
        if (mSticker == null || getWidth() <= 0 || mCropped) {
            return null;
        }
        float h = stickerHalf();
        Camera c = camera();
        double[] tl = stickerPoint(-h, -h), tr = stickerPoint(h, -h), br = stickerPoint(h, h);
        float[] ptl = c.project(tl[0], tl[1], tl[2]), ptr = c.project(tr[0], tr[1], tr[2]), pbr = c.project(br[0], br[1], br[2]);
        if (ptl == null || ptr == null || pbr == null) {
            return null;
        }
        float side = (float) Math.hypot(ptr[0] - ptl[0], ptr[1] - ptl[1]);
        float rot = (float) -Math.toDegrees(Math.atan2(ptr[1] - ptl[1], ptr[0] - ptl[0]));
        return new float[] {(ptl[0] + pbr[0]) / 2, (ptl[1] + pbr[1]) / 2, side, rot};
    }

    /**
     * Handles presses on the patch frame's corner handles; returns false for touches that should
     * move the camera instead.
     */
    private boolean handleStickerTouch(MotionEvent e) {
        if (mSticker == null || state() != AppState.STATE_BOTTOM_LAYOUT || (mStickerMode == 0 && e.getActionMasked() != MotionEvent.ACTION_DOWN)) {
            return false;
        }
        float[] f = stickerFrame();
        if (f == null) {
            return false;
        }
        // The frame is drawn rotated by -rotation about the view centre; undo that for the touch.
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        double r = Math.toRadians(f[3]);
        float x = e.getX() - cx, y = e.getY() - cy;
        float fx = (float) (x * Math.cos(r) - y * Math.sin(r)) + cx, fy = (float) (x * Math.sin(r) + y * Math.cos(r)) + cy;
        float dist = (float) Math.hypot(fx - f[0], fy - f[1]);
        float angle = (float) Math.toDegrees(Math.atan2(-(e.getY() - cy), e.getX() - cx));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStickerMode = handleAt(fx, fy, f);
                if (mStickerMode == 0) {
                    return false;
                }
                mStickerStartHalf = stickerHalf();
                mStickerStartRotation = mStickerRotation;
                mStickerStartDist = Math.max(1, dist);
                mStickerStartAngle = angle;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStickerMode == 1 || mStickerMode == 4) {
                    double half = Math.max(Math.tan(Math.toRadians(10)), Math.min(Math.tan(Math.toRadians(60)),
                            mStickerStartHalf * dist / mStickerStartDist));
                    mStickerSize = (float) ((Math.toDegrees(Math.atan(half)) - 10) / 50);
                } else if (mStickerMode == 2) {
                    mStickerRotation = mStickerStartRotation + angle - mStickerStartAngle;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean remove = mStickerMode == 3 && handleAt(fx, fy, f) == 3
                        && e.getActionMasked() == MotionEvent.ACTION_UP;
                mStickerMode = 0;
                if (remove) {
                    clearSticker();
                    mAppManager.onStickerExit();
                }
                break;
            default:
                break;
        }
        onStickerChanged();
        return true;
    }

    private int handleAt(float fx, float fy, float[] f) {
        float reach = Math.max(getResources().getDimensionPixelSize(R.dimen.superimpose_widget_scale_size),
                getResources().getDimensionPixelSize(R.dimen.superimpose_widget_rotate_size)) * 0.6f;
        float l = f[0] - f[2] / 2, t = f[1] - f[2] / 2, r = f[0] + f[2] / 2, b = f[1] + f[2] / 2;
        float[][] corners = {{l, t}, {l, b}, {r, t}, {r, b}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.hypot(fx - corners[i][0], fy - corners[i][1]) <= reach) {
                return i + 1;
            }
        }
        return 0;
    }


    /**
     * The inverse of AddImageHelper's projection: the unit-sphere point seen at (ndcX, ndcY) for
     * the given camera, or null when the ray misses the sphere.
     */
    public Point3D calcDecorationIntersection(float ndcX, float ndcY, float rotateX, float rotateY,
            float distance, float viewAngle, int width, int height) {
        Camera c = new Camera(new float[] {rotateX, rotateY, distance, viewAngle, 0, 1, 0, 0}, width, height);
        double[] p = c.ray(ndcX, ndcY, new double[3]);
        return p == null ? null : new Point3D(p[0], p[1], p[2]);
    }

    public void savePortraitPreview(Portrait.PortraitSaveRect[] rects, RectF imageRect, float rotX, float rotY,
            float z, float viewAngle, int width, int height) {
        if (mData == null) {
            return;
        }
        int w = mData.getPreviewWidth(), h = mData.getPreviewHeight();
        int[] buf = mData.getPreviewBuffer();
        if (stamp(buf, w, h, rects, null, null, null, rotX, rotY, z, viewAngle, width, height)) {
            mData.setEdited();
            mData.setPreviewBuffer(buf, w, h, false, mData.isPng());
        }
    }

    public void savePortraitOriginal(Portrait.PortraitSaveRect[] rects, RectF imageRect, float rotX, float rotY,
            float z, float viewAngle, int width, int height) {
        if (mData != null) {
            stamp(mData.getOriginalBuffer(), mData.getOriginalWidth(), mData.getOriginalHeight(), rects, null,
                    null, null, rotX, rotY, z, viewAngle, width, height);
        }
    }

    public void saveDecorationPreview(ArrayList<StickerInfo> stickers, ArrayList<Integer> fileIds, RectF previewRect,
            float rotX, float rotY, float z, float viewAngle, int width, int height) {
        if (mData != null) {
            stamp(mData.getPreviewBuffer(), mData.getPreviewWidth(), mData.getPreviewHeight(), null, stickers, fileIds,
                    previewRect, rotX, rotY, z, viewAngle, width, height);
        }
    }

    public void saveDecorationOriginal(ArrayList<StickerInfo> stickers, ArrayList<Integer> fileIds, RectF previewRect,
            float rotX, float rotY, float z, float viewAngle, int width, int height) {
        if (mData != null) {
            stamp(mData.getOriginalBuffer(), mData.getOriginalWidth(), mData.getOriginalHeight(), null, stickers, fileIds,
                    previewRect, rotX, rotY, z, viewAngle, width, height);
        }
    }

    /**
     * Projects portrait patches (rects with their bitmaps, in screenshot pixels) or decoration
     * stickers (in previewRect space, scaled to the view) onto the panorama buf in place, with
     * AddImageHelper and the camera given. Returns false when there was nothing to stamp into.
     */
    private boolean stamp(int[] buf, int w, int h, Portrait.PortraitSaveRect[] rects, ArrayList<StickerInfo> stickers,
            ArrayList<Integer> fileIds, RectF previewRect, float rotX, float rotY, float z, float viewAngle,
            int viewW, int viewH) {
        if (buf == null || w <= 0 || h <= 0 || buf.length < w * h) {
            return false;
        }
        Bitmap pano = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        pano.setPixels(buf, 0, w, 0, 0, w, h);
        AddImageHelper helper = new AddImageHelper(getContext(), this);
        if (rects != null) {
            for (Portrait.PortraitSaveRect r : rects) {
                if (r != null && r.bmp != null) {
                    helper.doAddImage(pano, r.bmp, r, rotX, rotY, z, viewAngle, viewW, viewH, false);
                }
            }
        }
        for (int i = 0; stickers != null && i < stickers.size() && i < fileIds.size(); i++) {
            StickerInfo info = stickers.get(i);
            int bw = info.getBitmapWidth(), bh = info.getBitmapHeight();
            int[] px = Decoration.getStickerIntArray(fileIds.get(i));
            if (px == null || bw <= 0 || bh <= 0 || px.length < bw * bh) {
                continue;
            }
            float sw = info.getSize()[0] / previewRect.width() * viewW;
            float sh = info.getSize()[1] / previewRect.height() * viewH;
            float cx = (info.getCenter()[0] - previewRect.left) / previewRect.width() * viewW;
            float cy = (info.getCenter()[1] - previewRect.top) / previewRect.height() * viewH;
            double cos = Math.abs(Math.cos(info.getAngle())), sin = Math.abs(Math.sin(info.getAngle()));
            int rw = Math.max(1, (int) Math.ceil(sw * cos + sh * sin));
            int rh = Math.max(1, (int) Math.ceil(sw * sin + sh * cos));
            // The sticker is scaled and turned about its centre into its bounding box, which is
            // then stamped as one flat patch.
            Bitmap turned = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
            Matrix m = new Matrix();
            m.postScale(sw / bw, sh / bh);
            m.postTranslate(-sw / 2, -sh / 2);
            m.postRotate((float) Math.toDegrees(info.getAngle()));
            m.postTranslate(rw / 2f, rh / 2f);
            new Canvas(turned).drawBitmap(Bitmap.createBitmap(px, bw, bh, Bitmap.Config.ARGB_8888), m,
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            helper.doAddImage(pano, turned, new RectF(cx - rw / 2f, cy - rh / 2f, cx + rw / 2f, cy + rh / 2f),
                    rotX, rotY, z, viewAngle, viewW, viewH, false);
            turned.recycle();
        }
        pano.getPixels(buf, 0, w, 0, 0, w, h);
        pano.recycle();
        return true;
    }


    /** Keeps the hotspots of the shown link level (may be null) for drawing and hit-testing. */
    public void createDebugBuffer(ArrayList<LinkItem> links) {
        mLinks = links == null ? null : new ArrayList<LinkItem>(links);
        mLinksDirty = true;
        requestRender();
    }

    public float[] getClickXY() {
        return mClickXY;
    }

    /**
     * The link whose hotspot holds the view point clickXY, or null. A hotspot is the disc of
     * LINK_RADIUS degrees around the direction the camera faces at rotation (geometry[0],
     * geometry[1]); with the camera at that rotation it sits at the view centre.
     */
    public LinkItem getClickedLink(ArrayList<LinkItem> links, float[] clickXY) {
        if (links == null || clickXY == null || clickXY.length < 2 || getWidth() <= 0 || mCropped) {
            return null;
        }
        double[] d = camera().rayAt(clickXY[0], clickXY[1], new double[3]);
        if (d == null) {
            return null;
        }
        LinkItem best = null;
        double bestAngle = Math.toRadians(LINK_RADIUS);
        for (LinkItem link : new ArrayList<LinkItem>(links)) {
            double[] c = linkDirection(link.getGeometry());
            if (c == null) {
                continue;
            }
            double angle = Math.acos(Math.max(-1, Math.min(1, c[0] * d[0] + c[1] * d[1] + c[2] * d[2])));
            if (angle <= bestAngle) {
                bestAngle = angle;
                best = link;
            }
        }
        return best;
    }

    private static double[] linkDirection(float[] g) {
        if (g == null || g.length < 2) {
            return null;
        }
        double b = Math.toRadians(g[0]), c = Math.toRadians(g[1]);
        return new double[] {Math.cos(b) * Math.sin(c), -Math.sin(b), -Math.cos(b) * Math.cos(c)};
    }

    /**
     * Stores the current camera in the link's parent (the level being left), then turns to the
     * link and flies into it. The listener hears the end of the flight.
     */
    public void zoomToLink(LinkItem link, Animator.AnimatorListener listener) {
        float[] c = cam();
        LinkItem parent = link.getParent();
        if (parent != null) {
            parent.rX = c[RX];
            parent.rY = c[RY];
            parent.z = c[Z];
            parent.scale = c[SCALE];
            parent.transx = c[TX];
            parent.transy = c[TY];
        }
        float[] g = link.getGeometry();
        if (g != null && g.length >= 2) {
            c[RX] = clampPitch(g[0]);
            c[RY] = g[1];
        }
        c[Z] = MIN_Z;
        freezeAnimate(c, LINK_ANIM_MS, listener);
    }

    /** Shows argb (kept if null) with the camera set at once. */
    public void resetAll(int[] argb, int width, int height, float rotX, float rotY, float z) {
        resetAll(argb, width, height, rotX, rotY, z, 1, 0, 0);
    }

    public void resetAll(int[] argb, int width, int height, float rotX, float rotY, float z, float scale,
            float transX, float transY) {
        stopAnimation();
        synchronized (this) {
            if (argb != null && argb.length >= width * height) {
                mImage = argb;
                mImageW = width;
                mImageH = height;
                mCropped = false;
                mEffect = null;
                mImageDirty = true;
            }
        }
        setCam(new float[] {clampPitch(rotX), rotY, z, cam()[FOV], 0, scale, transX, transY});
    }

    /** Flies the camera from fromZ to toZ, e.g. from outside a newly entered sphere to its centre. */
    public void anim3(LinkItem link, float fromZ, float toZ) {
        float[] c = cam();
        c[Z] = fromZ;
        setCam(c);
        c[Z] = toZ;
        freezeAnimate(c, LINK_ANIM_MS, null);
    }

    /** Leaves the current link: flies out of its sphere, then tells the listener. */
    public void handleBackClick2(LinkManager linkManager, LinkItem current, Animator.AnimatorListener listener) {
        float[] c = cam();
        c[Z] = MAX_Z;
        freezeAnimate(c, LINK_ANIM_MS, listener);
    }

    /** Animates scale, shift and z together, back to the state stored when the link was entered. */
    public void anim6(LinkItem link, float fromScale, float toScale, float fromTx, float toTx, float fromTy, float toTy,
            float fromZ, float toZ) {
        float[] c = cam();
        c[SCALE] = fromScale;
        c[TX] = fromTx;
        c[TY] = fromTy;
        c[Z] = fromZ;
        setCam(c);
        c[SCALE] = toScale;
        c[TX] = toTx;
        c[TY] = toTy;
        c[Z] = toZ;
        freezeAnimate(c, LINK_ANIM_MS, null);
    }

    /** Turns the camera to (toRotX, toRotY), then runs onEnd. */
    public void zoomToCenter(Runnable onEnd, float toRotX, float toRotY) {
        float[] c = cam();
        c[RX] = clampPitch(toRotX);
        c[RY] = toRotY;
        animateCam(c, ANIM_MS, onEnd);
    }


    /** The opening fly-in from outside the sphere to its centre. */
    public void showAnimation() {
        float[] c = cam();
        c[Z] = MAX_Z;
        setCam(c);
        c[Z] = 0;
        freezeAnimate(c, LINK_ANIM_MS * 2, null);
    }

    /** Ends the opening animation at once. */
    public void hideAnimation() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                stopAnimation();
            }
        });
    }

    @Override
    public void onPause() {
        resetVelocities();
        super.onPause();
    }

    public void onDestroy() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Dropped without their end callbacks, which would act on a closing editor.
                ValueAnimator a = mAnimator;
                mAnimator = null;
                if (a != null) {
                    a.removeAllListeners();
                    a.cancel();
                }
                resetVelocities();
            }
        });
        synchronized (this) {
            mImage = null;
            mEffect = null;
            mPrevious = null;
        }
        mSticker = null;
        mLinks = null;
    }


    private int state() {
        return mAppManager == null ? AppState.STATE_MAIN : mAppManager.getState();
    }

    private float[] cam() {
        synchronized (mCam) {
            return mCam.clone();
        }
    }

    private void setCam(float[] c) {
        synchronized (mCam) {
            System.arraycopy(c, 0, mCam, 0, mCam.length);
            mCam[RY] = ((mCam[RY] % 360) + 360) % 360;
        }
        requestRender();
        if (mAppManager == null) {
            return;
        }
        float radius = getScreenRadius();
        if (radius != mLastRadius) {
            mLastRadius = radius;
            mAppManager.onRadiusUpdated(radius);
        }
        if (mSticker != null && state() == AppState.STATE_BOTTOM_LAYOUT) {
            mAppManager.requestDraw();
        }
    }

    private Camera camera() {
        return new Camera(cam(), getWidth(), getHeight());
    }

    private static float clampPitch(float rx) {
        return Math.max(-90f, Math.min(90f, rx));
    }

    private static float clampZ(float z) {
        return Math.max(MIN_Z, Math.min(MAX_Z, z));
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    /** Ends the running camera animation at its target, so its end callbacks still run. */
    private void stopAnimation() {
        ValueAnimator a = mAnimator;
        if (a != null) {
            a.end();
        }
    }

    /**
     * Animates the camera to "to" on the main thread (the yaw the short way round), then runs
     * onEnd and the listeners, in that order. A later animation ends this one first.
     */
    private void animateCam(final float[] to, final long duration, final Runnable onEnd,
            final Animator.AnimatorListener... listeners) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                stopAnimation();
                final float[] from = cam();
                to[RY] = from[RY] + ((((to[RY] - from[RY]) % 360) + 540) % 360 - 180);
                final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
                a.setDuration(duration);
                a.setInterpolator(new DecelerateInterpolator());
                a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (mAnimator != a) {
                            return;
                        }
                        float f = (Float) animation.getAnimatedValue();
                        float[] c = new float[from.length];
                        for (int i = 0; i < c.length; i++) {
                            c[i] = from[i] + (to[i] - from[i]) * f;
                        }
                        setCam(c);
                    }
                });
                a.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mAnimator == a) {
                            mAnimator = null;
                            to[ZROT] = ((to[ZROT] % 360) + 360) % 360;
                            setCam(to);
                        }
                        updateEnableZoomButtons();
                        if (onEnd != null) {
                            onEnd.run();
                        }
                    }
                });
                for (Animator.AnimatorListener l : listeners) {
                    if (l != null) {
                        a.addListener(l);
                    }
                }
                mAnimator = a;
                a.start();
            }
        });
    }

    /**
     * A link transition: touches are ignored and the orientation is held until it ends, when
     * SphericalViewAnimatorListener releases both.
     */
    private void freezeAnimate(float[] to, long duration, Animator.AnimatorListener listener) {
        mFreeze = true;
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        animateCam(to, duration, null, new SphericalViewAnimatorListener(this), listener);
    }

    private void startFling(final float vx, final float vy) {
        resetVelocities();
        final float[] start = cam();
        final float k = start[FOV] / Math.max(1, getHeight()) * 0.25f;
        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(800);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mFling != a || mAnimator != null) {
                    return;
                }
                float f = (Float) animation.getAnimatedValue();
                float[] c = cam();
                c[RY] = start[RY] - vx * k * f;
                c[RX] = clampPitch(start[RX] - vy * k * f);
                setCam(c);
            }
        });
        mFling = a;
        a.start();
    }

    /**
     * The camera of one computation, with the trigonometry done once. Screen points go through
     * the inverse of the link transition's scale and shift, then the ray cast of
     * calcDecorationIntersection, then the pending Transform turn.
     */
    private static final class Camera {
        final double cb, sb, cc, sc, ca, sa, d, t, aspect, scale, tx, ty;
        final int w, h;

        Camera(float[] c, int w, int h) {
            cb = Math.cos(Math.toRadians(c[RX]));
            sb = Math.sin(Math.toRadians(c[RX]));
            cc = Math.cos(Math.toRadians(c[RY]));
            sc = Math.sin(Math.toRadians(c[RY]));
            ca = Math.cos(Math.toRadians(c[ZROT]));
            sa = Math.sin(Math.toRadians(c[ZROT]));
            d = c[Z];
            t = Math.tan(Math.toRadians(c[FOV]) / 2);
            aspect = h > 0 ? w / (double) h : 1;
            scale = c[SCALE];
            tx = c[TX];
            ty = c[TY];
            this.w = w;
            this.h = h;
        }

        /**
         * The world point where the ray through (ndcX, ndcY) leaves the unit sphere, or null. The
         * far hit is taken: inside the sphere it is the only one ahead, outside it is the inner
         * side of the far half, which is what the renderer shows.
         */
        double[] ray(double ndcX, double ndcY, double[] out) {
            double dx = ndcX * t * aspect, dy = ndcY * t;
            double a = dx * dx + dy * dy + 1;
            double disc = d * d - a * (d * d - 1);
            if (disc < 0) {
                return null;
            }
            double s = (d + Math.sqrt(disc)) / a;
            if (s <= 0) {
                return null;
            }
            double x2 = s * dx, y2 = s * dy, z2 = d - s;
            double y1 = y2 * cb + z2 * sb, z1 = -y2 * sb + z2 * cb;
            out[0] = x2 * cc - z1 * sc;
            out[1] = y1;
            out[2] = x2 * sc + z1 * cc;
            return out;
        }

        /** The image-space direction shown at view pixel (sx, sy), or null. */
        double[] rayAt(double sx, double sy, double[] out) {
            double nx = ((2 * sx / w - 1) - tx) / scale, ny = ((1 - 2 * sy / h) - ty) / scale;
            if (ray(nx, ny, out) == null) {
                return null;
            }
            double y = out[1], z = out[2];
            out[1] = y * ca + z * sa;
            out[2] = -y * sa + z * ca;
            return out;
        }

        /** View pixels of the world point (x, y, z), or null when it is behind the eye. */
        float[] project(double x, double y, double z) {
            double x1 = x * cc + z * sc, z1 = -x * sc + z * cc;
            double y2 = y * cb - z1 * sb, z2 = y * sb + z1 * cb;
            double depth = d - z2;
            if (depth <= 1e-6) {
                return null;
            }
            double nx = x1 / (depth * t * aspect) * scale + tx, ny = y2 / (depth * t) * scale + ty;
            return new float[] {(float) ((nx + 1) * w / 2), (float) ((1 - ny) * h / 2)};
        }
    }


    /**
     * Renders the view region (left, top, width, height), in view pixels, into an ow x oh ARGB
     * array exactly as the renderer shows it: the held previous image, or the image mixed with
     * the effect layer, on the sphere or centre-fitted when flat, over the background grey.
     */
    private int[] render(float left, float top, float width, float height, int ow, int oh) {
        int[] out = new int[ow * oh];
        int g = Math.round(BottomUIManager.Sphere_BG_Color * 255);
        int bg = 0xff000000 | (g << 16) | (g << 8) | g;
        Camera c = camera();
        double[] d = new double[3];
        synchronized (this) {
            boolean prev = mPrevious != null;
            int[] img = prev ? mPrevious : mImage;
            int w = prev ? mPreviousW : mImageW, h = prev ? mPreviousH : mImageH;
            boolean flat = prev ? mPreviousCropped : mCropped;
            int[] eff = !prev && mEffect != null && mEffectW == w && mEffectH == h && mEffectAlpha > 0 ? mEffect : null;
            float alpha = mEffectAlpha;
            if (img == null || w <= 0 || h <= 0 || img.length < w * h) {
                Arrays.fill(out, bg);
                return out;
            }
            float fit = Math.min(c.w / (float) w, c.h / (float) h);
            float fx = (c.w - w * fit) / 2, fy = (c.h - h * fit) / 2;
            for (int j = 0; j < oh; j++) {
                float sy = top + (j + 0.5f) * height / oh;
                for (int i = 0; i < ow; i++) {
                    float sx = left + (i + 0.5f) * width / ow;
                    int color = bg;
                    if (flat) {
                        double ix = (sx - fx) / fit, iy = (sy - fy) / fit;
                        if (ix >= 0 && iy >= 0 && ix < w && iy < h) {
                            color = shade(img, eff, alpha, w, h, ix, iy, false, bg);
                        }
                    } else if (c.rayAt(sx, sy, d) != null) {
                        double theta = Math.atan2(-d[2], d[0]);
                        double u = 1 - (theta < 0 ? theta + 2 * Math.PI : theta) / (2 * Math.PI);
                        double v = Math.acos(Math.max(-1, Math.min(1, d[1]))) / Math.PI;
                        color = shade(img, eff, alpha, w, h, u * w, v * h, true, bg);
                    }
                    out[j * ow + i] = color;
                }
            }
        }
        return out;
    }

    /** The image at image point (x, y), mixed with the effect layer if any, over bg. */
    private static int shade(int[] img, int[] eff, float alpha, int w, int h, double x, double y, boolean wrapX, int bg) {
        int color = bilinear(img, w, h, x - 0.5, y - 0.5, wrapX);
        if (eff != null) {
            color = mix(color, bilinear(eff, w, h, x - 0.5, y - 0.5, wrapX), alpha);
        }
        return over(color, bg);
    }

    /** Bilinear ARGB sample at pixel position (fx, fy); x wraps around for panoramas. */
    private static int bilinear(int[] px, int w, int h, double fx, double fy, boolean wrapX) {
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        double ax = fx - x0, ay = fy - y0;
        int x1 = x0 + 1, y1 = Math.min(h - 1, Math.max(0, y0 + 1));
        y0 = Math.min(h - 1, Math.max(0, y0));
        if (wrapX) {
            x0 = ((x0 % w) + w) % w;
            x1 = ((x1 % w) + w) % w;
        } else {
            x0 = Math.min(w - 1, Math.max(0, x0));
            x1 = Math.min(w - 1, Math.max(0, x1));
        }
        int c00 = px[y0 * w + x0], c10 = px[y0 * w + x1], c01 = px[y1 * w + x0], c11 = px[y1 * w + x1];
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            double v = ((c00 >>> shift) & 255) * (1 - ax) * (1 - ay) + ((c10 >>> shift) & 255) * ax * (1 - ay)
                    + ((c01 >>> shift) & 255) * (1 - ax) * ay + ((c11 >>> shift) & 255) * ax * ay;
            out |= ((int) (v + 0.5)) << shift;
        }
        return out;
    }

    private static int mix(int a, int b, float f) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            out |= Math.round(((a >>> shift) & 255) * (1 - f) + ((b >>> shift) & 255) * f) << shift;
        }
        return out;
    }

    /** Straight-alpha src drawn over dst. */
    private static int over(int src, int dst) {
        int sa = src >>> 24;
        if (sa == 255) {
            return src;
        }
        if (sa == 0) {
            return dst;
        }
        float a = sa / 255f, da = (dst >>> 24) / 255f * (1 - a), oa = a + da;
        int out = Math.round(oa * 255) << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= Math.round((((src >>> shift) & 255) * a + ((dst >>> shift) & 255) * da) / oa) << shift;
        }
        return out;
    }


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mImageProgram = buildProgram(R.raw.frag_argb);
        mPlainProgram = buildProgram(R.raw.frag);
        mOverlayProgram = buildProgram(R.raw.frag_alpha_argb);
        GLES20.glGenTextures(mTextures.length, mTextures, 0);
        for (int tex : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // The hotspot marker colour: translucent white.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[3]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                IntBuffer.wrap(new int[] {0xffffffff}));
        buildSphere();
        mImageDirty = mEffectDirty = mStickerDirty = mLinksDirty = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        float g = BottomUIManager.Sphere_BG_Color;
        GLES20.glClearColor(g, g, g, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        boolean flat, effect;
        int w, h;
        float alpha;
        synchronized (this) {
            boolean prev = mPrevious != null;
            int[] img = prev ? mPrevious : mImage;
            w = prev ? mPreviousW : mImageW;
            h = prev ? mPreviousH : mImageH;
            if (img == null || w <= 0 || h <= 0) {
                return;
            }
            flat = prev ? mPreviousCropped : mCropped;
            if (mImageDirty) {
                upload(mTextures[0], img, w, h);
                mImageDirty = false;
            }
            effect = !prev && mEffect != null && mEffectW == w && mEffectH == h;
            if (effect && mEffectDirty) {
                upload(mTextures[1], mEffect, w, h);
                mEffectDirty = false;
            }
            alpha = effect ? mEffectAlpha : 0;
        }
        Bitmap sticker = mSticker;
        if (mStickerDirty && sticker != null && !sticker.isRecycled()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[2]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, sticker, 0);
            mStickerDirty = false;
        }
        if (mLinksDirty) {
            buildMarkers();
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        int effectTex = effect ? mTextures[1] : mTextures[0];
        float vw = getWidth(), vh = getHeight();
        if (flat) {
            float fit = Math.min(vw / w, vh / h);
            float x = w * fit / vw, y = h * fit / vh;
            float[] identity = new float[16];
            android.opengl.Matrix.setIdentityM(identity, 0);
            draw(mImageProgram, floats(-x, y, 0, -x, -y, 0, x, y, 0, x, -y, 0), floats(0, 0, 0, 1, 1, 0, 1, 1), null, 4,
                    GLES20.GL_TRIANGLE_STRIP, identity, alpha, mTextures[0], effectTex);
            return;
        }
        float[] c = cam();
        float[] mvp = mvp(c, vw / Math.max(1, vh));
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        draw(mImageProgram, mSpherePos, mSphereTex, mSphereIndex, mSphereIndex.capacity(), GLES20.GL_TRIANGLES, mvp,
                alpha, mTextures[0], effectTex);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        if (sticker != null) {
            float half = stickerHalf();
            double[] tl = stickerPoint(-half, -half), bl = stickerPoint(-half, half), tr = stickerPoint(half, -half),
                    br = stickerPoint(half, half);
            draw(mPlainProgram, floats((float) tl[0], STICKER_Y, (float) tl[2], (float) bl[0], STICKER_Y, (float) bl[2],
                    (float) tr[0], STICKER_Y, (float) tr[2], (float) br[0], STICKER_Y, (float) br[2]),
                    floats(0, 0, 0, 1, 1, 0, 1, 1), null, 4, GLES20.GL_TRIANGLE_STRIP, mvp, 1, mTextures[2], mTextures[2]);
        }
        if (mMarkerCount > 0 && c[Z] < 1) {
            draw(mOverlayProgram, mMarkerPos, mMarkerTex, null, mMarkerCount, GLES20.GL_TRIANGLES, mvp, 0.4f,
                    mTextures[3], mTextures[3]);
        }
    }

    /** Uploads ARGB ints as they lie in memory; frag_argb reorders the channels. */
    private static void upload(int texture, int[] argb, int w, int h) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                IntBuffer.wrap(argb, 0, w * h));
    }

    private int buildProgram(int fragmentId) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, buildShader(GLES20.GL_VERTEX_SHADER, R.raw.ver));
        GLES20.glAttachShader(program, buildShader(GLES20.GL_FRAGMENT_SHADER, fragmentId));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private int buildShader(int type, int resId) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, Utils.readRawTextFile(getContext(), resId));
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "shader failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static void draw(int program, FloatBuffer pos, FloatBuffer tex, ShortBuffer index, int count, int mode,
            float[] mvp, float alpha, int texture, int effectTexture) {
        GLES20.glUseProgram(program);
        int aPos = GLES20.glGetAttribLocation(program, "aPosition");
        int aTex = GLES20.glGetAttribLocation(program, "aTexCoord");
        pos.position(0);
        tex.position(0);
        GLES20.glEnableVertexAttribArray(aPos);
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 0, pos);
        GLES20.glEnableVertexAttribArray(aTex);
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 0, tex);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, effectTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sEffect"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        if (index != null) {
            index.position(0);
            GLES20.glDrawElements(mode, count, GLES20.GL_UNSIGNED_SHORT, index);
        } else {
            GLES20.glDrawArrays(mode, 0, count);
        }
        GLES20.glDisableVertexAttribArray(aPos);
        GLES20.glDisableVertexAttribArray(aTex);
    }

    private static FloatBuffer floats(float... values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    /**
     * The unit sphere as a latitude/longitude grid carrying the equirectangular mapping
     * (x, y, z) = (sin(pi v) cos(th), cos(pi v), -sin(pi v) sin(th)) with th = 2 pi (1 - u); its
     * triangles wind counter-clockwise as seen from inside.
     */
    private void buildSphere() {
        float[] pos = new float[(MESH_U + 1) * (MESH_V + 1) * 3];
        float[] tex = new float[(MESH_U + 1) * (MESH_V + 1) * 2];
        for (int j = 0, k = 0; j <= MESH_V; j++) {
            for (int i = 0; i <= MESH_U; i++, k++) {
                float u = i / (float) MESH_U, v = j / (float) MESH_V;
                double th = 2 * Math.PI * (1 - u), ph = Math.PI * v;
                pos[k * 3] = (float) (Math.sin(ph) * Math.cos(th));
                pos[k * 3 + 1] = (float) Math.cos(ph);
                pos[k * 3 + 2] = (float) (-Math.sin(ph) * Math.sin(th));
                tex[k * 2] = u;
                tex[k * 2 + 1] = v;
            }
        }
        short[] index = new short[MESH_U * MESH_V * 6];
        for (int j = 0, k = 0; j < MESH_V; j++) {
            for (int i = 0; i < MESH_U; i++) {
                short a = (short) (j * (MESH_U + 1) + i), b = (short) (a + 1), c = (short) (a + MESH_U + 1), d = (short) (c + 1);
                index[k++] = a;
                index[k++] = c;
                index[k++] = b;
                index[k++] = b;
                index[k++] = c;
                index[k++] = d;
            }
        }
        mSpherePos = floats(pos);
        mSphereTex = floats(tex);
        mSphereIndex = ByteBuffer.allocateDirect(index.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        mSphereIndex.put(index).position(0);
    }

    /** Each hotspot becomes a disc of LINK_RADIUS degrees just inside the sphere. */
    private void buildMarkers() {
        mLinksDirty = false;
        ArrayList<LinkItem> links = mLinks;
        final int n = 24;
        ArrayList<float[]> discs = new ArrayList<float[]>();
        for (int l = 0; links != null && l < links.size(); l++) {
            double[] c = linkDirection(links.get(l).getGeometry());
            if (c == null) {
                continue;
            }
            // Two unit vectors across the centre direction span the disc.
            double[] e1 = Math.abs(c[1]) < 0.9 ? cross(c, new double[] {0, 1, 0}) : cross(c, new double[] {1, 0, 0});
            double[] e2 = cross(c, e1);
            double rho = Math.toRadians(LINK_RADIUS);
            float[] disc = new float[n * 9];
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < 3; k++) {
                    double p0 = 2 * Math.PI * i / n, p1 = 2 * Math.PI * (i + 1) / n;
                    disc[i * 9 + k] = (float) (0.98 * c[k]);
                    disc[i * 9 + 3 + k] = (float) (0.98 * (Math.cos(rho) * c[k] + Math.sin(rho) * (Math.cos(p0) * e1[k] + Math.sin(p0) * e2[k])));
                    disc[i * 9 + 6 + k] = (float) (0.98 * (Math.cos(rho) * c[k] + Math.sin(rho) * (Math.cos(p1) * e1[k] + Math.sin(p1) * e2[k])));
                }
            }
            discs.add(disc);
        }
        float[] pos = new float[discs.size() * n * 9];
        for (int i = 0; i < discs.size(); i++) {
            System.arraycopy(discs.get(i), 0, pos, i * n * 9, n * 9);
        }
        float[] tex = new float[pos.length / 3 * 2];
        Arrays.fill(tex, 0.5f);
        mMarkerPos = floats(pos);
        mMarkerTex = floats(tex);
        mMarkerCount = pos.length / 3;
    }

    private static double[] cross(double[] a, double[] b) {
        double[] c = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        double len = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
        return new double[] {c[0] / len, c[1] / len, c[2] / len};
    }

    /**
     * The renderer's matrix: projection, then the eye at (0, 0, z), pitch, yaw and the pending
     * turn, then the link transition's scale and shift applied in clip space.
     */
    private static float[] mvp(float[] c, float aspect) {
        float[] p = new float[16], v = new float[16], s = new float[16], pv = new float[16], out = new float[16];
        android.opengl.Matrix.perspectiveM(p, 0, c[FOV], aspect, 0.01f, 10f);
        android.opengl.Matrix.setIdentityM(v, 0);
        android.opengl.Matrix.translateM(v, 0, 0, 0, -c[Z]);
        android.opengl.Matrix.rotateM(v, 0, c[RX], 1, 0, 0);
        android.opengl.Matrix.rotateM(v, 0, c[RY], 0, 1, 0);
        android.opengl.Matrix.rotateM(v, 0, c[ZROT], 1, 0, 0);
        android.opengl.Matrix.setIdentityM(s, 0);
        s[0] = c[SCALE];
        s[5] = c[SCALE];
        s[12] = c[TX];
        s[13] = c[TY];
        android.opengl.Matrix.multiplyMM(pv, 0, p, 0, v, 0);
        android.opengl.Matrix.multiplyMM(out, 0, s, 0, pv, 0);
        return out;
    }
}
