/*
 * Hands the current image to an external retouching activity for sticker decoration, then applies
 * the stickers it returns. start reads the sphere's rotation and view size into fields, may first
 * animate the sphere, and then calls launchDecoration. launchDecoration sends either a JPEG of a
 * cropped image or the path of the preview's ARGB file with the sphere geometry, and starts the
 * activity for a result. saveDecoration draws the returned stickers into the preview buffer,
 * records a HistoryEvent, and for sphere images queues a background job that repeats the
 * decoration on the full-size original. getStickerIntArray reads each sticker's raw pixel file.
 */
package com.sec.android.mimage.gear360editor.states.decoration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.photoretouching.Decoration.StickerInfo;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class Decoration {

    private static final String TAG = "PE360_Decoration";
    private static final String DEC_TMP_PATH = "/.collage_temp.jpg";
    public static final String COMPONENT_NAME = "com.sec.android.mimage.photoretouching";

    /**
     * Working folder under external storage that holds the temporary JPEG sent to the retouching
     * activity.
     */
    private static final String DEC_TMP_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/._lpetemp";
    /**
     * Sticker pixel files are named stickers plus the id plus .raw, so id 3 resolves to the
     * deco_stickers folder's stickers3.raw.
     */
    private static final String FILE_DIR = Environment.getExternalStorageDirectory() + "/deco_stickers";
    private static final String EXT = ".raw";
    private static final String TMP = "tmp", TMP_STICKERS = "stickers";

    /**
     * Values read from SphericalView.getRotationInfo, indices 0 to 3, with the view size. Both
     * start and saveDecoration refresh them.
     */
    private float mRotationX, mRotationY, mRotationZ, mViewAngleY;
    private int mViewWidth, mViewHeight;
    private AppManager mAppManager;
    private Bitmap mScreenBitmap;
    private SphericalView mSphericalView;
    /**
     * Set by start and cleared by launchDecoration, so at most one executor response is posted per
     * call to start.
     */
    private boolean mSendExecutorService;

    public Decoration(AppManager appManager) {
        mAppManager = appManager;
    }

    public void start(boolean sendExecutorService) {
        mSendExecutorService = sendExecutorService;
        ImageData imageData = mAppManager.getImageData();
        // The first child of gl_layout must be the SphericalView, or this cast throws
        // ClassCastException.
        ViewGroup layout = (ViewGroup) ((Activity) mAppManager.getContext()).findViewById(R.id.gl_layout);
        mSphericalView = (SphericalView) layout.getChildAt(0);
        mSphericalView.resetVelocities();

        // Cropped images need no sphere geometry, so they go straight to launch without reading
        // rotation.
        if (imageData.isCroppedImage()) {
            launchDecoration();
        } else {
            float[] values = mSphericalView.getRotationInfo();

            mRotationX = values[0];
            mRotationY = values[1];
            mRotationZ = values[2];
            mViewAngleY = values[3];

            mViewWidth = mSphericalView.getWidth();
            mViewHeight = mSphericalView.getHeight();

            final float baseViewAngle = 0;
            final float baseRotX = values[0];
            final float baseRotZ = values[2];

            float toX = baseRotX;
            // toZ is the smaller of rotZ and 0. If rotZ is -0.2, the activity launches at once. If
            // rotZ is 0.4, or exactly 0, the sphere animates to Z 0 first.
            float toZ = baseRotZ > baseViewAngle ? baseViewAngle : baseRotZ;
            if (baseRotZ < baseViewAngle) {
                launchDecoration();
            } else {
                // Bring the sphere back to the base zoom before handing off the image
                mSphericalView.animateTo(toX, toZ, new Runnable() {
                    @Override
                    public void run() {
                        // The animation changed the rotation, so the values are read again before
                        // launching. The intent later reads getRotationInfo again itself.
                        float[] values = mSphericalView.getRotationInfo();
                        mRotationX = values[0];
                        mRotationY = values[1];
                        mRotationZ = values[2];
                        mViewAngleY = values[3];

                        mViewWidth = mSphericalView.getWidth();
                        mViewHeight = mSphericalView.getHeight();

                        mSphericalView.updateEnableZoomButtons();

                        launchDecoration();
                    }
                });
            }
        }

    }

    /**
     * Writes the image to a temp file or names its preview file, builds an explicit intent for the
     * PhotoRetouching activity, and starts it only if the activity resolves.
     */
    private void launchDecoration() {
        ImageData imageData = mAppManager.getImageData();

        if (imageData.isCroppedImage()) {
            // Wraps the ARGB preview buffer with a row stride equal to its width. The buffer must
            // hold at least width times height ints.
            mScreenBitmap = Bitmap.createBitmap(imageData.getPreviewBuffer(), 0,
                    imageData.getPreviewWidth(), imageData.getPreviewWidth(), imageData.getPreviewHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        boolean delStatus = false;

        // Remove a plain file occupying the folder path
        if ((new File(DEC_TMP_FOLDER).exists()) && (new File(DEC_TMP_FOLDER).isFile())) {
            File delFile = new File(DEC_TMP_FOLDER);
            delStatus = delFile.delete();
            Log.d("Decoration_360", " delStatus = " + delStatus);
        }

        // Create new folder
        boolean mkStatus = false;

        if (!(new File(DEC_TMP_FOLDER).exists())) {
            mkStatus = (new File(DEC_TMP_FOLDER)).mkdirs();
            Log.d("Decoration_360", " mkStatus = " + mkStatus);
        }

        // Delete existing file
        if ((new File(DEC_TMP_FOLDER + DEC_TMP_PATH)).exists()) {
            delStatus = (new File(DEC_TMP_FOLDER + DEC_TMP_PATH)).delete();
            Log.d("Decoration_360", " delStatus = " + delStatus);
        }

        File f = new File(DEC_TMP_FOLDER + DEC_TMP_PATH);
        boolean started = false;

        try {
            Intent in = new Intent();
            in.setClassName(COMPONENT_NAME,
                    COMPONENT_NAME + ".PhotoRetouching");
            in.putExtra("service", "decoration_360");

            // Cropped images are sent as a quality-100 JPEG. Sphere images are sent as the preview
            // ARGB file path, its size and the float array from getRotationInfo.
            if (imageData.isCroppedImage()) {
                FileOutputStream fos = new FileOutputStream(f);
                mScreenBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                in.putExtra("filepath", f.getAbsolutePath());
            } else {
                HistoryEvent currentEvent = mAppManager.getHistoryManager().getCurrentEvent(0);

                // With no current history event, no image extras are added, but the activity is
                // still started.
                if (currentEvent != null) {
                    int previewId = currentEvent.getPreviewId();
                    String previewPath = mAppManager.getFileHandler().getPath(previewId);

                    // If the event's preview file is gone, the in-memory preview buffer is written
                    // again under a new id and that path is sent instead.
                    if (!(new File(previewPath)).exists()) {
                        previewId = mAppManager.getFileHandler().writePreview(imageData.getPreviewBuffer());
                        previewPath = mAppManager.getFileHandler().getPath(previewId);
                        Log.d(TAG, " argb path error handled " + previewPath);
                    }

                    in.putExtra("argb_path", previewPath);
                    in.putExtra("argb_width", mAppManager.getImageData().getPreviewWidth());
                    in.putExtra("argb_height", mAppManager.getImageData().getPreviewHeight());
                    in.putExtra("sphere_geometry", mSphericalView.getRotationInfo());
                    Log.i(TAG, "sending argb path: " + previewPath);
                }
            }

            PackageManager mpm = ((Activity) mAppManager.getContext()).getPackageManager();
            // The check before startActivityForResult keeps a missing retouching app from
            // throwing. The user sees a toast instead.
            List<ResolveInfo> mlist = mpm.queryIntentActivities(in, 0);
            if (mlist.size() > 0) {
                ((Activity) mAppManager.getContext()).startActivityForResult(in, AppManager.REQ_CODE_DECORATION);
                started = true;
            } else {
                Log.d("Activity Not Found !", "");
                Toast.makeText((Activity) mAppManager.getContext(), mAppManager.getContext().getResources().getString(R.string.unable_to_find_application_to_perform_this_action), Toast.LENGTH_LONG).show();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(mSendExecutorService) {
            // Cleared first so the executor response is sent once per start; it is posted 5
            // seconds later, and is a failure when the editor was not started.
            mSendExecutorService = false;
            final BixbyApi.ResponseResults result = started ? BixbyApi.ResponseResults.SUCCESS : BixbyApi.ResponseResults.FAILURE;
            mSphericalView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((PE360) mAppManager.getContext()).sendExecutorResponse(result);
                }
            }, 5000L);
        }
    }

    /**
     * Memory-maps the file read-only and reads it as ints in the ByteBuffer default big-endian
     * order. A 40,000-byte file gives 10,000 ints, enough for a 100 by 100 sticker, and trailing
     * bytes that don't fill an int are dropped. Returns null when the file can't be opened or
     * mapped.
     */
    public static int[] getStickerIntArray(int fileID) {

        String stickerPath = FILE_DIR + "/" + TMP_STICKERS + fileID + EXT;

        IntBuffer intBuf = null;
        int[] array = null;
        FileChannel fc = null;
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(stickerPath, "r");
            try {

                fc = raf.getChannel();
                ByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
                        fc.size());

                intBuf = mbb.asIntBuffer();
                array = new int[intBuf.remaining()];
                intBuf.get(array);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The channel and the file are closed whether or not the read succeeded. A close
                // error is only logged.
                try {
                    if (fc != null)
                        fc.close();
                    if (raf != null)
                        raf.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Applies the stickers returned by the retouching activity. stickersInfo and stickerFilesInfo
     * are parallel lists matched by index. previewRect is where the preview sat in the editor's
     * coordinates. Nothing happens if start has not run, because mSphericalView is still null.
     */
    public void saveDecoration(ArrayList<StickerInfo> stickersInfo, ArrayList<Integer> stickerFilesInfo, RectF previewRect) {
        if(mSphericalView != null) {
            float[] values = mSphericalView.getRotationInfo();

            mRotationX = values[0];
            mRotationY = values[1];
            mRotationZ = values[2];
            mViewAngleY = values[3];

            mViewWidth = mSphericalView.getWidth();
            mViewHeight = mSphericalView.getHeight();

            // These are final copies taken now, so the background job uses this geometry even if
            // the fields change before it runs.
            final float rotX = mRotationX;
            final float rotY = mRotationY;
            final float rotZ = mRotationZ;
            final float viewAngleY = mViewAngleY;
            final int viewWidth = mViewWidth;
            final int viewHeight = mViewHeight;

            final ImageData data = mAppManager.getImageData();
            data.resetOriginal();

            // This is the event before decoration. The background job loads its original, so the
            // stickers are applied on top of the state the user saw.
            HistoryEvent currentEvent = mAppManager.getHistoryManager().getCurrentEvent(0);
            final HistoryEvent event = new HistoryEvent(mAppManager, data.isCroppedImage(), data.isPng());
            if (data.isCroppedImage()) {
                Bitmap bmpOverlay = Bitmap.createBitmap(data.getPreviewWidth(), data.getPreviewHeight(), Bitmap.Config.ARGB_8888);
                int previewWidth = data.getPreviewWidth(), previewHeight = data.getPreviewHeight();

                bmpOverlay.setPixels(data.getPreviewBuffer(), 0, previewWidth, 0, 0, previewWidth, previewHeight);

                float actualWidth=previewRect.width();
                float actualHeight=previewRect.height();
                Canvas canvas = new Canvas(bmpOverlay);
                for(int i=0;i<stickersInfo.size();i++) {
                    StickerInfo info = stickersInfo.get(i);
                    float[] size = info.getSize();
                    // Maps editor coordinates to preview pixels. With a previewRect 500 wide and a
                    // preview 2000 wide, a sticker 100 wide becomes 400, and a center 250 past
                    // previewRect.left gives transX 1000.
                    float width = (size[0]/actualWidth)*previewWidth;
                    float height = (size[1]/actualHeight)*previewHeight;
                    float[] center = info.getCenter();
                    float transX = ((center[0] - previewRect.left) / actualWidth) * previewWidth;
                    float transY = ((center[1] - previewRect.top) / actualHeight) * previewHeight;
                    // The angle is converted from radians to degrees for Matrix.postRotate, so π/2
                    // becomes 90.
                    float angle = (float)((info.getAngle() * 180) / Math.PI);
                    int alpha = 255;

                    // The bitmap takes the sticker's own pixel size. Its raw file must hold at
                    // least width times height ints, or setPixels throws.
                    Bitmap tmp = Bitmap.createBitmap(info.getBitmapWidth(), info.getBitmapHeight(), Bitmap.Config.ARGB_8888);
                    int[] stickerPixels = getStickerIntArray(stickerFilesInfo.get(i).intValue());

                    // A sticker file that can't be read leaves its bitmap transparent.
                    if (alpha == 255 && stickerPixels != null) {
                        tmp.setPixels(stickerPixels, 0, tmp.getWidth(), 0, 0, tmp.getWidth(), tmp.getHeight());
                    }
                    Matrix matrix = new Matrix();
                    float scaleWidth = width/tmp.getWidth();
                    float scaleHeight= height/tmp.getHeight();
                    // The post operations apply in call order. The sticker is scaled to its target
                    // size, moved so its center sits at transX, transY, and then rotated about
                    // that center.
                    matrix.postScale(scaleWidth,scaleHeight);
                    matrix.postTranslate(transX-(width)/2,transY-(height)/2);
                    matrix.postRotate(angle,transX,transY);
                    canvas.drawBitmap(tmp,matrix,null);

                    // Each temporary sticker bitmap is freed right after drawing, so only one
                    // exists at a time.
                    tmp.recycle();
                }


                // Copies the composited overlay back into the existing preview buffer in place,
                // with stride equal to the preview width.
                bmpOverlay.getPixels(data.getPreviewBuffer(), 0, data.getPreviewWidth(), 0, 0, data.getPreviewWidth(), data.getPreviewHeight());

                data.setEdited();
                event.setPreviewData(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight());
                mAppManager.getHistoryManager().addHistoryEvent(event);
                data.setPreviewBuffer(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(),
                        true, data.isPng());

            } else {
                // Sphere images can't be composited flatly. SphericalView projects the stickers
                // into the preview using the geometry captured above.
                mSphericalView.saveDecorationPreview(stickersInfo, stickerFilesInfo, previewRect, rotX, rotY, rotZ, viewAngleY, viewWidth, viewHeight);
                data.setPreviewBuffer(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(),
                        false, false);
                data.setEdited();
                event.setPreviewData(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight());
                event.setLinkInfo(mAppManager.getLinkManager().getRootLink());
                mAppManager.getHistoryManager().addHistoryEvent(event);

                // Repeats the decoration on the full-resolution original off the UI thread, then
                // stores the result as this event's original.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The buffer may hold another event's original, so the pre-decoration
                        // original is loaded first.
                        if (data.getOriginalBufferId() != currentEvent.getOriginalId()) {
                            data.loadOriginal(currentEvent);
                        }

                        mSphericalView.saveDecorationOriginal(stickersInfo, stickerFilesInfo, previewRect, rotX, rotY, rotZ, viewAngleY, viewWidth, viewHeight);

                        // Stops before writing anything if the app is closing or no original could
                        // be loaded. The event then keeps no original id.
                        if (mAppManager.isExiting() || data.getOriginalBuffer() == null) return;

                        event.setOriginalDimensions(data.getOriginalWidth(), data.getOriginalHeight());
                        data.setOriginalDimensions(data.getOriginalWidth(), data.getOriginalHeight());

                        int originalId = mAppManager.getFileHandler()
                                .writeOriginal(data.getOriginalBuffer(), data.getOriginalWidth(), data.getOriginalHeight());
                        event.setOriginalId(originalId);
                        // The buffer now holds this original, so it takes the new id either way;
                        // a later job or a save then reloads the current event's original.
                        data.setOriginalId(originalId);

                        // Installs the new original only if this event is still current. If an
                        // undo or another edit has moved history on meanwhile, it is not announced.
                        if (mAppManager.getHistoryManager().getCurrentEvent(0) == event) {
                            data.setOriginalBuffer(data.getOriginalBuffer(), data.getOriginalWidth(), data.getOriginalHeight());
                        }

                        mSphericalView.requestRender();
                    } };

                // The job goes through the thread manager's original-job queue instead of running
                // here.
                mAppManager.getThreadManager().addOriginalJob(r);
            }

            // Both paths add a history event, so the undo and redo menu state is refreshed on the
            // UI thread.
            mAppManager.getThreadManager().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAppManager.updateMenuUndoRedo();
                }
            });

        }

    }

}
