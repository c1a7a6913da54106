/*
 * Holds the image being edited at two sizes. One is a preview pixel buffer with a per-pixel mask
 * and an output buffer. The other is a full-size original that is stored through the file handler
 * and referred to by an integer id. setBuffers installs the preview and creates the first history
 * event. The job queued by onOriginalDecode later writes the original's id and size into that
 * event, so setBuffers must run before that job does. Preview changes start a background
 * ThumbLoader that redraws the thumbnail as a centre crop. Reloads of the original run as
 * BGThreadManager jobs, scheduled through a private HandlerThread.
 */
package com.sec.android.mimage.gear360editor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.util.Utils;

import java.util.Arrays;

public class ImageData implements DecodeTask.OnDecodeListener {

    /* Input */
    private Uri mUri;

    private AppManager mAppManager;
    private int[] mPreviewInputBuffer;
    /**
     * Sized to the input buffer's length and reallocated only when that length changes, not when
     * the dimensions change.
     */
    private int[] mPreviewOutputBuffer;
    /**
     * One byte per preview pixel, filled with 1 whenever it is recreated.
     */
    private byte[] mPreviewMaskBuffer;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int[] mOriginalData;
    private int mOriginalWidth;
    private int mOriginalHeight;
    private Bitmap mThumbnail;

    /**
     * -1 until the first original is written; onOriginalDecode uses it to choose between writing a
     * new entry and updating the existing one.
     */
    private int mOriginalDataId = -1;
    private int mOriginalMaskId = -1;

    private boolean isEdited = false;
    private boolean mIsCroppedImage = false;

    private ThumbLoader mThumbLoader;

    private String mFilePath;
    private boolean mIsPng = false;

    private BGThreadManager mThreadManager;

    private Context mContext;
    /**
     * Created in setBuffers with the preview pixels; the job queued by onOriginalDecode adds the
     * original's id and size to it.
     */
    private HistoryEvent firstEvent;
    private HandlerThread mHandlerThread;
    /**
     * Runs on mHandlerThread; updateOriginalFromFile posts its delayed polls here and
     * resetOriginal clears them.
     */
    private Handler mHandler;
    private static final String TAG = "PE360_ImageData";
    /**
     * True after onDecodeFinished and false again after onDecodeFailed; isDecodeSucess reports it.
     */
    private boolean mIsDecodeFinished = false;
    /**
     * True until setOriginalBuffer installs pixels; resetOriginal sets it back.
     */
    private boolean isOriginalReset = true;

    /**
     * The two constructors differ only in whether decoding reads a content Uri or a file path; the
     * other source field stays null.
     */
    public ImageData(Uri uri, Context context, AppManager appManager, BGThreadManager bgThreadManager) {
        this.mAppManager = appManager;
        this.mThreadManager = bgThreadManager;
        mUri = uri;
        this.mContext = context;
        new DecodeTask(mUri, mContext, this, this, mThreadManager).start();
        initHandler();
    }

    public ImageData(String filePath, Context context, AppManager appManager, BGThreadManager bgThreadManager) {
        this.mAppManager = appManager;
        this.mThreadManager = bgThreadManager;
        mFilePath = filePath;
        this.mContext = context;
        new DecodeTask(mFilePath, mContext, this, this, mThreadManager).start();
        initHandler();
    }

