/*
 * Finds AllShare image-viewer devices on the local network and shows a local image file on one the
 * user picks. The first refresh connects to the AllShare service asynchronously. Once the provider
 * exists, a device-finder listener keeps mDevices in step with viewers as they appear and vanish,
 * and notifies a weakly held OnDeviceChangedListener. changePlayer picks a viewer by ID, attaches
 * state and response listeners, and hands it to playImage, which stores a PlayInfo and runs
 * PlayerThread to build the item and call show. mViewer, mViewerOnPlaying and
 * mIsViewerShowRequested are shared by the caller, the player thread and SDK callbacks.
 */
package com.sec.android.mimage.gear360editor.nearby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.ServiceConnector;
import com.samsung.android.allshare.ServiceProvider;
import com.samsung.android.allshare.extension.DeviceChecker;
import com.samsung.android.allshare.media.ContentInfo;
import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.allshare.media.MediaDeviceFinder;
import com.samsung.android.allshare.media.MediaServiceProvider;
import com.sec.android.mimage.gear360editor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NearbyClient {

    private static final String TAG = "PE360DIT_NearbyClient";

    public static final String NEARBY_CACHE_PREFIX = "nearby_cache";

    private MediaDeviceFinder mDeviceFinder;
    private MediaServiceProvider mServiceProvider;
    /**
     * Every access locks on this list itself, because finder callbacks add and remove entries
     * while callers copy or rebuild it.
     */
    private ArrayList<Device> mDevices;
    /**
     * Latest viewer and file pair requested; PlayerThread reads it when it runs, so a newer
     * request replaces an older one that has not run yet.
     */
    private PlayInfo mPlayInfo;
    private PlayerThread mPlayerThread;
    /**
     * Viewer last handed a show request; cleared when its content changes, when it disconnects or
     * when the user switches back.
     */
    private ImageViewer mViewer;
    /**
     * True from the show call until its response arrives; while true, playImage does not notify a
     * live player thread.
     */
    private boolean mIsViewerShowRequested;
    private boolean mViewerOnPlaying = false;
    /**
     * Set when the service reports ENABLED; onDeleted uses it to choose between reconnecting and
     * dropping the provider.
     */
    private boolean mUseAsf = false;
    /**
     * Held weakly so the client never keeps an Activity alive; it is the constructor's context when
     * that is an Activity, so the disconnect dialog can show.
     */
    private WeakReference<Activity> mWeakActivity = new WeakReference<>(null);
    private final Context mContext;

    public NearbyClient(Context context) {
        mDevices = new ArrayList<Device>();
        mContext = context;
        mWeakActivity = new WeakReference<>(context instanceof Activity ? (Activity) context : null);
    }

    /**
     * Held weakly, so registering never keeps the listener alive; once it is collected,
     * notifications are silently dropped.
     */
    private WeakReference<OnDeviceChangedListener> mDeviceChangedListenerRef = new WeakReference<>(null);

    public void setOnDeviceChangedListener(OnDeviceChangedListener listener) {
        mDeviceChangedListenerRef = new WeakReference<>(listener);
    }

    public boolean isOnPlaying() {
        return mViewerOnPlaying;
    }

    /**
     * Stops the viewer unless it is already STOPPED, then forgets it, so getOnPlayingPlayer
     * returns null afterwards.
     */
    public void disconnectWithPlayDevice() {
        stopPlayer();
        mViewer = null;
        mViewerOnPlaying = false;
    }

    private void stopPlayer() {
        if (mViewer != null) {
            ImageViewer.ImageViewerState imageViewerState = mViewer.getViewerState();
            if (imageViewerState != ImageViewer.ImageViewerState.STOPPED) {
                mViewer.stop();
            }
        }
    }

    private static class PlayInfo {
        public ImageViewer viewer;
        public String filePath;

        public PlayInfo(ImageViewer viewer, String filename) {
            this.viewer = viewer;
            this.filePath = filename;
        }
    }

    /**
     * The context is cast to Activity in the show-failure path, so callers must pass an Activity
     * context.
     */
    public void changePlayer(final Context context, String deviceID, String fileName) {
        ArrayList<Device> deviceList;
        ImageViewer imageviewer = null;

        // Picking the viewer already in use, or the entry labelled with the "my device" string,
        // means leaving the remote viewer, so playback is stopped, not restarted. A null ID skips
        // this check and then matches no device below, so nothing is played.
        if (deviceID != null && ((mViewer != null && mViewer.getID().equals(deviceID))
                || deviceID.equals(context.getString(R.string.allshare_nearby_my_device)))) {
            disconnectWithPlayDevice();
            return;
        }

        // DeviceChecker may return null, and then there is nothing to choose from.
        deviceList = getCheckedDeviceList(Device.DeviceType.DEVICE_IMAGEVIEWER);
        if (deviceList == null) {
            return;
        }

        for (Device device : deviceList) {
            if (deviceID != null && deviceID.equals(device.getID())) {
                imageviewer = (ImageViewer) device;
                break;
            }
        }

        if (imageviewer == null) {
            return;
        }

        imageviewer
                .setEventListener(new ImageViewer.IImageViewerEventListener() {
                    @Override
                    public void onDeviceChanged(ImageViewer.ImageViewerState imgViewerState, ERROR error) {
                        // Only CONTENT_CHANGED drops the current viewer; SHOWING, STOPPED and
                        // every other state leave mViewer and the playing flag as they are.
                        if (imgViewerState != ImageViewer.ImageViewerState.SHOWING) {
                            if (imgViewerState != ImageViewer.ImageViewerState.STOPPED
                                    && imgViewerState == ImageViewer.ImageViewerState.CONTENT_CHANGED) {
                                mViewer = null;
                                mViewerOnPlaying = false;
                            }
                        }
                    }
                });

        imageviewer
                .setResponseListener(new ImageViewer.IImageViewerResponseListener() {
                    @Override
                    public void onGetStateResponseReceived(ImageViewer.ImageViewerState state, ERROR error) {

                    }

                    @Override
                    public void onShowResponseReceived(Item item,
                            ContentInfo contentInfo, ERROR error) {

                        // Clearing the flag first lets the next playImage notify a live player
                        // thread again, whatever the outcome.
                        mIsViewerShowRequested = false;
                        switch (error) {
                            case SUCCESS:
                                mViewerOnPlaying = true;
                                synchronized (mPlayerThread) {
                                    mPlayerThread.notify();
                                }
                                break;
                            // These three errors mean the viewer rejected the item, reported as an
                            // unsupported file. The toast is posted to the UI thread because this
                            // response can arrive off it, and that cast is why changePlayer needs
                            // an Activity context.
                            case FAIL:
                            case INVALID_ARGUMENT:
                            case INVALID_OBJECT:
                                mViewerOnPlaying = false;
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.unsupported_files,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            default:
                                mViewerOnPlaying = false;
                                // On the UI thread too, for the same reason as the branch above.
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context,
                                                R.string.allshare_player_is_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                break;
                        }
                    }

                    @Override
                    public void onStopResponseReceived(ERROR error) {

                    }
                });

        playImage(imageviewer, fileName);
    }

    /**
     * Starts a new PlayerThread when none exists or the last has finished. Because run returns
     * after a single show call, a finished thread is the usual case. Only a still-alive thread
     * with no show pending is notified instead.
     */
    private void playImage(ImageViewer imageviewer, String fileName) {
        mPlayInfo = new PlayInfo(imageviewer, fileName);

        if (mPlayerThread == null || !mPlayerThread.isAlive()) {
            mPlayerThread = new PlayerThread();
            mPlayerThread.start();
        } else {
            if (!mIsViewerShowRequested) {
                synchronized (mPlayerThread) {
                    mPlayerThread.notify();
                }
            }
        }
    }

    /**
     * Runs one show request off the caller's thread. mViewer and both flags are set before show so
     * the response listener finds them already set.
     */
    private class PlayerThread extends Thread {

        @Override
        public void run() {

            setName(PlayerThread.class.getSimpleName());

            // When no request is stored or prepareItem yields null, nothing is shown and the
            // shared state stays unchanged.
            if (mPlayInfo != null) {
                Item itemToShow = prepareItem(mPlayInfo.filePath);
                if (itemToShow != null) {
                    mViewer = mPlayInfo.viewer;
                    mViewerOnPlaying = true;
                    mIsViewerShowRequested = true;
                    mViewer.show(itemToShow, null);
                }
            }
        }
    }

    /**
     * Copies the devices of the given type while holding the mDevices lock, so the copy cannot
     * race finder callbacks, then filters the copy through DeviceChecker. The result may be null,
     * and callers test for that.
     */
    public ArrayList<Device> getCheckedDeviceList(Device.DeviceType deviceType) {
        Device d = null;
        ArrayList<Device> dl = new ArrayList<Device>();

        if (mDevices != null) {
            synchronized (mDevices) {
                for (int i = 0; i < mDevices.size(); i++) {
                    d = mDevices.get(i);
                    if (d != null && d.getDeviceType() == deviceType) {
                        dl.add(d);
                    }
                }
            }
        }

        return DeviceChecker.getDeviceCheckedList(dl);
    }

    /**
     * Non-null only while a viewer is set and marked playing; it passes true where
     * getDisplayDeviceList passes false for every device.
     */
    public ChangePlayerItem getOnPlayingPlayer() {
        ChangePlayerItem item = null;

        if (mViewer != null && mViewerOnPlaying) {
            // The type passed to ChangePlayerItem is the same one used for image
            // viewers in getDisplayDeviceList.
            item = new ChangePlayerItem(mViewer.getIcon(),
                    mViewer.getName(), ChangePlayerItem.TYPE_NEARBY_DEVICE, mViewer.getID(), mViewer, true);
        }

        return item;
    }

    /**
     * The first call only starts the asynchronous service connection, and the list fills in later
     * in onCreated. Later calls query the existing finder again.
     */
    public void refresh() {
        if (mDeviceFinder == null) {
            startAllShareFrameworkService();
        } else {
            refreshDeviceList();
        }
    }

    private void refreshDeviceList() {
        if (mDeviceFinder != null) {
            mDeviceFinder.refresh();

            // Clear and addAll happen under one lock, so a callback cannot add a device between
            // them and then be wiped out.
            synchronized (mDevices) {
                mDevices.clear();
                ArrayList<Device> deviceImageViewerList = mDeviceFinder.getDevices(
                        Device.DeviceDomain.LOCAL_NETWORK, Device.DeviceType.DEVICE_IMAGEVIEWER);
                mDevices.addAll(deviceImageViewerList);
            }
            mDeviceFinder.refresh();
        }
    }

    // Change Player
    public void showDialogDisconnected(String deviceID) {
        // Acts only when the removed device is the one playing. Clearing the state before the
        // dialog means a repeated removal event for it shows no second dialog, and no dialog
        // appears once the Activity is gone.
        if (mViewerOnPlaying && mViewer != null && mViewer.getID().equals(deviceID)) {
            mViewer = null;
            mViewerOnPlaying = false;

            Activity activity = mWeakActivity.get();
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.error)
                        .setMessage(R.string.allshare_player_is_not_available)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        }
    }

    public void refreshChangePlayerDialogRef() {
        OnDeviceChangedListener listener = mDeviceChangedListenerRef.get();

        if (listener != null) {
            listener.onDeviceChanged();
        }
    }

    // AllShare SDK
    private DeviceFinder.IDeviceFinderEventListener mDeviceListener = new DeviceFinder.IDeviceFinderEventListener() {

        @Override
        public void onDeviceAdded(Device.DeviceType dt, Device device, ERROR error) {
            synchronized (mDevices) {
                // The check avoids duplicates when a device that refreshDeviceList already loaded
                // is reported as added.
                if (!mDevices.contains(device)) {
                    mDevices.add(device);
                }
            }
            if (dt == Device.DeviceType.DEVICE_IMAGEVIEWER) {
                refreshChangePlayerDialogRef();
            }
        }

        @Override
        public void onDeviceRemoved(Device.DeviceType dt, Device device, ERROR error) {
            synchronized (mDevices) {
                mDevices.remove(device);
            }

            // Removing an image viewer may end the current playback, so the disconnect check runs
            // before listeners rebuild their list.
            if (dt == Device.DeviceType.DEVICE_IMAGEVIEWER) {
                showDialogDisconnected(device.getID());
                refreshChangePlayerDialogRef();
            }
        }
    };

    private void startAllShareFrameworkService() {
        // Start AllShare Framework service. It's asynchronous method.
        try {
            // Returns at once, and onCreated runs later. If the AllShare classes or methods are
            // absent at runtime, the error is caught and mDeviceFinder stays null, so each later
            // refresh tries to connect again.
            ServiceConnector.createServiceProvider(mContext,
                    new ServiceConnector.IServiceConnectEventListener() {

                @Override
                public void onCreated(ServiceProvider serviceProvider, ServiceConnector.ServiceState state) {
                    if (state == ServiceConnector.ServiceState.ENABLED) {
                        mUseAsf = true;
                    }

                    mServiceProvider = (MediaServiceProvider) serviceProvider;
                    mDeviceFinder = (MediaDeviceFinder) mServiceProvider
                            .getDeviceFinder();

                    // The listener is registered before refreshing, so viewers found during
                    // discovery also reach mDevices.
                    mDeviceFinder.setDeviceFinderEventListener(
                            Device.DeviceType.DEVICE_IMAGEVIEWER, mDeviceListener);
                    mDeviceFinder.refresh();
                    refreshDeviceList();

                    ArrayList<Device> deviceList = getCheckedDeviceList(Device.DeviceType.DEVICE_IMAGEVIEWER);
                    if (deviceList != null && !deviceList.isEmpty()) {
                    }

                    refreshChangePlayerDialogRef();
                }

                @Override
                public void onDeleted(ServiceProvider serviceProvider) {
                    // mUseAsf is reset before reconnecting, so a deletion after a connection that
                    // never reported ENABLED drops the provider and finder instead, and the next
                    // refresh reconnects.
                    if (mUseAsf) {
                        mUseAsf = false;

                        ServiceConnector.deleteServiceProvider(mServiceProvider);
                        startAllShareFrameworkService();
                    } else {
                        mServiceProvider = null;
                        mDeviceFinder = null;
                    }
                }

            }, "com.samsung.android.allshare.media");
        } catch (NoClassDefFoundError e) {
        } catch (NoSuchMethodError e) {
        }
    }

    /**
     * One entry per checked image viewer, each marked not playing. The list is empty when there
     * are no viewers or DeviceChecker returns null.
     */
    public ArrayList<ChangePlayerItem> getDisplayDeviceList() {
        ArrayList<ChangePlayerItem> dl = new ArrayList<ChangePlayerItem>();

        ArrayList<Device> deviceImageViewerList = getCheckedDeviceList(Device.DeviceType.DEVICE_IMAGEVIEWER);
        ChangePlayerItem data;

        // ===== Image Viewer =====
        if (deviceImageViewerList != null) {
            for (Device device : deviceImageViewerList) {
                data = new ChangePlayerItem(device.getIcon(), device.getName(), ChangePlayerItem.TYPE_NEARBY_DEVICE, device.getID(),
                        device, false);
                dl.add(data);
            }
        }

        return dl;
    }

    /**
     * Every path gets the generic image MIME type, so any local file is offered to the viewer as
     * an image.
     */
    public Item prepareItem(String filePath) {
        String mimeType = "image/*";
        return new Item.LocalContentBuilder(filePath, mimeType).build();
    }
}
