/*
 * Stand-in for the nearby-devices SDK's image viewer device (com.samsung.android.allshare.media.ImageViewer).
 * The viewer is on this machine: show records which file it was asked to show, and results come
 * back asynchronously on the main looper, as the real device's do.
 */
package com.samsung.android.allshare.media;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.Item;

import java.io.File;

public abstract class ImageViewer extends Device {

    public enum ImageViewerState { STOPPED, SHOWING, CONTENT_CHANGED }

    public interface IImageViewerEventListener {
        void onDeviceChanged(ImageViewerState state, ERROR error);
    }

    public interface IImageViewerResponseListener {
        void onGetStateResponseReceived(ImageViewerState state, ERROR error);

        void onShowResponseReceived(Item item, ContentInfo contentInfo, ERROR error);

        void onStopResponseReceived(ERROR error);
    }

    private static volatile String sShownPath;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile ImageViewerState mState = ImageViewerState.STOPPED;
    private volatile IImageViewerEventListener mEventListener;
    private volatile IImageViewerResponseListener mResponseListener;

    public ImageViewer(String id, String name) {
        super(DeviceType.DEVICE_IMAGEVIEWER, id, name, null);
    }

    /**
     * The path of the file last shown by any viewer, or null when nothing has been shown.
     */
    public static String getShownPath() {
        return sShownPath;
    }

    public ImageViewerState getViewerState() {
        return mState;
    }

    public void setEventListener(IImageViewerEventListener listener) {
        mEventListener = listener;
    }

    public void setResponseListener(IImageViewerResponseListener listener) {
        mResponseListener = listener;
    }

    /**
     * Shows the item's file. A missing item or a file that cannot be read is answered with
     * INVALID_ARGUMENT and changes nothing.
     */
    public void show(final Item item, final ContentInfo contentInfo) {
        final boolean readable = item != null && new File(item.getFilePath()).canRead();
        if (readable) {
            sShownPath = item.getFilePath();
            mState = ImageViewerState.SHOWING;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (readable) {
                    notifyState(ImageViewerState.SHOWING);
                }
                IImageViewerResponseListener listener = mResponseListener;
                if (listener != null) {
                    listener.onShowResponseReceived(item, contentInfo,
                            readable ? ERROR.SUCCESS : ERROR.INVALID_ARGUMENT);
                }
            }
        });
    }

    public void stop() {
        mState = ImageViewerState.STOPPED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyState(ImageViewerState.STOPPED);
                IImageViewerResponseListener listener = mResponseListener;
                if (listener != null) {
                    listener.onStopResponseReceived(ERROR.SUCCESS);
                }
            }
        });
    }

    private void notifyState(ImageViewerState state) {
        IImageViewerEventListener listener = mEventListener;
        if (listener != null) {
            listener.onDeviceChanged(state, ERROR.SUCCESS);
        }
    }
}