    private void initHandler() {
        mHandlerThread = new HandlerThread("imagedata");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * setPreviewBuffer runs before setThumbnail here. On the first call mThumbnail is still null,
     * so its reloadThumbnail does nothing and the given thumbnail is shown unchanged.
     */
    public void setBuffers(int[] previewBuffer, int previewWidth, int previewHeight, Bitmap thumbnail) {
        mAppManager.hideDummyView();
        setPreviewBuffer(previewBuffer, previewWidth, previewHeight, false, false);
        isEdited = false;
        setThumbnail(thumbnail);

        firstEvent = new HistoryEvent(mAppManager, false, false);
        firstEvent.setPreviewDataInstant(previewBuffer, previewWidth, previewHeight);

        mAppManager.getThreadManager().releaseOriginal();
        mAppManager.getHistoryManager().addHistoryEvent(firstEvent);
    }

    public void setThumbnail(Bitmap thumbnail) {
        mThumbnail = thumbnail;
        if (mAppManager != null) {
            mAppManager.onIconUpdated(mThumbnail);
        }
    }

    /**
     * Returns without change when there is no context or no buffer.
     */
    public void setPreviewBuffer(final int[] buffer, final int width, final int height, final boolean isCropped, final boolean isPng) {
        if (mContext == null || buffer == null) {
            return;
        }
        mIsCroppedImage = isCropped;
        mIsPng = isPng;
        Utils.log("PreviewBuffer size, width, height: " + buffer.length + "," + width + "," + height);
        mPreviewInputBuffer = buffer;

        // Create mask buffer for first run, or if new size
        if (mPreviewMaskBuffer == null || mPreviewWidth != width || mPreviewHeight != height) {
            mPreviewWidth = width;
            mPreviewHeight = height;
            mPreviewMaskBuffer = new byte[width * height];
            Arrays.fill(mPreviewMaskBuffer, (byte) 1);
        }

        // Create/re-create output array if new or different size
        if (mPreviewOutputBuffer == null || mPreviewOutputBuffer.length != mPreviewInputBuffer.length) {
            mPreviewOutputBuffer = new int[mPreviewInputBuffer.length];
        }
        mPreviewWidth = width;
        mPreviewHeight = height;

        // Listeners hear of the new preview before the thumbnail is redrawn from it in the
        // background.
        mAppManager.onPreviewUpdated();
        reloadThumbnail();
    }

    public boolean isCroppedImage() {
        return mIsCroppedImage;
    }

    /**
     * The width, height and data fields change at once, while storage and the history update wait
     * for the original job queue.
     */
    public void onOriginalDecode(final int[] data, final int width, final int height) {
        if (mContext == null) {
            return;
        }
        mOriginalWidth = width;
        mOriginalHeight = height;
        mOriginalData = data;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The first decode stores a new entry and keeps its id; later decodes overwrite
                // that same entry.
                if (mOriginalDataId == -1) {
                    mOriginalDataId = mAppManager.getFileHandler().writeOriginal(data, width, height);
                } else {
                    mAppManager.getFileHandler().update(data, mOriginalDataId);
                }

                byte[] maskArray = new byte[data.length];
                Arrays.fill(maskArray, (byte) 1);
                firstEvent.setOriginalData(mOriginalDataId, mOriginalWidth, mOriginalHeight);
                // The pixels are installed only if the user is still on the first event; otherwise
                // the current event keeps its own original.
                if (mAppManager.getHistoryManager().getCurrentEvent(0) == firstEvent) {
                    setOriginalBuffer(data, width, height);
                }
            }
        };
        mThreadManager.addOriginalJob(r);
    }

    /**
     * Clears the reset flag. Listeners are notified only when the app manager's service id is -1.
     */
    public void setOriginalBuffer(final int[] buffer, final int width, final int height) {
        if (mContext == null) {
            return;
        }
        isOriginalReset = false;
        mOriginalWidth = width;
        mOriginalHeight = height;
        mOriginalData = buffer;
        if (mAppManager != null && mAppManager.getServiceId() == -1) {
            mAppManager.onOriginalUpdated();
        }
    }

    public void updatePrivateFolderDetails() {
    }

    @Override
    public void onDecodeFinished(Bitmap bmp) {
        mIsDecodeFinished = true;
        Utils.log("onDecodeFinished: " + (bmp != null));
    }

    public boolean isDecodeSucess() {
        return mIsDecodeFinished;
    }

    @Override
    public void onDecodeFailed() {
        mIsDecodeFinished = false;
        Utils.log("onDecodeFailed...");
        ((PE360) mContext).onDecodeFailed();
    }

    /**
     * False when no AppManager is attached; otherwise true only while it is exiting.
     */
    @Override
    public boolean isExited() {
        return mAppManager != null && mAppManager.isExiting();
    }

    public Bitmap getThumbnail() {
        return this.mThumbnail;
    }

    public int[] getPreviewBuffer() {
        return mPreviewInputBuffer;
    }

    public byte[] getPreviewMaskBuffer() {
        return mPreviewMaskBuffer;
    }

    public void setPreviewMaskBuffer(byte[] maskBuffer) {
        this.mPreviewMaskBuffer = maskBuffer;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getOriginalBufferId() {
        return mOriginalDataId;
    }

    public int getOriginalMaskId() {
        return mOriginalMaskId;
    }

    public int getOriginalWidth() {
        return mOriginalWidth;
    }

    public int getOriginalHeight() {
        return mOriginalHeight;
    }

    public int[] getOriginalBuffer() {
        return mOriginalData;
    }

    /**
     * Cancels any earlier loader so that only the latest preview is drawn. It needs an existing
     * thumbnail, whose size sets the output size.
     */
    public void reloadThumbnail() {
        if (mContext != null && mThumbnail != null) {
            if (mThumbLoader != null) {
                mThumbLoader.cancel(true);
            }
            mThumbLoader = new ThumbLoader();
            mThumbLoader.execute();
        }
    }

    /**
     * Draws straight into mThumbnail on a background thread and sends the icon update from that
     * thread.
     */
    class ThumbLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Restore thumbnail bitmap to mutable
            if (!mThumbnail.isMutable()) {
                Bitmap tmp = mThumbnail;
                mThumbnail = tmp.copy(Bitmap.Config.ARGB_8888, true);
                tmp.recycle();
            }

            if (mPreviewWidth < 1 || mPreviewHeight < 1) {
                return null;
            }
            mThumbnail.eraseColor(Color.TRANSPARENT);
            long time = System.currentTimeMillis();
            Bitmap tmp = Bitmap.createBitmap(mPreviewWidth, mPreviewHeight, Bitmap.Config.ARGB_8888);
            tmp.eraseColor(Color.TRANSPARENT);
            // Gives up if the buffer length no longer matches the dimensions, as when the preview
            // is replaced while this runs.
            if (mPreviewInputBuffer.length == mPreviewWidth * mPreviewHeight && tmp.getWidth() == mPreviewWidth && tmp.getHeight() == mPreviewHeight) {
                try {
                    tmp.setPixels(mPreviewInputBuffer, 0, mPreviewWidth, 0, 0, mPreviewWidth, mPreviewHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                    tmp.recycle();
                    return null;
                }
            } else {
                tmp.recycle();
                return null;
            }
            Canvas canvas = new Canvas(mThumbnail);
            int thumbWidth = mThumbnail.getWidth();
            int thumbHeight = mThumbnail.getHeight();
            Rect r;
            // Crops the preview to the thumbnail's aspect ratio around its centre. Example: a
            // 2000x1000 preview and a 100x100 thumbnail give width 1000*100/100 = 1000 and r =
            // (500,0,1500,1000). A 1000x2000 preview gives t = 1000 and r = (0,500,1000,1500).
            if ((float) mPreviewWidth / mPreviewHeight > (float) thumbWidth / thumbHeight) {
                int width = mPreviewHeight * thumbWidth / thumbHeight;
                r = new Rect((mPreviewWidth - width) / 2, 0, (mPreviewWidth + width) / 2, mPreviewHeight);
            } else {
                int t = mPreviewWidth * thumbHeight / thumbWidth;
                r = new Rect(0, (mPreviewHeight - t) / 2, mPreviewWidth, (mPreviewHeight + t) / 2);
            }
            // Scales the cropped area to fill the whole thumbnail.
            canvas.drawBitmap(tmp, r, new Rect(0, 0, thumbWidth, thumbHeight), null);
            Utils.log("Time to update thumbnail: " + (System.currentTimeMillis() - time) + " ms");
            if (mAppManager != null) {
                mAppManager.onIconUpdated(mThumbnail);
            }
            tmp.recycle();
            return null;
        }
    }

    public boolean isEdited() {
        return this.isEdited;
    }

    public void resetEdited() {
        this.isEdited = false;
    }

    public String getFilePath() {
        return this.mFilePath;
    }

    public boolean isPng() {
        return mIsPng;
    }

    /**
     * Passes the current mOriginalData array to the file handler with the event's id, then adopts
     * that event's size and id. Unlike setOriginalBuffer, it does not notify listeners or clear
     * the reset flag.
     */
    public void loadOriginal(HistoryEvent currEvent) {
        Log.i("pe360", "ImageData:: loadOriginal...");
        mAppManager.getFileHandler().getOriginalIntArray(currEvent.getOriginalId(), mOriginalData);
        mOriginalWidth = currEvent.getOriginalWidth();
        mOriginalHeight = currEvent.getOriginalHeight();
        setOriginalId(currEvent.getOriginalId());
    }

    public void onDestroy() {
        // A loader still queued would draw from the buffers released below; cancelling drops
        // it, and discards the outcome of one already running.
        if (mThumbLoader != null) {
            mThumbLoader.cancel(true);
        }
        mPreviewMaskBuffer = null;
        mPreviewInputBuffer = null;
        mOriginalData = null;
        if (mThumbnail != null && !mThumbnail.isRecycled()) {
            mThumbnail.recycle();
        }
        mThumbnail = null;
        // quitSafely lets messages already due run and drops delayed ones, such as a pending
        // reload poll.
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mHandlerThread.quitSafely();
        }
    }

    public int[] getPreviewOutputBuffer() {
        return mPreviewOutputBuffer;
    }

    public void setOriginalDimensions(int mOriginalWidth, int mOriginalHeight) {
        this.mOriginalWidth = mOriginalWidth;
        this.mOriginalHeight = mOriginalHeight;
    }

    public void setOriginalId(int mOriginalDataId) {
        this.mOriginalDataId = mOriginalDataId;
    }

    public void setEdited() {
        this.isEdited = true;
    }

    /**
     * Notifies listeners, drops every pending reload poll, and marks the original as reset until
     * setOriginalBuffer runs again.
     */
    public void resetOriginal() {
        mAppManager.onOriginalUpdated();
        mHandler.removeCallbacksAndMessages(null);
        isOriginalReset = true;
    }

    public boolean isOriginalReset() {
        return isOriginalReset;
    }

    /**
     * After a reset, this waits 1000 ms. It then polls every 500 ms while an original job is
     * running, and finally queues a job that reloads the current event's original.
     */
    public void updateOriginalFromFile() {
        if (mContext != null) {
            resetOriginal();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mContext != null) {
                        // The running check and the enqueue happen under the thread manager's
                        // monitor, so no other caller holding that monitor can start or queue a
                        // job between them.
                        synchronized (mAppManager.getThreadManager()) {
                            if (mAppManager.getThreadManager().isOriginalRunning()) {
                                mHandler.postDelayed(this, 500);
                            } else {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Resets again on the worker thread, which also clears any
                                        // polls posted in the meantime.
                                        resetOriginal();
                                        HistoryEvent currEvent = mAppManager.getHistoryManager().getCurrentEvent(0);
                                        if (currEvent != null) {
                                            mAppManager.getFileHandler().getOriginalIntArray(currEvent.getOriginalId(), mOriginalData);
                                            setOriginalId(currEvent.getOriginalId());
                                            if (mOriginalData != null) {
                                                // Falls back to the last known size when the event
                                                // reports a non-positive width or height.
                                                int width = currEvent.getOriginalWidth() > 0 ? currEvent.getOriginalWidth() : mOriginalWidth;
                                                int height = currEvent.getOriginalHeight() > 0 ? currEvent.getOriginalHeight() : mOriginalHeight;
                                                // Installs the pixels only if the current event has
                                                // not changed during the read.
                                                if (currEvent == mAppManager.getHistoryManager().getCurrentEvent(0)) {
                                                    setOriginalBuffer(mOriginalData, width, height);
                                                }
                                            }
                                        }
                                    }
                                };
                                mAppManager.getThreadManager().addOriginalJob(r);
                            }
                        }
                    }
                }
            }, 1000);
        }
    }
}
