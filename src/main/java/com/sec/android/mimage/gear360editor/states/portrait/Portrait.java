/*
 * Applies face-beautifying effects (brighten, smooth skin, enlarge eyes, slim face and blur) to
 * the faces detected in a flat snapshot, either of the spherical view or of a cropped preview
 * image. start captures the snapshot into three ARGB buffers: a base, an output and an untouched
 * input. init then launches InitPortrait, which runs PhotoEditorBeauty face detection in the
 * background, builds one oval and one save rect per face, and moves to the first effect. Slider
 * moves are posted to a preview HandlerThread. There, applyPreview writes the output buffer for
 * the selected faces, either through the beauty engine or through the Java blur, and drawEdit
 * paints the result. doDone cuts feathered patches around the faces and hands them to
 * SphericalView and the history, while doCancel restores the preview and returns to the main
 * state.
 */
package com.sec.android.mimage.gear360editor.states.portrait;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.samsung.android.beauty.PhotoEditorBeauty;
import com.samsung.android.sdk.bixby.BixbyApi;
import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.states.CustomSeekBar;
import com.sec.android.mimage.gear360editor.ui.EditView;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.gear360editor.util.Utils;
import com.sec.android.mimage.photoretouching.jni.Engine;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Slider changes arrive through CustomSeekBarListener; mContext and mCurrState are inherited from
 * AppState, and mCurrState selects which effect applyPreview drives.
 */
public class Portrait extends AppState implements CustomSeekBar.CustomSeekBarListener {
    private static final String TAG = "PE360_Portrait";

    /**
     * Holds face boxes and eye points unpacked from one flat int array that is laid out face by
     * face.
     */
    public class FaceInfo {
        public int mFacenum;
        public Face[] mFaces;
        public Eye[] mEyes;

        /**
         * info must hold 9 ints per face in this order: valid flag, x, y, width, height, left eye
         * x and y, then right eye x and y. For facenum 2 it reads info[0] to info[17]; a shorter
         * array throws ArrayIndexOutOfBoundsException part way through.
         */
        public void setFaceInfo(int facenum, int[] info) {
            mFacenum = facenum;
            mFaces = new Face[mFacenum];
            mEyes = new Eye[mFacenum];
            for (int i = 0; i < mFacenum; i++) {
                mFaces[i] = new Face();
                mEyes[i] = new Eye();
            }
            int index = 0;
            for (int i = 0; i < mFacenum; i++) {
                mFaces[i].isValid = info[index++];
                mFaces[i].x = info[index++];
                mFaces[i].y = info[index++];
                mFaces[i].width = info[index++];
                mFaces[i].height = info[index++];

                mEyes[i].lx = info[index++];
                mEyes[i].ly = info[index++];
                mEyes[i].rx = info[index++];
                mEyes[i].ry = info[index++];
            }
        }

        /**
         * Fields keep these defaults (-1, or 0 for isValid) until setFaceInfo overwrites them.
         */
        public class Face {
            public int isValid = 0;
            public int x = -1;
            public int y = -1;
            public int width = -1;
            public int height = -1;
        }

        public class Eye {
            public int lx = -1;
            public int ly = -1;
            public int rx = -1;
            public int ry = -1;
        }
    }

    private SphericalView mSphericalView;
    private AppManager mAppManager;
    /**
     * Scale and offsets that fit the image into the canvas; drawEdit recomputes them on every
     * frame, and start sets them once for a cropped image.
     */
    private float mScale;
    /**
     * One entry per detected face, in image pixels, built by InitPortrait; doDone attaches the cut
     * patch bitmap to each.
     */
    private PortraitSaveRect[] mSaveRects;
    private float mTransX, mTransY;
    private int mImageWidth, mImageHeight;
    public int mOrientation;
    private float mRotationX, mRotationY;
    private float mViewAngleY;
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Base pixels that each preview is computed from. onSubState and handleFaceSelection overwrite
     * it with the output, so later steps build on earlier ones.
     */
    private int mImageData[];
    /**
     * Latest preview result; drawEdit draws it and doDone cuts the saved patches from it.
     */
    private int mImageOutputData[];
    /**
     * Unedited capture, drawn instead of the output while a long press is held, so the user can
     * compare.
     */
    private int mImageInputData[];
    /**
     * Index i matches mPEBeautyFaceRects[i] and mNormalizedFaceRects[i]; null until detection
     * finishes.
     */
    private Oval mArcSoftOvals[];
    private View mSeekBarParent;
    /**
     * Face rects in image pixels, used by getSelectedFace to hit-test taps.
     */
    private RectF mNormalizedFaceRects[];
    private Paint mOvalPaint;
    /**
     * Indices into mPEBeautyFaceRects of the faces that effects apply to; each fresh detection
     * selects every face.
     */
    private ArrayList<Integer> mSelectedFaces;
    /**
     * True once background detection has finished; doDone does nothing before then, and
     * ReInitPortrait clears it while it runs.
     */
    private boolean mIsEngineLoaded = false;
    private PortraitProperty mPortraitProperty = null;
    /**
     * Face rects reported by the engine, sorted, with empty ones dropped.
     */
    private Rect[] mPEBeautyFaceRects = null;
    private float[] mRotationInfo;
    private int numFaces = 0;
    private CustomSeekBar mSeekBar;
    private boolean mShowArcSoftCircle = false;
    /**
     * Last step applied, so applyPreview can skip a repeat of the same value.
     */
    private int mPrevStep = 0, stepIncrementalValue = 10;
    /**
     * Remembers that a nonzero level existed before ReInitPortrait zeroed the levels, so doDone
     * still saves.
     */
    private boolean isPortraitEffectApplied = false;


    /**
     * Single background thread that runs previews, cancel and save work in posting order, off the
     * UI thread.
     */
    private HandlerThread mPreviewHandlerThread;
    private Handler mPreviewHandler;
    /**
     * Set to 0 in init and used as each slider's starting position in onSubState.
     */
    private int mBrightFace, mSoftenFace, mLargeEyes, mSlimFace, mBlur;

    private PhotoEditorBeauty mPhotoEditorBeauty = null;
    /**
     * Scratch buffer the size of the image; the engine and the blur write here before the result
     * is copied to the output.
     */
    private int[] tmpBuffer;
    /**
     * Face count from the last runFD call; 0 when no orientation found a face.
     */
    private int detected_face;
    private boolean mFaceDetected;
    /**
     * Orientation arguments passed to runFD in this order; detection stops at the first one that
     * finds a face.
     */
    private int[] check_face_orientation = {1, 0, 2, 3};

    /**
     * Last slider step per effect, used only for the analytics events in doDone and reset by
     * doDone and doCancel.
     */
    private int mCurrentBlurStep = 0;
    private int mCurrentBrightFaceStep = 0;
    private int mCurrentSoftenFaceStep = 0;
    private int mCurrentLargeEyesStep = 0;
    private int mCurrentSlimFaceStep = 0;
    /**
     * Set when a tap changes the selection; reported once on done.
     */
    private boolean mIsSelectFace = false;
    /**
     * While true, drawEdit shows the unedited input and hides the ovals; an ACTION_UP clears it.
     */
    boolean mIsLongClick = false;
    /**
     * Chooses between the flat-preview path and the spherical path in start, doDone and
     * handleFaceSelection.
     */
    private boolean mIsCroppedImage = false;
    /**
     * When set, entering the state sends one success response 1500 ms after the editor view is
     * shown.
     */
    private boolean mSendExecutorService = false;
    private EditView mEditView = null;

    public Portrait(AppManager appManager, SphericalView sphericalView, int state) {
        super(appManager, sphericalView, state);
        mAppManager = appManager;
    }

