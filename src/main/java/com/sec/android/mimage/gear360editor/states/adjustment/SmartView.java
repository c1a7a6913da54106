/*
 * Lets the user outline an object on the current panorama image, runs a segmentation engine on a
 * half-size copy of that image, shows the resulting mask and outline, and on save crops and mattes
 * the object into a new image with a history entry. loadEngine must run before init, which seeds
 * the engine with a first loop. Later gestures pass through onTouch to touchDown, touchMove and
 * touchUp, and touchUp sends the collected points to the engine in the mode set by the sub-mode.
 * Engine output is read from the static SemSegmentation.Result fields, resampled into
 * straight-line paths and drawn at twice scale. Drawing, touch handling and the worker threads
 * that rebuild results or release the engine lock this instance, so they see one consistent mask,
 * outline and point list.
 */
package com.sec.android.mimage.gear360editor.states.adjustment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.samsung.android.media.vision.SemSegmentation;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.ui.SphericalView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SmartView {
    private static final String TAG = "PE360_SmartView";

    /**
     * Spacing, in half-scale coordinates, between the interpolated points touchMove adds to the
     * lasso; a move shorter than this adds nothing.
     */
    private static final int LINE_LENGTH = 10;

    /**
     * Step along each engine contour at which getPathPoints samples a point, so drawn outlines are
     * polylines with segments about this long.
     */
    private static final int mPreviewLineLength = 10;

    /**
     * NONE ignores touches; AUTO, ADD and REMOVE pick the loop-marker mode that touchUp passes to
     * the engine.
     */
    public static enum SubMode { NONE, AUTO, ADD, REMOVE }

    private AppManager mAppManager;

    // Main
    private Context mContext;
    /**
     * Full-resolution image taken from the spherical view; save crops from it at twice the engine
     * coordinates.
     */
    private Bitmap mBitmap;
    /**
     * Last interpolated lasso point, not necessarily the last touch, so a leftover distance under
     * LINE_LENGTH carries into the next move.
     */
    private float mPrevX, mPrevY;
    private Path mLassopath;
    private Paint mCropPaint1, mCropPaint2, mMaskPaint;
    /**
     * Resampled copies of the engine contours that draw strokes; null when the engine found no
     * contour.
     */
    private Path[] mDrawPaths;
    /**
     * Flat x, y array in engine coordinates, built from mTouchPoints just before each process
     * call.
     */
    private int[] mPointsToEngine;
    /**
     * Half-width, half-height copy of mBitmap that the engine instance is created from.
     */
    private Bitmap mSmartBmp;

    // Auto Crop
    private boolean mSaving;
    private SubMode mSubMode = SubMode.NONE;
    private ArrayList<Path> mSmartContour;
    private SemSegmentation mSegmentation;
    /**
     * Mask from the last engine result, drawn at twice scale with mMaskPaint.
     */
    private Bitmap mSmartMaskBitmap;
    /**
     * Every sample of the current gesture as rounded, halved x then y; touchUp clears it.
     */
    private ArrayList<Integer> mTouchPoints = new ArrayList<Integer>();
    private ArrayList<Float> mTouchLines = new ArrayList<Float>();
    /**
     * Non-null only while the post-save fade runs; draw polls it each frame and clears it once it
     * stops.
     */
    private ValueAnimator mValueAnimator;
    /**
     * Static, so the native library load starts only once per process; it becomes true only after
     * the load returns.
     */
    public static boolean mSmartEngineLoaded = false;

    public SmartView(AppManager appManager) {
        mAppManager = appManager;
        mContext = mAppManager.getContext();
        mSaving = false;

        // The load runs on a new thread that holds this instance's lock, so synchronized methods
        // of this instance wait for it; if the first library cannot be linked, the second one is
        // loaded instead.
        if (!mSmartEngineLoaded) {
            new Thread() {
                @Override
                public void run() {
                    synchronized (SmartView.this) {
                        try {
                            System.loadLibrary("InteractiveSegmentation.camera.samsung");
                        } catch (UnsatisfiedLinkError e) {
                            Log.e("InteractiveSegmentation.camera.samsung", "Load library fail : " + e.toString());
                            System.loadLibrary("saiv_vision");
                        }
                    }
                    mSmartEngineLoaded = true;
                }
            }.start();
        }
    }

    /**
     * Holds the instance lock, under which worker threads rebuild the mask and the paths.
     */
    public synchronized void draw(Canvas canvas) {

        canvas.save();

        // Engine paths and the mask are in half-scale coordinates, so doubling maps them back onto
        // the touch coordinate space they were halved from.
        canvas.scale(2.0f, 2.0f, 0.0f, 0.0f);

        // The animator runs from 0 to 3. Up to 1, the mask alpha rises from 125 to 255 while the
        // outlines fade from 255 to 0. From 1 to 3, the mask fades out: at 2 it is 255 - 127.5, so
        // 127, and at 3 it is 0.
        if (mValueAnimator != null) {
            float animatedvalue = (float) mValueAnimator.getAnimatedValue();

            // Once the animation has stopped, the alphas are restored, the state returns to
            // adjustment and the engine is released by a worker, which takes the lock only after
            // this call returns.
            if (!mValueAnimator.isRunning()) {
                mMaskPaint.setAlpha(102);
                mCropPaint1.setAlpha(255);
                mCropPaint2.setAlpha(255);
                mAppManager.setState(AppState.STATE_ADJUSTMENT);
                mValueAnimator = null;
                mAppManager.requestDraw();
                new Thread() {
                    @Override
                    public void run() {
                        synchronized (SmartView.this) {
                            destroy();
                        }
                    }
                }.start();
                return;
            }

            if (animatedvalue <= 1) {
                mMaskPaint.setAlpha((int) (125 + animatedvalue * 130));
                mCropPaint1.setAlpha((int) (255 - animatedvalue * 255));
                mCropPaint2.setAlpha((int) (255 - animatedvalue * 255));
            } else {
                mCropPaint1.setAlpha(0);
                mCropPaint2.setAlpha(0);
                mMaskPaint.setAlpha((int) ((animatedvalue - 1) * 0.5f * -255 + 255));
            }

            // Asks for another frame so the fade keeps advancing while the animator runs.
            mAppManager.requestDraw();
        }

        if (mSmartMaskBitmap != null && !mSmartMaskBitmap.isRecycled()) {
            canvas.drawBitmap(mSmartMaskBitmap, 0, 0, mMaskPaint);
        }

        // Each outline is stroked twice, solid light and then dashed dark, giving a two-tone
        // dashed line.
        if (mDrawPaths != null) {
            for (Path mCropPath: mDrawPaths) {
                canvas.drawPath(mCropPath, mCropPaint1);
                canvas.drawPath(mCropPath, mCropPaint2);
            }
        }

        if (mLassopath != null) {
            canvas.drawPath(mLassopath, mCropPaint1);
            canvas.drawPath(mLassopath, mCropPaint2);
        }

        canvas.restore();
    }

    public synchronized void onTouch(MotionEvent event) {
        // Touches are ignored until init or setSubMode leaves NONE.
        if (mSubMode == SubMode.NONE) {
            return;
        }
        int action = event.getAction();
        // Halving moves view coordinates into the engine's half-size bitmap space; the lasso
        // preview and the engine points both use these halved values.
        float newX = event.getX() / 2f;
        float newY = event.getY() / 2f;

        // Every event, including down and up, is recorded so touchUp can send the whole loop to
        // the engine.
        mTouchPoints.add(Math.round(newX));
        mTouchPoints.add(Math.round(newY));

        if (action == MotionEvent.ACTION_DOWN) {
            touchDown(newX, newY);
        } else if (action == MotionEvent.ACTION_MOVE) {
            touchMove(newX, newY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // touchUp is not synchronized itself; here it runs under the lock this method holds.
            touchUp();
        }
    }

    public void loadEngine() {
        // The image comes from the SphericalView that is the first child of gl_layout, so the
        // context must be an Activity whose layout is already in place.
        ViewGroup layer = (ViewGroup) ((Activity) mAppManager.getContext()).findViewById(R.id.gl_layout);
        SphericalView sphericalView = (SphericalView) layer.getChildAt(0);
        mBitmap = sphericalView.requestBitmap();
        // Scaled to half size with filtering; all engine coordinates, contours and masks live in
        // this smaller space.
        mSmartBmp = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth()/2, mBitmap.getHeight()/2, true);

        try {
            // Any earlier engine instance is reset and released before a new one is created for
            // the new bitmap.
            if (mSegmentation != null) {
                mSegmentation.reset();
                mSegmentation.release();
                mSegmentation = null;
            }
            mSegmentation = SemSegmentation.getInstance(mSmartBmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseEngine() {
        // Releasing under the instance lock waits for any synchronized method or worker currently
        // holding it.
        new Thread() {
            @Override
            public void run() {
                synchronized (SmartView.this) {
                    if (mSegmentation != null) {
                        mSegmentation.release();
                        mSegmentation = null;
                    }
                }
            }
        }.start();
    }

    /**
     * Requires mSegmentation from loadEngine. touchPoints are flat x, y view coordinates; they are
     * halved, sent once as a foreground loop, and the sub-mode becomes AUTO so later gestures
     * refine the selection.
     */
    public synchronized void init(ArrayList<Integer> touchPoints) {
        mCropPaint1 = new Paint();
        mCropPaint1.setARGB(255, 250, 250, 250);
        mCropPaint1.setStyle(Paint.Style.STROKE);
        mCropPaint1.setStrokeWidth(2f);
        mCropPaint2 = new Paint();
        mCropPaint2.setARGB(255, 37, 37, 37);
        mCropPaint2.setStyle(Paint.Style.STROKE);
        mCropPaint2.setStrokeWidth(2.0f);
        mCropPaint2.setPathEffect(new DashPathEffect(new float[] {5.0f, 5.0f}, 1.0f));
        mMaskPaint = new Paint();
        mMaskPaint.setAlpha(102);
        mMaskPaint.setColor(Color.argb(102, 192, 192, 192));

        mTouchPoints.clear();
        mSaving = false;

        // Integer division halves each value, so 301 becomes 150.
        for (int value: touchPoints) {
            value = value / 2;
            mTouchPoints.add(value);
        }
        mPointsToEngine = new int[mTouchPoints.size()];
        for (int i = 0; i < mPointsToEngine.length; i++) {
            mPointsToEngine[i] = mTouchPoints.get(i);
        }

        mSegmentation.process(SemSegmentation.Mode.MANUAL_WITH_FG_LOOP_MARKER, mPointsToEngine);
        // mSmartContour gets a copy of the list (the Path objects are shared), or null when no
        // contour was found.
        if (SemSegmentation.Result.segmentContour == null ||
                SemSegmentation.Result.segmentContour.size() == 0) {
            mSmartContour = null;
        } else {
            @SuppressWarnings("unchecked")
            ArrayList<Path> temp = (ArrayList<Path>) SemSegmentation.Result.segmentContour.clone();
            mSmartContour = temp;
        }

        ByteBuffer buffer = ByteBuffer.allocate(SemSegmentation.Result.maskBitmap.getByteCount());
        SemSegmentation.Result.maskBitmap.copyPixelsToBuffer(buffer);
        // mSmartMaskBitmap refers to the engine's own mask bitmap object.
        mSmartMaskBitmap = SemSegmentation.Result.maskBitmap;
        loadPaths(SemSegmentation.Result.segmentContour);

        mSubMode = SubMode.AUTO;
        mAppManager.requestDraw();
    }

    /**
     * Replaces mDrawPaths with one resampled path per contour, or with null for a null or empty
     * list, which stops outline drawing.
     */
    private void loadPaths(ArrayList<Path> cropPath) {
        if (cropPath != null && cropPath.size() > 0) {
            mDrawPaths = new Path[cropPath.size()];
            int len = cropPath.size();
            for (int i = 0; i < len; i++) {
                mDrawPaths[i] = new Path();
                getPathPoints(cropPath.get(i), mDrawPaths[i]);
            }
        } else {
            mDrawPaths = null;
        }
    }

    /*
     * At first, the path is Looks like curve. And converted to lineTo style.
     */
    private void getPathPoints(Path input, Path output) {
        // Samples the contour every mPreviewLineLength units, joins the samples with lines and
        // closes back to the first. A length of 95 gives pts of 10, with points at 0, 10 and so on
        // up to 90. A rounded length under 20 gives pts of 2 or less and leaves output empty.
        // PathMeasure here covers only the first contour of input.
        PathMeasure distMeasure = new PathMeasure(input, false);
        int pathLength = Math.round(distMeasure.getLength());
        int pts = pathLength / mPreviewLineLength + 1;
        float coords[] = new float[2];
        float startX = 0.0f;
        float startY = 0.0f;

        if (pts > 2) {
            for (int i = 0; i < pts; i++) {
                if (i == 0) {
                    distMeasure.getPosTan(0, coords, null);
                    startX = coords[0];
                    startY = coords[1];
                    output.moveTo(startX, startY);
                    continue;
                }
                distMeasure.getPosTan(i * mPreviewLineLength, coords, null);
                output.lineTo(coords[0], coords[1]);
            }
            output.lineTo(startX, startY);
        }
    }

    public SubMode getSubMode() {
        return mSubMode;
    }

    public void setSubMode(SubMode mode) {
        if (mode != mSubMode) {
            // Leaving NONE for ADD or REMOVE drops stale points; leaving NONE for AUTO keeps them
            // so they are reprocessed.
            if (mSubMode == SubMode.NONE && mode != SubMode.AUTO) {
                mTouchPoints.clear();
            }
            mSubMode = mode;
            // Re-run segmentation with the pending touch points in the new mode
            new Thread() {
                @Override
                public void run() {
                    synchronized (SmartView.this) {
                        // With pending points, the engine is reset and touchUp processes them in
                        // the new mode on this worker, under the lock; touchUp also clears the
                        // points and reloads the paths.
                        if (mTouchPoints.size() > 0) {
                            mSegmentation.reset();
                            SmartView.this.touchUp();
                        }
                    }
                }
            }.start();
        }
    }

    public void touchDown(float x, float y) {
        synchronized (SmartView.this) {
            // Starts a new gesture, so the lasso preview and the interpolated point list restart
            // at this point.
            mPrevX = x;
            mPrevY = y;
            mTouchLines.clear();
            mTouchLines.add(x);
            mTouchLines.add(y);
            mLassopath = new Path();
            mLassopath.moveTo(x, y);
        }
    }

    public void touchMove(float x, float y){
        synchronized (SmartView.this) {
            // Compares squared distances, so short moves skip the square root. With the previous
            // point at (0,0) and a touch at (25,0), dist is 25, points are added at 10 and 20, and
            // the previous point becomes (20,0), so the remaining 5 counts toward the next move.
            if (Math.abs((mPrevY - y) * (mPrevY - y) + (mPrevX - x) * (mPrevX - x)) > LINE_LENGTH * LINE_LENGTH) {

                float newX = x;
                float newY = y;
                float dist = (float) Math.sqrt(Math.abs((mPrevY - y) * (mPrevY - y) + (mPrevX - x) * (mPrevX - x)));
                for (int i = 1; i * LINE_LENGTH < dist; i++) {
                    newX = mPrevX + i * LINE_LENGTH / dist * (x - mPrevX);
                    newY = mPrevY + i * LINE_LENGTH / dist * (y - mPrevY);
                    mTouchLines.add(newX);
                    mTouchLines.add(newY);

                    if (mLassopath != null) {
                        mLassopath.lineTo(newX, newY);
                    }
                }

                mPrevX = newX;
                mPrevY = newY;
            }
        }
    }

    public void touchUp() {
        // Sends every recorded sample of the gesture as flat x, y pairs: ADD marks a foreground
        // loop, REMOVE a background loop and AUTO uses the automatic foreground mode. NONE sends
        // nothing but still clears the points and reloads the paths.
        mPointsToEngine = new int[mTouchPoints.size()];
        for (int i = 0; i < mPointsToEngine.length; i++) {
            mPointsToEngine[i] = mTouchPoints.get(i);
        }

        switch (mSubMode) {
            case ADD:
                mSegmentation.process(SemSegmentation.Mode.MANUAL_WITH_FG_LOOP_MARKER, mPointsToEngine);
                break;
            case REMOVE:
                mSegmentation.process(SemSegmentation.Mode.MANUAL_WITH_BG_LOOP_MARKER, mPointsToEngine);
                break;
            case AUTO:
                mSegmentation.process(SemSegmentation.Mode.AUTO_WITH_FG_LOOP_MARKER, mPointsToEngine);
                break;
            case NONE:
            default:
                break;
        }
        // The toast is posted to the UI thread because touchUp can run on the worker started by
        // setSubMode.
        mAppManager.getThreadManager().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (SemSegmentation.Result.segmentContour == null ||
                        SemSegmentation.Result.segmentContour.size() == 0) {
                        Toast.makeText(mContext, R.string.cant_crop_picture_no_shape_detected, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears the lasso and the point list so the next gesture starts fresh, then rebuilds
        // outlines from the engine's latest contour.
        mLassopath = null;
        mTouchPoints.clear();
        mPointsToEngine = null;

        loadPaths(SemSegmentation.Result.segmentContour);
        mAppManager.requestDraw();
    }

    private void doSaveAnimation() {
        // Starts a 1.5-second float animation from 0 to 3, which draw polls each frame to fade the
        // outlines and the mask.
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(0f, 3f);
        mValueAnimator.setDuration(1500);
        mValueAnimator.start();
        mAppManager.requestDraw();
    }

    public boolean save() {
        // Returns false at once when there is no contour or its bounds have no area. Otherwise it
        // returns true right after starting the worker, before the result exists.
        if (SemSegmentation.Result.segmentContour == null || SemSegmentation.Result.segmentContour.size() == 0
                || !isSmartContourValid()) {
            return false;
        }

        new Thread() {
            @Override
            public void run() {

                synchronized (SmartView.this) {
                    // mSaving lets only the first worker proceed; only init sets it back to false.
                    if (mSaving) {
                        return;
                    }
                    mSaving = true;

                    RectF bound = new RectF();

                    @SuppressWarnings("unchecked")
                    ArrayList<Path> temp = (ArrayList<Path>) SemSegmentation.Result.segmentContour.clone();
                    mSmartContour = temp;

                    // bound becomes the union of all contour boxes, in half-scale coordinates.
                    for (Path path : mSmartContour) {
                        RectF pathRect = new RectF();
                        path.computeBounds(pathRect, true);
                        bound.union(pathRect);
                    }

                    // The result covers the bounding box at full scale: a bound at left 10, top
                    // 20, sized 50 by 40, gives a 100 by 80 bitmap with mBitmap drawn at an offset
                    // of (-20, -40).
                    Bitmap resultBitmap = Bitmap.createBitmap((int)(bound.width() * 2), (int)(bound.height() * 2), Bitmap.Config.ARGB_8888);
                    Canvas resultCanvas = new Canvas(resultBitmap);
                    resultCanvas.save();

                    resultCanvas.translate(-bound.left * 2f , -bound.top * 2f);
                    resultCanvas.drawBitmap(mBitmap, 0, 0, null);

                    if (SemSegmentation.Result.maskBitmap != null) {
                        Bitmap maskCrop;
                        {
                            // The half-scale mask area under bound is stretched into an ALPHA_8
                            // bitmap the size of the result, so mask and crop line up pixel for
                            // pixel.
                            maskCrop = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), Bitmap.Config.ALPHA_8);
                            Canvas maskCanvas = new Canvas(maskCrop);
                            Rect cropRect = new Rect((int) bound.left , (int) bound.top ,(int) bound.right, (int) bound.bottom);
                            Rect dstRect = new Rect(0, 0, maskCrop.getWidth(), maskCrop.getHeight());
                            maskCanvas.drawBitmap(SemSegmentation.Result.maskBitmap, cropRect, dstRect, null);
                        }

                        // doMatte changes resultBitmap in place, based on the matting output for
                        // this mask.
                        doMatte(resultBitmap, maskCrop);
                    }

                    // The cropped pixels become the new preview, and the same array is stored in
                    // the history event that is added.
                    int[] pixels = new int[resultBitmap.getWidth() * resultBitmap.getHeight()];
                    resultBitmap.getPixels(pixels, 0, resultBitmap.getWidth(), 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());

                    ImageData imageData = mAppManager.getImageData();
                    imageData.setPreviewBuffer(pixels, resultBitmap.getWidth(), resultBitmap.getHeight(), true, true);

                    HistoryEvent history = new HistoryEvent(mAppManager, true, true);

                    imageData.resetOriginal();
                    history.setPreviewData(pixels, resultBitmap.getWidth(), resultBitmap.getHeight());
                    mAppManager.getHistoryManager().addHistoryEvent(history);

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // State and menu updates are posted to the UI thread, after the
                            // history entry has been added on this worker.
                            mAppManager.setState(AppState.STATE_MAIN);
                            mAppManager.updateMenuUndoRedo();
                        }
                    });
                }
            }
        }.start();
        return true;
    }

    public boolean isSmartContourValid() {
        // Requires Result.segmentContour to be non-null. RectF.union ignores empty boxes, so
        // contours whose boxes all have zero width or height give a zero-size bound and false.
        RectF bound = new RectF();

        for (Path path : SemSegmentation.Result.segmentContour) {
            RectF pathRect = new RectF();
            path.computeBounds(pathRect, true);
            bound.union(pathRect);
        }

        return bound.width() > 0 && bound.height() > 0;
    }

    private boolean doMatte(Bitmap inputImage, Bitmap maskImage) {

        // DST_OUT keeps the destination only where the source is transparent, so drawing the
        // matting output erases inputImage in proportion to that output's alpha. A null matting
        // result leaves the image unchanged. Any exception is printed and rethrown as a
        // NullPointerException; otherwise the method returns true.
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Canvas mattingCanvas = new Canvas(inputImage);

        try {
            long begin = System.currentTimeMillis();
            Bitmap temp = doMatting(inputImage, maskImage);
            long finish = System.currentTimeMillis();
            long timeConsumed = finish - begin;

            if (temp != null) {
                mattingCanvas.drawBitmap(temp, 0, 0, bitmapPaint);

                bitmapPaint.setXfermode(null);
                temp.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NullPointerException();
        }

        return true;
    }

    /**
     * Only releases the engine, asynchronously, through releaseEngine.
     */
    public void destroy() {
        releaseEngine();
    }

    private Bitmap doMatting(Bitmap inputImage, Bitmap grayScalemask) {
        // Looks up the static doMatting(Bitmap, Bitmap) of SemMatting by reflection at run time; a
        // missing class or method, or a failure inside the call, is printed and gives null.
        try {
            Class<?> mattingClass = Class.forName("com.samsung.android.media.vision.SemMatting");
            Method method = mattingClass.getMethod("doMatting", Bitmap.class, Bitmap.class);
            method.setAccessible(true);
            return (Bitmap) method.invoke(null, inputImage, grayScalemask);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
