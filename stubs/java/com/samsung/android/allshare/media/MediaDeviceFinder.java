/*
 * Stand-in for the nearby-devices SDK's media device finder (com.samsung.android.allshare.media.MediaDeviceFinder).
 * There is no network search: it finds one image viewer on this machine.
 */
package com.samsung.android.allshare.media;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.ERROR;

public abstract class MediaDeviceFinder extends DeviceFinder {

    private static final String LOCAL_VIEWER_ID = "local-image-viewer";
    private static final String LOCAL_VIEWER_NAME = "This machine";

    /**
     * The first refresh finds the local viewer and tells the listener, on the main looper;
     * later ones find nothing new.
     */
    @Override
    public synchronized void refresh() {
        if (!mDevices.isEmpty()) {
            return;
        }
        final ImageViewer viewer = new ImageViewer(LOCAL_VIEWER_ID, LOCAL_VIEWER_NAME) { };
        mDevices.add(viewer);
        final IDeviceFinderEventListener listener = mListener;
        if (listener != null && mListenerType == Device.DeviceType.DEVICE_IMAGEVIEWER) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceAdded(Device.DeviceType.DEVICE_IMAGEVIEWER, viewer, ERROR.SUCCESS);
                }
            });
        }
    }
}