    /**
     * Uses mSphericalView at the end, so start must already have assigned it and captured the
     * image that InitPortrait reads.
     */
    @Override
    public void init() {
        // Seek bar
        RelativeLayout.LayoutParams params;

        if (mSeekBar == null) {
            mSeekBar = (CustomSeekBar) ((Activity) mContext).findViewById(R.id.seekbar);
        }

        mSeekBarParent = ((Activity) mContext).findViewById(R.id.seek_layout);
        params = (RelativeLayout.LayoutParams) mSeekBarParent.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mSeekBarParent.setLayoutParams(params);
        mSeekBar.setCustomSeekListener(this);
        mSeekBar.setDoubleSided(false);
        // Cleared so that drawEdit shows no ovals from an earlier session until detection
        // finishes.
        mArcSoftOvals = null;

        mSeekBarParent.setVisibility(View.VISIBLE);
        mSeekBar.setVisibility(View.VISIBLE);

        mSelectedFaces = new ArrayList<Integer>();

        mIsEngineLoaded = false;

        Utils.initilizeArray();
        mPrevStep=0;

        // Detection runs in the background while the rest of init continues on this thread;
        // InitPortrait later sets mIsEngineLoaded and can switch state.
        new InitPortrait().execute();

        // Stops the thread left from an earlier entry before a new one is created, so two preview
        // threads never run at once.
        if(mPreviewHandlerThread != null) {
            mPreviewHandlerThread.quitSafely();
        }

        mPreviewHandlerThread = new HandlerThread("portrait");
        mPreviewHandlerThread.start();
        mPreviewHandler = new Handler(mPreviewHandlerThread.getLooper());

        mBrightFace = 0;
        mSoftenFace = 0;
        mLargeEyes = 0;
        mSlimFace = 0;
        mBlur = 0;

        mSeekBar.setStateProgress(0.0f);
        // Rotation captured here is copied in doDone and passed to the save calls.
        mRotationInfo = mSphericalView.getRotationInfo();

        // A long press flags comparison mode so drawEdit shows the original; returning false
        // leaves the event unconsumed.
        if (mEditView != null) {
            mEditView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    mSphericalView.onLongClick();
                    mIsLongClick = true;
                    mEditView.invalidate();
                    return false;
                }
            });
        }

    }

    /**
     * Reruns detection on the current base; ReInitPortrait returns at once while mIsEngineLoaded
     * is false.
     */
    public void onSizeChanged() {
        new ReInitPortrait().execute();
    }

    /**
     * After 200 ms, switches to the brighten effect only if the state is still exactly
     * STATE_PORTRAIT. If the user has already left or picked an effect, nothing changes.
     */
    private void applyFirstEffect() {
        mSeekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAppManager.getState() == STATE_PORTRAIT) {
                    mAppManager.setState(PORTRAIT_BRIGHTEN);
                }
            }
        }, 200);

    }

    /**
     * Releases the engine and all pixel buffers. Once mImageData is null, applyPreview returns at
     * once; InitPortrait calls this when the portrait state was left during detection.
     */
    public void freeResources() {
        numFaces = 0;
        mShowArcSoftCircle = false;

        if (mPreviewHandlerThread != null && mPreviewHandlerThread.isAlive()) {
            mPreviewHandlerThread.quitSafely();
        }

        if (mPhotoEditorBeauty != null) {
            mPhotoEditorBeauty.Release();
            mPhotoEditorBeauty = null;
        }

        if (mPortraitProperty != null) {
            mPortraitProperty = null;
        }

        tmpBuffer = null;

        mIsEngineLoaded = false;
        mImageData = null;
        mImageOutputData = null;
        mImageInputData = null;

        isPortraitEffectApplied = false;
    }

    /**
     * Called from background tasks, so the toast and the state change are posted to the UI thread.
     */
    private void exitPortrait() {
        mAppManager.getThreadManager().runOnUiThread(new Runnable() {
            public void run() {
                mIsEngineLoaded = false;
                Toast.makeText(mContext, R.string.no_faces_detected, Toast.LENGTH_SHORT).show();
                mAppManager.setState(STATE_MAIN);
                mAppManager.setIsInPortraitState(false);
            }
        });
    }

    /**
     * Runs on the AsyncTask thread. It zeroes the levels, detects faces on the base image
     * converted to YUV, and returns true only when at least one non-empty face rect remains.
     */
    private boolean initBeautyEngine() {
        mPhotoEditorBeauty = PhotoEditorBeauty.getInstance();

        mPortraitProperty = new PortraitProperty();
        mPortraitProperty.iSkinSoftenLevel      = 0;
        mPortraitProperty.iSkinBrightLevel      = 0;
        mPortraitProperty.iSlenderFaceLevel     = 0;
        mPortraitProperty.iEyeEnlargementLevel  = 0;
        mPortraitProperty.iBlurLevel            = 0;

        boolean result = mPhotoEditorBeauty.Init();
        Log.d(TAG, "Beuaty Init result : " + result);

        // Convert the image to YUV for face detection
        byte[] yuvData;
        // Receives the dimensions of the YUV frame, which are then passed to runFD with the data.
        int[] yuvRes = new int[2];
        yuvData = Utils.convertARGBToYUV(mImageData, mImageWidth, mImageHeight, yuvRes);

        for (int i = 0; i < check_face_orientation.length; i++) {
            detected_face = mPhotoEditorBeauty.runFD(yuvData, yuvRes[0], yuvRes[1], check_face_orientation[i]);

            if(detected_face>0)
                break;
        }

        Log.d(TAG, "face count : " + detected_face);

        mFaceDetected = false;
        mPEBeautyFaceRects=null;
        // addFaceRectFromEngine can drop empty rects, so a positive count can still leave no
        // faces; the check below catches that.
        if (detected_face > 0) {
            addFaceRectFromEngine(detected_face);
            mFaceDetected = true;
        }

        if (mPEBeautyFaceRects == null || mPEBeautyFaceRects.length <= 0 || mFaceDetected == false) {
            mFaceDetected = false;
        } else {

            // With 10 or more faces a toast is shown, but every rect is still kept and processed.
            if(mPEBeautyFaceRects != null && mPEBeautyFaceRects.length >= 10){
                showMaxTenFaceToast();
            }

            return mFaceDetected;
        }

        return mFaceDetected;
    }

    private void showMaxTenFaceToast(){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String message;
                // The plural form and the number shown both use the count 10.
                message = String.format(mContext.getResources().getQuantityString(R.plurals.cant_recognize_more_than_pd_face_when_editing, 10), 10);

                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

            }
        });
    }


    /**
     * Asks the engine for each face rect by index, discards the empty ones, and packs the rest
     * into a new array in engine order.
     */
    private void addFaceRectFromEngine(int detected_faces){
        ArrayList<Rect> faces = new ArrayList<>();

        for (int i = 0; i < detected_faces; i++) {
            Rect rect = checkCorrectFaceRect(mPhotoEditorBeauty.getFaceRect(i));
            if(rect != null) {
                faces.add(rect);
            }
        }

        mPEBeautyFaceRects = new Rect[faces.size()];

        for(int i=0;i < faces.size();i++) {
            mPEBeautyFaceRects[i] = faces.get(i);
            Log.d(TAG, "Init " + i + ".ROI : " + mPEBeautyFaceRects[i]);
        }
    }

    /**
     * Sorting swaps inverted edges in place, so (10,50,40,20) becomes (10,20,40,50); a rect with
     * zero width or height is then rejected as null.
     */
    private Rect checkCorrectFaceRect(Rect rect){
        rect.sort();

        if(rect.isEmpty()) {
            return null;
        }

        return rect;
    }

    /**
     * Always starts from mImageData, so a slider value produces the same result however it was
     * reached. The engine levels must be set before the call; the result lands in tmpBuffer and
     * then in the output.
     */
    public void applyArcSoftBeautyFaceEffect() {
        ArrayList<Integer> targetRectIndex = null;
        if (mSelectedFaces.size() == 0 || mPEBeautyFaceRects == null ||  mPEBeautyFaceRects.length == 0) {
            return;
        }
        targetRectIndex = new ArrayList<Integer>(mSelectedFaces);

        Log.d(TAG, " mSelectedFaces  " + mSelectedFaces.size());
        ArrayList<Integer> validRectIndex = new ArrayList<Integer>();
        // Keeps only selected indices that lie below the number of face rects.
        for(int i =0 ; i< targetRectIndex.size(); i++){
            if (targetRectIndex.get(i) < mPEBeautyFaceRects.length && i<targetRectIndex.size()) {
                validRectIndex.add(targetRectIndex.get(i));
            }
        }

        if(validRectIndex.size() > 0) {
            int[] resultIndex = new int[validRectIndex.size()];
            for (int i = 0; i < validRectIndex.size(); i++) {
                resultIndex[i] = validRectIndex.get(i);
            }
            byte[] yuvData;
            int[] yuvRes;
            yuvRes = new int[2];


            yuvData = Utils.convertARGBToYUV(mImageData, mImageWidth, mImageHeight, yuvRes);
            // runBeauty modifies yuvData in place for the faces whose indices are given in
            // resultIndex.
            mPhotoEditorBeauty.runBeauty(yuvData, yuvRes[0], yuvRes[1], resultIndex, resultIndex.length);

            Utils.convertYUVToARGB(tmpBuffer, yuvData, mImageWidth, mImageHeight, yuvRes);

            // YUV has no alpha channel, so for a cropped PNG the alpha from mImageData is copied
            // back into tmpBuffer.
            if (mAppManager.getImageData().isCroppedImage() && mAppManager.getImageData().isPng()) {
                Engine.copyInputAlpha(mImageData, tmpBuffer, mImageWidth, mImageHeight);
            }

            // Copied rather than swapped, so tmpBuffer stays the scratch buffer and the output
            // array keeps its identity for drawEdit.
            System.arraycopy(tmpBuffer, 0, mImageOutputData, 0, tmpBuffer.length);
            mAppManager.requestDraw();
        }


    }

    /**
     * Runs on the preview thread and is synchronized with ReInitPortrait and with the blur copy.
     * The four engine effects pass all four levels each time, so changing one keeps the others;
     * blur is done in Java and never reaches setProperty.
     */
    public synchronized void applyPreview(int step) {
        if (mImageData == null || mPrevStep == step)
            return;

        switch (mCurrState) {
            case PORTRAIT_BRIGHTEN:
                mPortraitProperty.iSkinBrightLevel = step;
                mCurrentBrightFaceStep = step;
                mPhotoEditorBeauty.setProperty(mPortraitProperty.iSkinSoftenLevel,
                        mPortraitProperty.iSkinBrightLevel,
                        mPortraitProperty.iSlenderFaceLevel,
                        mPortraitProperty.iEyeEnlargementLevel);

                applyArcSoftBeautyFaceEffect();
                break;

            case PORTRAIT_LARGE_EYE:
                mPortraitProperty.iEyeEnlargementLevel = step;
                mCurrentLargeEyesStep = step;
                mPhotoEditorBeauty.setProperty(mPortraitProperty.iSkinSoftenLevel,
                        mPortraitProperty.iSkinBrightLevel,
                        mPortraitProperty.iSlenderFaceLevel,
                        mPortraitProperty.iEyeEnlargementLevel);

                applyArcSoftBeautyFaceEffect();
                break;

            case PORTRAIT_SLIM_FACE:
                mPortraitProperty.iSlenderFaceLevel = step;
                mCurrentSlimFaceStep = step;
                mPhotoEditorBeauty.setProperty(mPortraitProperty.iSkinSoftenLevel,
                        mPortraitProperty.iSkinBrightLevel,
                        mPortraitProperty.iSlenderFaceLevel,
                        mPortraitProperty.iEyeEnlargementLevel);
                applyArcSoftBeautyFaceEffect();
                break;

            case PORTRAIT_SOFTEN_FACE:
                mPortraitProperty.iSkinSoftenLevel = step;
                mCurrentSoftenFaceStep = step;
                mPhotoEditorBeauty.setProperty(mPortraitProperty.iSkinSoftenLevel,
                        mPortraitProperty.iSkinBrightLevel,
                        mPortraitProperty.iSlenderFaceLevel,
                        mPortraitProperty.iEyeEnlargementLevel);
                applyArcSoftBeautyFaceEffect();
                break;

            case PORTRAIT_BLUR:
                mPortraitProperty.iBlurLevel = step;
                mCurrentBlurStep = step;
                // The slider step is scaled for the blur radius: step 4 gives a value of 40 and a
                // radius of 20 in applyBlur.
                step = step*10;
                applyBlurEffect(step);
                break;
        }

        // For blur this stores the scaled value, so step 3 stores 30.
        mPrevStep = step;
    }


    /**
     * The output is reset to the base first, so with no faces selected the preview shows the
     * unblurred base.
     */
    private void applyBlurEffect(int value) {
        System.arraycopy(mImageData, 0, mImageOutputData, 0, mImageData.length);
        ArrayList<Integer> targetRectIndex = null;
        if (mSelectedFaces.size() == 0 || mPEBeautyFaceRects == null || mPEBeautyFaceRects.length == 0) {
            return;
        }
        targetRectIndex = new ArrayList<Integer>(mSelectedFaces);

        // Blur faces
        Rect tmpFaceRect[] = new Rect[targetRectIndex.size()];
        long tmpFaceOrientation[] = new long[targetRectIndex.size()];

        // Only keep selected indices that refer to a valid face rect
        int j = 0;
        for (int i = 0; i < targetRectIndex.size(); i++) {
            if (targetRectIndex.get(i) < mPEBeautyFaceRects.length && i<targetRectIndex.size()) {
                tmpFaceRect[j] = new Rect(mPEBeautyFaceRects[targetRectIndex.get(i)]);
                j++;
            }
        }

        // j counts the selected indices that passed the range check; when none pass, the output
        // stays equal to the base.
        if(j>0) {
            // Get the tmp array rect without null elements, as valid index could be less than the number of Selected Rect.
            // mSelectedFaces can contain invalid index which will give crash while accessing the Rect.
            // mSelectedFaces.size() could be greater than mPEBeautyFaceRects.length so this check is done to avoid crash because of invalid index.
            Rect finalRect[] = new Rect[j];
            long finalOrientation[] = new long[j];
            for (int i = 0; i < j; i++) {
                finalRect[i] = tmpFaceRect[i];
                finalOrientation[i] = tmpFaceOrientation[i];
            }

            applyBlur(mImageData, mImageWidth, mImageHeight, tmpBuffer, finalRect, value);

            // The lock matches drawEdit's blur branch, so a frame is never drawn from a
            // half-copied buffer.
            synchronized (this) {
                System.arraycopy(tmpBuffer, 0, mImageOutputData, 0, mImageData.length);
            }
            mAppManager.requestDraw();
        }
    }

    /**
     * Copies input to output, then blurs the ellipse inscribed in each rect in four passes. Each
     * pass averages 13 points offset from the pixel by the sample pairs scaled by radius, where
     * radius is blur / 2. With blur 40 the radius is 20, so offsets reach about 19 pixels.
     */
    public void applyBlur(int[] input, int width, int height, int[] output, Rect[] rects, float blur) {
        Log.i(TAG, "blur : " + blur + ", num rects: " + rects.length);
        float radius = blur / 2f;

        System.arraycopy(input, 0, output, 0, width * height);

        float[] samples = new float[] { 0f, 0f, -0.326212f, -0.405805f, -0.840144f, -0.073580f, -0.695914f, 0.457137f, -0.203345f, 0.620716f,
                0.962340f, -0.194983f, 0.473434f, -0.480026f, 0.519456f, 0.767022f, 0.185461f, -0.893124f, 0.507431f, 0.064425f, 0.896420f,
                0.412458f, -0.321940f, -0.932615f, -0.791559f, -0.597705f };

        for(Rect r1:rects) {
            // A blur of 0 gives a radius of 0, which leaves every rect untouched, so output equals
            // input.
            if(radius == 0)
                continue;

            // This enlarged rect is only logged: the blur area is r1 clipped to the image bounds
            // less the last column and row, as set by setIntersect below.
            Rect r2 = new Rect((int)(r1.centerX() - r1.width()*0.75f),
                    (int)(r1.centerY() - r1.height()*0.75f),
                    (int)(r1.centerX() + r1.width()*0.75f),
                    (int)(r1.centerY() + r1.height()*0.75f));

            Rect rect = new Rect(r2);

            Log.d(TAG," rect is " +  rect.toShortString() );
            rect.setIntersect(r1, new Rect(0,0,mImageWidth - 1,mImageHeight - 1));

            // Each pass reads the output written by the previous one, so the four passes compound
            // into a stronger blur.
            for(int j=0; j<4; j++){
                // Stepping by 2 in x and y, with a 2x2 block written per step, covers the area
                // with a quarter of the averaging work.
                for (int x = rect.left; x <= rect.right; x=x+2)
                    for (int y = rect.top; y <= rect.bottom; y=y+2) {
                        //ellipse
                        float e = (float) (x - rect.centerX()) * (x - rect.centerX())/ ((float)rect.width() * rect.width()/4f)
                                + (float) (y - rect.centerY()) * (y - rect.centerY())/((float)rect.height() * rect.height()/4f);
                        if(!(e < 1f))
                            continue;

                        int a=0, r=0, g=0, b=0;
                        for (int i = 0; i < samples.length/2; i++) {
                            int xx = (int) (x + samples[i * 2] * radius);
                            int yy = (int) (y + samples[i * 2 + 1] * radius);
                            // A sample falling outside the image, or on row 0 or column 0, is
                            // replaced by the current pixel, so edge pixels still average 13
                            // values.
                            if (xx > 0 && xx < width && yy > 0 && yy < height) {
                                a += (output[yy * width + xx] >> 24) & 0xff;
                                r += (output[yy * width + xx] >> 16) & 0xff;
                                g += (output[yy * width + xx] >> 8) & 0xff;
                                b += (output[yy * width + xx]) & 0xff;
                            } else {
                                a += (output[y * width + x] >> 24) & 0xff;
                                r += (output[y * width + x] >> 16) & 0xff;
                                g += (output[y * width + x] >> 8) & 0xff;
                                b += (output[y * width + x]) & 0xff;
                            }
                        }

                        // a*2/samples.length is the average over the 13 samples (samples.length is
                        // 26). x+1 and y+1 stay inside the image: the ellipse test never passes
                        // rect.right or rect.bottom, and the rect ends before the last column and row.
                        output[y * width + x] = ((a*2/samples.length) << 24) | ((r*2 / samples.length) << 16) | ((g*2 / samples.length) << 8) | (b*2 / samples.length);
                        output[(y+1) * width + x] = output[y * width + x];
                        output[(y+1) * width + x+1] = output[y * width + x];
                        output[y * width + x+1] = output[y * width + x];
                    }
            }
        }
    }

    /**
     * Detaches and hides the slider, lets the preview thread finish its queued work and stop, and
     * removes the long-press handler added in init.
     */
    @Override
    public void onExit() {
        mAppManager.getBottomManager().setZoomOutEnabled(true);
        mSeekBar.setCustomSeekListener(null);
        mSeekBar.setTitle(" ");
        mSeekBarParent.setVisibility(View.GONE);

        if(mPreviewHandlerThread != null) {
            mPreviewHandlerThread.quitSafely();
        }

        if (mEditView != null) {
            mEditView.setOnLongClickListener(null);
            mEditView.setLongClickable(false);
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onOrientationChanged() {

    }

    /**
     * A no-op until detection has finished. With no effect applied it cancels instead, with a
     * toast unless back was pressed. Otherwise it logs analytics, cuts feathered patches, then
     * saves and records history on the preview thread before returning to the main state on the UI
     * thread.
     */
    @Override
    public void doDone(boolean back) {
        if(!mIsEngineLoaded){
            return;
        }
        // isPortraitEffectApplied covers effects applied before a sub-state switch zeroed the
        // levels.
        if (!(isPortraitEffectApplied || mPortraitProperty.iSkinSoftenLevel != 0 || mPortraitProperty.iSkinBrightLevel != 0 ||
                mPortraitProperty.iSlenderFaceLevel != 0 || mPortraitProperty.iEyeEnlargementLevel != 0 || mPortraitProperty.iBlurLevel != 0)) {
            if (!back)
                Toast.makeText(mContext, R.string.no_content_to_save, Toast.LENGTH_LONG).show();
            doCancel();
            return;
        }

        if(mIsSelectFace) {
            Utils.insertEventSALog("876", "8891", "Select face");
        }

        if (mCurrentSoftenFaceStep != 0 ) {
            Utils.insertEventSALog("876", "8895", "Smooth skin");
            Utils.insertEventHaveValueSALog("876", "8892", "Adjust value", mCurrentSoftenFaceStep);
        }

        if (mCurrentBrightFaceStep != 0) {
            Utils.insertEventSALog("876", "8894", "Bright face");
            Utils.insertEventHaveValueSALog("876", "8892", "Adjust value", mCurrentBrightFaceStep);
        }

        if (mCurrentSlimFaceStep != 0) {
            Utils.insertEventSALog("876", "8897", "Face");
            Utils.insertEventHaveValueSALog("876", "8892", "Adjust value", mCurrentSlimFaceStep);
        }

        if (mCurrentLargeEyesStep != 0) {
            Utils.insertEventSALog("876", "8896", "Eyes");
            Utils.insertEventHaveValueSALog("876", "8892", "Adjust value", mCurrentLargeEyesStep);
        }

        if (mCurrentBlurStep != 0) {
            Utils.insertEventSALog("876", "8893", "Blur face");
            Utils.insertEventHaveValueSALog("876", "8892", "Adjust value", mCurrentBlurStep);
        }

        mCurrentBlurStep = 0;
        mCurrentBrightFaceStep = 0;
        mCurrentSoftenFaceStep = 0;
        mCurrentLargeEyesStep = 0;
        mCurrentSlimFaceStep = 0;
        mIsSelectFace = false;

        // Copied here so that the queued save jobs use the rotation captured at init, unaffected
        // by later changes to the array; indices 0 to 3 are read.
        final float[] values = Arrays.copyOf(mRotationInfo, mRotationInfo.length);

        for (int i = 0; i < mSaveRects.length; i++) {
            // For a cropped image the loop breaks at once, and the whole output becomes the
            // preview buffer below.
            if (mIsCroppedImage == false) {
                int wid = Math.round(mSaveRects[i].width());
                int hig = Math.round(mSaveRects[i].height());
                int x = Math.round(mSaveRects[i].left);
                int y = Math.round(mSaveRects[i].top);

                // A patch that rounds to zero width or height ends doDone here, before saving and
                // before the state changes.
                if (wid <= 0 || hig <= 0) {
                    return;
                }

                Bitmap bmp = Bitmap.createBitmap(wid, hig, Bitmap.Config.ARGB_8888);
                Canvas can = new Canvas(bmp);

                // The offset mImageWidth * y + x with stride mImageWidth copies the wid x hig
                // block at (x, y); for x 100, y 50 and width 1920 the offset is 96100.
                can.drawBitmap(mImageOutputData, mImageWidth * y + x, mImageWidth, 0, 0, wid, hig, false, null);
                // The edges fade to transparent toward the face, so the patch blends into the
                // sphere when saved.
                applyGradient(bmp, mSaveRects[i].mFaceRect);

                mSaveRects[i].setBitmap(bmp);
            } else {
                break;
            }
        }

        mPreviewHandler.post(new Runnable() {
            public void run() {
                if (mIsCroppedImage == false) {
                    final ImageData data = mAppManager.getImageData();
                    // savePortraitPreview maps each patch back onto the spherical preview using
                    // the captured rotation values and the full image rect.
                    data.resetOriginal();
                    mSphericalView.savePortraitPreview(
                            mSaveRects,
                            new RectF(0, 0, mImageWidth, mImageHeight),
                            values[0], values[1], values[2], values[3],
                            mImageWidth, mImageHeight);
                    final HistoryEvent event = new HistoryEvent(mAppManager, data.isCroppedImage(), data.isPng());
                    addPreviewToHistory(event, data.getPreviewBuffer(),
                            data.getPreviewWidth(), data.getPreviewHeight(), false);

                    // Holds this array so the original-resolution job uses the same patches even
                    // if mSaveRects is later reassigned.
                    final PortraitSaveRect[] saveRects = mSaveRects;
                    Runnable r = new Runnable() {
                        public void run() {
                            // Fetched before savePortraitOriginal runs and then passed to
                            // addOriginalToHistory with the original size.
                            int[] original = data.getOriginalBuffer();
                            mSphericalView.savePortraitOriginal(
                                    saveRects,
                                    new RectF(0, 0, mImageWidth, mImageHeight),
                                    values[0], values[1], values[2], values[3],
                                    mImageWidth, mImageHeight);
                            // The original-size history entry is skipped when the app is exiting.
                            if(!mAppManager.isExiting()) {
                                addOriginalToHistory(event, data, original,
                                        data.getOriginalWidth(), data.getOriginalHeight());
                            }
                        }
                    };
                    // The full-resolution save is queued as a separate job, so the return to the
                    // main state below does not wait for it.
                    mAppManager.getThreadManager().addOriginalJob(r);
                } else {
                    final ImageData data = mAppManager.getImageData();
                    data.resetOriginal();
                    // A cropped image needs no sphere mapping; the edited output becomes the
                    // preview buffer as it is.
                    data.setPreviewBuffer(mImageOutputData, mImageWidth, mImageHeight, data.isCroppedImage(), data.isPng());
                    final HistoryEvent event = new HistoryEvent(mAppManager, data.isCroppedImage(), data.isPng());
                    addPreviewToHistory(event, data.getPreviewBuffer(),
                            data.getPreviewWidth(), data.getPreviewHeight(), false);
                }
                mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                    public void run() {
                        mAppManager.setState(STATE_MAIN);
                        mAppManager.setIsInPortraitState(false);

                        mAppManager.updateMenuUndoRedo();
                    }
                });
            }
        });
    }


    /**
     * Resets the analytics steps, then on the preview thread, and only while still in a portrait
     * state, restores the preview output from the preview buffer and switches to the main state.
     */
    @Override
    public void doCancel() {

        mCurrentBlurStep = 0;
        mCurrentBrightFaceStep = 0;
        mCurrentSoftenFaceStep = 0;
        mCurrentLargeEyesStep = 0;
        mCurrentSlimFaceStep = 0;
        mIsSelectFace = false;
        mPreviewHandler.post(new Runnable() {
            public void run() {
                // Masking off the low 8 bits matches STATE_PORTRAIT and any state that differs
                // from it only in those bits.
                if ((mAppManager.getState() & ~0xff) == STATE_PORTRAIT) {
                    ImageData data = mAppManager.getImageData();
                    System.arraycopy(data.getPreviewBuffer(), 0, data.getPreviewOutputBuffer(), 0,
                            data.getPreviewBuffer().length);
                    mSphericalView.updateImage(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(),
                            data.isCroppedImage());
                    // View.post moves the state change to the UI thread.
                    mSeekBar.post(new Runnable() {
                        @Override
                        public void run() {

                            if (mAppManager != null) {
                                mAppManager.setState(STATE_MAIN);
                                mAppManager.setIsInPortraitState(false);
                            }

                        }
                    });

                }
            }
        });
    }

    /**
     * Updates the accessibility labels first, even when no image is loaded yet.
     */
    @Override
    protected void onSubState(int subState) {
        updateContentDescription(subState);
        if ((mImageOutputData == null) || (mImageData == null))
            return;

        // Switching sub-state keeps the current output as the new base. ReInitPortrait then resets
        // all engine levels and detects faces again on that base, and the new slider starts from
        // step 0.
        System.arraycopy(mImageOutputData, 0, mImageData, 0, mImageData.length);
        mPrevStep = 0;

        // Records that effects exist before ReInitPortrait resets every level to 0.
        if (mPortraitProperty != null) {
            if ((mPortraitProperty.iSkinBrightLevel != 0) ||
                    (mPortraitProperty.iSlenderFaceLevel != 0) ||
                    (mPortraitProperty.iEyeEnlargementLevel != 0) ||
                    (mPortraitProperty.iSkinSoftenLevel != 0) || (mPortraitProperty.iBlurLevel != 0))
                isPortraitEffectApplied = true;
        }

        // Detection reruns in the background on the new base; while detection is still running,
        // ReInitPortrait returns without doing anything.
        new ReInitPortrait().execute();

        // Every effect uses the same 0 to 8 slider range.
        switch (subState) {
            case PORTRAIT_BRIGHTEN:
                mSeekBar.setTitle(R.string.lightning);
                mSeekBar.setStateProgress(mBrightFace);
                mSeekBar.setMax(8);
                break;

            case PORTRAIT_SOFTEN_FACE:
                mSeekBar.setTitle(R.string.smooth_skin);
                mSeekBar.setStateProgress(mSoftenFace);
                mSeekBar.setMax(8);
                break;

            case PORTRAIT_LARGE_EYE:
                mSeekBar.setTitle(R.string.eyes);
                mSeekBar.setStateProgress(mLargeEyes);
                mSeekBar.setMax(8);
                break;

            case PORTRAIT_SLIM_FACE:
                mSeekBar.setTitle(R.string.face);
                mSeekBar.setStateProgress(mSlimFace);
                mSeekBar.setMax(8);
                break;

            case PORTRAIT_BLUR:
                mSeekBar.setTitle(R.string.blur_face);
                mSeekBar.setStateProgress(mBlur);
                mSeekBar.setMax(8);
                break;
        }
    }

    /**
     * Captures the image and computes layout data, then enters STATE_PORTRAIT on the UI thread and
     * shows the edit view. For the spherical view it first animates curZ (values[2]) down to 0.75
     * when it is at or above that value, and captures the image only after the animation ends.
     */
    public void start(final EditView mEditView, boolean sendExecutorService) {
        this.mEditView = mEditView;

        this.mSendExecutorService = sendExecutorService;

        final ImageData imageData = mAppManager.getImageData();
        ViewGroup parent = (ViewGroup) ((Activity) mAppManager.getContext()).findViewById(R.id.gl_layout);
        mSphericalView = (SphericalView) parent.getChildAt(0);

        mSphericalView.resetVelocities();

        if (imageData.isCroppedImage() == true) {
            // A cropped image keeps whatever orientation the activity already requested.
            mOrientation = ((Activity) mAppManager.getContext()).getRequestedOrientation();

            createScreenShot();

            mIsCroppedImage = true;
            // Scale and offsets that fit the image into the edit view, centered and keeping its
            // aspect ratio.
            RectF src = new RectF(0, 0, mImageWidth, mImageHeight);
            RectF dst = new RectF(0, 0, mEditView.getWidth(), mEditView.getHeight());
            Matrix m = new Matrix();
            m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            float p[] = new float[9];
            m.getValues(p);
            mScale = p[0];
            mTransX = p[2];
            mTransY = p[5];

            mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                public void run() {
                    mAppManager.setState(STATE_PORTRAIT);
                    mEditView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mIsCroppedImage = false;
            // Locks the current orientation, so rotating the device cannot resize the view during
            // editing: landscape becomes user landscape, and anything else becomes portrait.
            mOrientation = mAppManager.getContext().getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            ((Activity) mAppManager.getContext()).setRequestedOrientation(mOrientation);

            float[] values = mSphericalView.getRotationInfo();
            mRotationX = values[0];
            mRotationY = values[1];
            mViewAngleY = values[3];

            mViewWidth = mSphericalView.getWidth();
            mViewHeight = mSphericalView.getHeight();

            float zMax = 0.75f;
            float curZ, curRotX;
            curRotX = values[0];
            curZ = values[2];
            // When curZ is below 0.75, the image is captured at once with the current view.
            if (curZ < zMax) {
                createScreenShot();

                mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                    public void run() {
                        mAppManager.setState(STATE_PORTRAIT);
                        mEditView.setVisibility(View.VISIBLE);
                        // The flag is cleared before posting, so only one response is sent per
                        // start.
                        if (mSendExecutorService) {
                            mSendExecutorService = false;
                            mSphericalView.postDelayed(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               ((PE360) mAppManager.getContext()).sendExecutorResponse(BixbyApi.ResponseResults.SUCCESS);
                                                           }
                                                       }
                                    , 1500
                            );
                        }
                    }
                });
            } else {
                float toZ, toX;
                toX = curRotX;
                toZ = curZ;
                // For example, curZ 1.2 animates to 0.75; when it is exactly 0.75 the animation
                // targets the same value.
                if (curZ > zMax) {
                    toZ = zMax;
                }
                mSphericalView.animateTo(toX, toZ, new Runnable() {
                    public void run() {
                        // Rotation and view size are read again, because the animation changed
                        // them after they were first read.
                        float[] values = mSphericalView.getRotationInfo();

                        mRotationX = values[0];
                        mRotationY = values[1];
                        mViewAngleY = values[3];

                        mViewWidth = mSphericalView.getWidth();
                        mViewHeight = mSphericalView.getHeight();

                        createScreenShot();

                        mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                            public void run() {
                                mAppManager.setState(STATE_PORTRAIT);
                                mEditView.setVisibility(View.VISIBLE);
                                if (mSendExecutorService) {
                                    mSendExecutorService = false;
                                    mSphericalView.postDelayed(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                       ((PE360) mAppManager.getContext()).sendExecutorResponse(BixbyApi.ResponseResults.SUCCESS);
                                                                   }
                                                               }
                                            , 1500
                                    );
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Takes the pixels from the preview buffer for a cropped image, or from a bitmap rendered by
     * SphericalView otherwise. It sets the image size and fills the base, output and input buffers
     * plus the scratch buffer. A null bitmap leaves the earlier buffers in place.
     */
    private void createScreenShot() {
        final ImageData imageData = mAppManager.getImageData();

        Bitmap bmp;
        if (imageData.isCroppedImage()) {
            bmp = Bitmap.createBitmap(
                    imageData.getPreviewBuffer(), 0, imageData.getPreviewWidth(),
                    imageData.getPreviewWidth(), imageData.getPreviewHeight(),
                    Bitmap.Config.ARGB_8888);

        } else {
            bmp = mSphericalView.requestBitmap();
        }

        if (bmp != null) {
            mImageWidth = bmp.getWidth();
            mImageHeight = bmp.getHeight();
            mImageData = new int[mImageWidth * mImageHeight];
            mImageInputData = new int[mImageWidth * mImageHeight];
            bmp.getPixels(mImageData, 0, mImageWidth, 0, 0, mImageWidth, mImageHeight);
            mImageOutputData = Arrays.copyOf(mImageData, mImageData.length);
            mImageInputData = Arrays.copyOf(mImageData, mImageData.length);
            tmpBuffer = new int[mImageWidth * mImageHeight];

            // The pixels were already copied into int arrays, so the bitmap is not needed any
            // more.
            bmp.recycle();
        }
        mAppManager.requestDraw();
    }

    /**
     * Fits the image into the canvas, centered and keeping its aspect ratio, then draws the output
     * (or the input during a long press) and the face ovals in image coordinates under the same
     * transform. For example, an image of 2000x1000 on a 1000x1000 canvas gives a scale of 0.5,
     * transX 0 and transY 250.
     */
    public void drawEdit(Canvas c) {
        boolean croppedImage = mAppManager.getImageData().isCroppedImage();
        if (mOvalPaint == null) {
            mOvalPaint = new Paint();
            mOvalPaint.setStyle(Paint.Style.STROKE);
            mOvalPaint.setColor(Color.YELLOW);
            mOvalPaint.setStrokeWidth(5);
        }

        int[] imagedata;
        if(mIsLongClick) {
            imagedata = mImageInputData;
        }else {
            imagedata = mImageOutputData;
        }

        if (!croppedImage) {
            if (imagedata != null) {
                c.drawColor(Color.BLACK);
                long curTime = System.currentTimeMillis();

                RectF src = new RectF(0, 0, mImageWidth, mImageHeight);
                RectF dst = new RectF(0, 0, c.getWidth(), c.getHeight());
                Matrix m = new Matrix();
                m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                float p[] = new float[9];
                m.getValues(p);
                mScale = p[0];
                mTransX = p[2];
                mTransY = p[5];
                c.save();
                c.translate(mTransX, mTransY);
                c.scale(mScale, mScale);

                // During blur the output is copied in applyBlurEffect under this lock, so drawing
                // waits for that copy.
                if(mCurrState == PORTRAIT_BLUR){
                    synchronized (this) {
                        c.drawBitmap(imagedata, 0, mImageWidth, 0, 0,mImageWidth, mImageHeight, true, null);
                    }
                }else{
                    c.drawBitmap(imagedata, 0, mImageWidth, 0, 0,
                            mImageWidth, mImageHeight, true, null);
                }

                c.restore();
            }

            // Selected faces are outlined in yellow and the others in blue; the ovals are hidden
            // during a long press.
            if (mArcSoftOvals != null && !mIsLongClick) {
                c.save();
                c.translate(mTransX, mTransY);
                c.scale(mScale, mScale);
                for (Oval oval: mArcSoftOvals) {
                    if (oval.mSelected) {
                        mOvalPaint.setColor(Color.YELLOW);
                        c.drawOval(oval.boundary, mOvalPaint);
                    } else {
                        mOvalPaint.setColor(Color.BLUE);
                        c.drawOval(oval.boundary, mOvalPaint);
                    }
                }
                c.restore();
            }
        } else {
            if (imagedata != null) {
                long curTime = System.currentTimeMillis();

                RectF src = new RectF(0, 0, mImageWidth, mImageHeight);
                RectF dst = new RectF(0, 0, c.getWidth(), c.getHeight());
                Matrix m = new Matrix();
                m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                float p[] = new float[9];
                m.getValues(p);
                mScale = p[0];
                mTransX = p[2];
                mTransY = p[5];
                c.save();
                c.translate(mTransX, mTransY);
                c.scale(mScale, mScale);

                c.drawBitmap(imagedata, 0, mImageWidth, 0, 0,
                        mImageWidth, mImageHeight, true, null);
                if (mArcSoftOvals != null && !mIsLongClick) {
                    for (Oval oval : mArcSoftOvals) {
                        if (oval.mSelected) {
                            mOvalPaint.setColor(Color.YELLOW);
                        } else {
                            mOvalPaint.setColor(Color.BLUE);
                        }
                        c.drawOval(oval.boundary, mOvalPaint);
                    }
                }

                c.restore();
            }
        }
    }

    @Override
    public void onSmoothProgressChange(float progress) {
        // Empty body intentionally.
    }

    /**
     * Removing pending callbacks means only the latest step is applied: a fast drag from 1 to 5
     * can skip the steps in between.
     */
    @Override
    public void onProgressChange(final int progress) {
        mPreviewHandler.removeCallbacksAndMessages(null);

        mPreviewHandler.post(new Runnable() {
            public void run() {
                applyPreview(progress);
            }
        });
    }

    @Override
    public void onStartTrackingTouch() {
        // Empty body intentionally.
    }

    @Override
    public void onStopTrackingTouch() {
        // Empty body intentionally.
    }


    /**
     * A region around one face, in image pixels. mFaceRect is in patch-local coordinates and marks
     * where the edge fade reaches full opacity; bmp is the patch cut in doDone.
     */
    public class PortraitSaveRect extends RectF {
        public RectF mFaceRect;
        public Bitmap bmp;

        public void setBitmap(Bitmap rect_bitmap) {
            bmp = rect_bitmap;
        }
    }

    public class Oval {
        public RectF boundary = new RectF();
        public boolean mSelected = false;

        /**
         * w / 4 * 2 equals w / 2, so the ellipse box equals the given rect clipped to the image:
         * (10,20,110,220) gives a center of (60,120), half sizes of 50 and 100, and therefore
         * (10,20,110,220).
         */
        public void setBoundry(float left, float top, float right, float bottom) {
            float ctrX = (left + right) / 2, ctrY = (top + bottom) / 2;
            float w = right - left, h = bottom - top;
            boundary.setIntersect(new RectF(ctrX - w / 4 * 2, ctrY - h / 4 * 2, ctrX + w / 4 * 2, ctrY + h / 4 * 2),
                    new RectF(0, 0, mImageWidth, mImageHeight));
        }

        public void setSelected(boolean Selected) {
            mSelected = Selected;
        }
    }

    /**
     * Runs detection off the UI thread. With no faces it leaves the portrait state; otherwise it
     * builds ovals and save rects, marks the engine as loaded, and either frees everything or
     * starts the first effect.
     */
    private class InitPortrait extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (!initBeautyEngine()) {
                exitPortrait();
            } else {
                initCircles(false);
                mSaveRects = new PortraitSaveRect[mArcSoftOvals.length];

                for (int i = 0; i < mArcSoftOvals.length; i++) {
                    float ctrX, ctrY, w, h;
                    ctrX = mArcSoftOvals[i].boundary.centerX();
                    ctrY = mArcSoftOvals[i].boundary.centerY();
                    // The save rect is twice the oval's size around the same center: an oval of
                    // 100x120 centered at (300,200) gives (200,80,400,320) before clipping.
                    w = mArcSoftOvals[i].boundary.width() * 2;
                    h = mArcSoftOvals[i].boundary.height() * 2;
                    RectF result = new RectF(ctrX - w / 2, ctrY - h / 2, ctrX + w / 2, ctrY + h / 2);
                    mSaveRects[i] = new PortraitSaveRect();

                    mSaveRects[i].setIntersect(result, new RectF(0, 0, mImageWidth, mImageHeight));

                    // Each edge lies midway between the patch edge and the oval edge, in patch
                    // coordinates. With the oval (250,140,350,260) and the patch (200,80,400,320),
                    // this gives (25,30,175,210).
                    mSaveRects[i].mFaceRect = new RectF(
                            (mArcSoftOvals[i].boundary.left - mSaveRects[i].left) / 2,
                            (mArcSoftOvals[i].boundary.top - mSaveRects[i].top) / 2,
                            (mArcSoftOvals[i].boundary.right + mSaveRects[i].right) / 2 - mSaveRects[i].left,
                            (mArcSoftOvals[i].boundary.bottom + mSaveRects[i].bottom) / 2 - mSaveRects[i].top
                    );
                }

                mIsEngineLoaded = true;

                // When the user left portrait during detection, the resources are released; when
                // still in the plain portrait state, the first effect is started.
                if ((mAppManager.getState() & ~0xff) != STATE_PORTRAIT) {
                    freeResources();
                } else if (mAppManager.getState() == STATE_PORTRAIT) {
                    applyFirstEffect();
                }
            }
            return null;
        }
    }

    /**
     * Builds an oval and a hit rect for each face. On a fresh build it clears the selection and
     * selects every face; when isOrientationChanged is true it keeps the earlier selection and
     * marks those ovals again, skipping indices that no longer exist.
     */
    private void initCircles(boolean isOrientationChanged) {
        if (mPEBeautyFaceRects == null || mPEBeautyFaceRects.length <= 0) {
            mShowArcSoftCircle = false;
            numFaces = 0;
        } else {
            numFaces = mPEBeautyFaceRects.length;
            mNormalizedFaceRects = new RectF[numFaces];
            // The selection is cleared only on a fresh build with a list present; otherwise it is
            // left unchanged.
            if (isOrientationChanged || mSelectedFaces == null) {
            } else {
                mSelectedFaces.clear();
            }
            mArcSoftOvals = new Oval[mPEBeautyFaceRects.length];
            for (int i = 0; i < mPEBeautyFaceRects.length; i++) {
                if (mPEBeautyFaceRects[i] != null) {
                    mArcSoftOvals[i] = new Oval();
                    float x1 = mPEBeautyFaceRects[i].left;
                    float y1 = mPEBeautyFaceRects[i].top;
                    float x2 = mPEBeautyFaceRects[i].width();
                    float y2 = mPEBeautyFaceRects[i].height();
                    mArcSoftOvals[i].setBoundry(x1, y1, x1 + x2, y1 + y2);
                    Log.d(TAG, " mArcSoftOvals  " + x1 + " y1 = " + y1 + "  x2 = " + x2 + "  y2 = " + y2);
                    mNormalizedFaceRects[i] = new RectF(x1, y1, x1 + x2, y1 + y2);
                    if (mSelectedFaces != null) {
                        if (isOrientationChanged == false) {
                            mArcSoftOvals[i].setSelected(true);
                            mSelectedFaces.add(i);
                        } else {
                            mArcSoftOvals[i].setSelected(false);
                        }
                    }
                }
            }

            if (mSelectedFaces != null && isOrientationChanged) {
                for (int i = 0; i < mSelectedFaces.size(); i++) {
                    if (mArcSoftOvals != null && mArcSoftOvals.length > mSelectedFaces.get(i)) {
                        if (mArcSoftOvals[mSelectedFaces.get(i)] != null) {
                            mArcSoftOvals[mSelectedFaces.get(i)].setSelected(true);
                        }
                    }
                }
            }
        }
        mAppManager.requestDraw();
    }

    public int getPreviewWidth() {
        return mImageWidth;
    }

    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to recognize a tap.
     */
    long touchDownTime = System.currentTimeMillis();

    /**
     * An ACTION_UP that ends a long press only leaves comparison mode; any other ACTION_UP within
     * 500 ms of the down counts as a tap. Returns false, so the event is never consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            touchDownTime = System.currentTimeMillis();
        else if (mIsLongClick && event.getAction() == MotionEvent.ACTION_UP) {
            mIsLongClick = false;
            mSphericalView.onLongClickUp();

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            long upTime = System.currentTimeMillis();
            long diff = upTime - touchDownTime;
            if (diff < 500) {
                onSingleTap(event);
            }
        }
        return false;
    }

    /**
     * Taps are ignored until an image has been captured.
     */
    public boolean onSingleTap(MotionEvent e) {
        if (mImageOutputData != null) {
            float x = e.getX();
            float y = e.getY();
            handleFaceSelection(x, y);
        }
        return false;
    }


    /**
     * For a cropped image, view coordinates are first mapped into image pixels through the fit
     * rectangle; other taps are compared with the face rects unchanged. It then updates the
     * selection and makes the current output the new base.
     */
    private void handleFaceSelection(float x, float y) {
        if (mIsCroppedImage) {
            RectF prviewScreenSize = new RectF(0,0, mSphericalView.getWidth(), mSphericalView.getHeight());
            RectF src = new RectF(0, 0, mImageWidth, mImageHeight);
            RectF dst = new RectF(0, 0, mSphericalView.getWidth(), mSphericalView.getHeight());
            Matrix m = new Matrix();
            m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            float p[] = new float[9];
            m.getValues(p);
            m.mapRect(prviewScreenSize, src);

            // With a 1080x1920 view and a 1000x500 image, the fit rect is (0,690,1080,1230), so a
            // tap at (540,960) maps to (0.5,0.5) and then to (500,250).
            x = (x - prviewScreenSize.left) / prviewScreenSize.width();
            y = (y - prviewScreenSize.top) / prviewScreenSize.height();

            x = x * mImageWidth;
            y = y * mImageHeight;
        }
        int tappedFace = getSelectedFace(x, y);

        if (mSelectedFaces == null || mPEBeautyFaceRects == null) return;
        boolean endCase = false;
        // With 3 faces, selection {0,1,2} and a tap on 1 gives {1}; a tap on 2 gives {1,2}; a tap
        // on 1 again gives {2}; a tap on 2 then selects all.
        if (mSelectedFaces.size() == numFaces && tappedFace != -1) {
            mIsSelectFace = true;
            endCase = true;
            mSelectedFaces.clear();
            mSelectedFaces.add(tappedFace);
        } else if (mSelectedFaces.size() == 1 && tappedFace == mSelectedFaces.get(0)) {
            mIsSelectFace = true;
            endCase = true;
            mSelectedFaces.clear();
            if (mPEBeautyFaceRects == null) return;

            for (int i = 0; i < mPEBeautyFaceRects.length; i++) {
                mSelectedFaces.add(i);
            }
        } else if (tappedFace == -1) {
            endCase = true;
            mSelectedFaces.clear();
            if (mPEBeautyFaceRects == null) return;

            for (int i = 0; i < mPEBeautyFaceRects.length; i++) {
                mSelectedFaces.add(i);
            }
        }
        if (endCase == false) {
            mIsSelectFace = true;
            // The last selected face is never removed by the toggle, so at least one face stays
            // selected.
            if (mSelectedFaces.contains(tappedFace) && mSelectedFaces.size() > 1) {
                int index = mSelectedFaces.indexOf(tappedFace);
                mSelectedFaces.remove(index);
            } else if (!mSelectedFaces.contains(tappedFace)) {
                mSelectedFaces.add(tappedFace);
            }
        }

        Log.i(TAG, " The Selected faces are " + mSelectedFaces);
        reselectFaces();
        // The current output becomes the new base, and the slider resets to 0. Effects already
        // previewed are kept and further steps build on top of them. The copy waits for a preview
        // that is still running.
        synchronized (this) {
            System.arraycopy(mImageOutputData, 0, mImageData, 0, mImageData.length);
        }

        mSeekBar.setStateProgress(0);

        mAppManager.requestDraw();
    }

    /**
     * Returns the index of the first rect that contains the point, so where rects overlap the
     * lower index wins; returns -1 when none contains it or before detection.
     */
    private int getSelectedFace(float x, float y) {
        if (mNormalizedFaceRects != null) {
            for (int i = 0; i < mNormalizedFaceRects.length; i++) {
                if (mNormalizedFaceRects[i].contains(x, y)) {
                    return i;
                }
            }
            return -1;
        } else
            return -1;
    }


    /**
     * Clears every oval, then marks those in the selection so the outlines match mSelectedFaces.
     */
    private void reselectFaces() {
        if (mArcSoftOvals != null) {
            for (int i = 0; i < mArcSoftOvals.length; i++) {
                mArcSoftOvals[i].setSelected(false);
            }

            if (mSelectedFaces == null || mSelectedFaces.size() < 1) {
            } else {
                for (int i = 0; i < mSelectedFaces.size(); i++) {
                    mArcSoftOvals[mSelectedFaces.get(i)].setSelected(true);
                }
            }
        }
    }

    /**
     * DST_IN keeps the bitmap scaled by the paint's alpha. Each of the four gradients ramps from
     * transparent at one bitmap edge to opaque at the matching mFaceRect edge, and CLAMP keeps the
     * inside opaque. With mFaceRect.left at 25, alpha rises from 0 at x 0 to full at x 25.
     */
    private static void applyGradient(Bitmap bmp, RectF faceRect) {
        Paint framePaint = new Paint();
        Canvas can = new Canvas(bmp);

        framePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        framePaint.setShader(new LinearGradient(0, bmp.getHeight() / 2f,
                faceRect.left, bmp.getHeight() / 2, 0x00000000,
                0xff000000, Shader.TileMode.CLAMP));
        can.drawPaint(framePaint);

        framePaint.setShader(new LinearGradient(bmp.getWidth() / 2f, 0,
                bmp.getWidth() / 2f, faceRect.top, 0x00000000,
                0xff000000, Shader.TileMode.CLAMP));
        can.drawPaint(framePaint);

        framePaint.setShader(new LinearGradient(bmp.getWidth(), bmp.getHeight() / 2,
                faceRect.right, bmp.getHeight() / 2, 0x00000000,
                0xff000000, Shader.TileMode.CLAMP));
        can.drawPaint(framePaint);

        framePaint.setShader(new LinearGradient(bmp.getWidth() / 2, bmp.getHeight(),
                bmp.getWidth() / 2, faceRect.bottom, 0x00000000,
                0xff000000, Shader.TileMode.CLAMP));
        can.drawPaint(framePaint);
    }

    /**
     * The four face levels are sent to the engine through setProperty; iBlurLevel only drives the
     * Java blur and the save check.
     */
    public static class PortraitProperty {
        public int iSkinSoftenLevel = 0;
        public int iSkinBrightLevel = 0;
        public int iSlenderFaceLevel = 0;
        public int iEyeEnlargementLevel = 0;
        public int iBlurLevel = 0;
    }


    /**
     * Locks the outer instance so it never runs at the same time as applyPreview. It resets every
     * level to 0, detects faces again on the current base, and rebuilds the ovals with every face
     * selected, or leaves portrait when none are found.
     */
    private class ReInitPortrait extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            synchronized (Portrait.this) {
                // Skips the work while the first detection is still running or after freeResources
                // has run.
                if (!mIsEngineLoaded || mPortraitProperty == null || mPhotoEditorBeauty == null) {
                    return null;
                }
                // Cleared during detection, so doDone and another ReInitPortrait do nothing until
                // it finishes.
                mIsEngineLoaded = false;

                mPortraitProperty.iSkinSoftenLevel      = 0;
                mPortraitProperty.iSkinBrightLevel      = 0;
                mPortraitProperty.iSlenderFaceLevel     = 0;
                mPortraitProperty.iEyeEnlargementLevel  = 0;
                mPortraitProperty.iBlurLevel            = 0;


                mPhotoEditorBeauty.setProperty(mPortraitProperty.iSkinSoftenLevel,
                        mPortraitProperty.iSkinBrightLevel,
                        mPortraitProperty.iSlenderFaceLevel,
                        mPortraitProperty.iEyeEnlargementLevel);


                if (mPEBeautyFaceRects == null) {
                    return null;
                }
                // Convert the image to YUV for face detection
                final byte[] yuvData = Utils.convertARGBToYUV(mImageData, mImageWidth, mImageHeight);
                mPEBeautyFaceRects = null;

                for (int i = 0; i < check_face_orientation.length; i++) {
                    detected_face = mPhotoEditorBeauty.runFD(yuvData, mImageWidth, mImageHeight, check_face_orientation[i]);

                    if(detected_face>0)
                        break;
                }

                if (detected_face>0) {
                    addFaceRectFromEngine(detected_face);
                }

                if (mPEBeautyFaceRects == null || mPEBeautyFaceRects.length <= 0) {
                    mFaceDetected = false;
                    mShowArcSoftCircle = false;
                    exitPortrait();
                } else {
                    mFaceDetected = true;
                    initCircles(false);
                }

                mIsEngineLoaded = true;

                return null;
            }

        }
    }

    /**
     * Resets all five effect buttons to their plain description, then gives the current effect's
     * button the form built with the extra true argument.
     */
    private void updateContentDescription(int state) {
        ((Activity) mContext).findViewById(R.id.face_brightness).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.lightning)));
        ((Activity) mContext).findViewById(R.id.soften_face).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.smooth_skin)));
        ((Activity) mContext).findViewById(R.id.large_eyes).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.eyes)));
        ((Activity) mContext).findViewById(R.id.slim_face).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.face)));
        ((Activity) mContext).findViewById(R.id.blur).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.blur_face)));

        switch (state) {
            case PORTRAIT_BRIGHTEN:
                ((Activity) mContext).findViewById(R.id.face_brightness).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.lightning), true));
                break;
            case PORTRAIT_LARGE_EYE:
                ((Activity) mContext).findViewById(R.id.large_eyes).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.eyes), true));
                break;
            case PORTRAIT_SLIM_FACE:
                ((Activity) mContext).findViewById(R.id.slim_face).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.face), true));
                break;
            case PORTRAIT_SOFTEN_FACE:
                ((Activity) mContext).findViewById(R.id.soften_face).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.smooth_skin), true));
                break;
            case PORTRAIT_BLUR:
                ((Activity) mContext).findViewById(R.id.blur).setContentDescription(Utils.getContenDescriptionButton(mContext, Utils.getString(mContext, R.string.blur_face), true));
                break;
        }

    }

    /**
     * Sets the slider title again so it shows the string resource in the new language.
     */
    public void onLanguageChanged() {
        switch (mCurrState) {
            case PORTRAIT_BRIGHTEN:
                mSeekBar.setTitle(R.string.lightning);
                break;

            case PORTRAIT_SOFTEN_FACE:
                mSeekBar.setTitle(R.string.smooth_skin);
                break;

            case PORTRAIT_LARGE_EYE:
                mSeekBar.setTitle(R.string.eyes);
                break;

            case PORTRAIT_SLIM_FACE:
                mSeekBar.setTitle(R.string.face);
                break;

            case PORTRAIT_BLUR:
                mSeekBar.setTitle(R.string.blur_face);
                break;
        }
    }
}
