/*
 * Holds one entry of the playback-device list: an icon URI, a display name, a type from the three
 * TYPE_ constants, an ID, an opaque device object, and whether it is the device now playing.
 * getMyDevice keeps a single shared local-device entry for the whole process.
 */
package com.sec.android.mimage.gear360editor.nearby;

import android.content.Context;
import android.net.Uri;

import com.sec.android.mimage.gear360editor.R;

public class ChangePlayerItem {
    private static final String TAG = "PE360DIT_" + ChangePlayerItem.class.getSimpleName();

    /**
     * The list adapter reads these types to pick a row's icon and text, and the dialog reads them
     * to choose what a click does.
     */
    public static final int TYPE_MY_DEVICE = 1;
    public static final int TYPE_NEARBY_DEVICE = 2;
    public static final int TYPE_WFD_DEVICE = 3;

    private Uri mIconUri;
    private String mDeviceName;
    private int mDeviceType;
    private String mDeviceID;
    /**
     * Kept as Object and only handed back by getDevice; nothing in this class inspects it.
     */
    private Object mDevice;
    private boolean mIsCurrentPlayDevice = false;
    private static ChangePlayerItem sMyDeviceItem = null;

    public ChangePlayerItem(Uri iconPath, String deviceName, int deviceType, String deviceID, Object device,
                            boolean isCurrentPlayDevice) {
        this.mIconUri = iconPath;
        this.mDeviceName = deviceName;
        this.mDeviceType = deviceType;
        this.mDeviceID = deviceID;
        this.mDevice = device;
        this.mIsCurrentPlayDevice = isCurrentPlayDevice;
    }

    /**
     * Creates the local-device entry on the first call and returns that same instance afterwards.
     * Its name and ID both start as the localized string, but later calls re-read only the name,
     * using the context passed in at that call.
     */
    public static final ChangePlayerItem getMyDevice(Context context) {
        if (sMyDeviceItem == null) {
            String myDeviceName = context.getString(R.string.allshare_nearby_my_device);
            sMyDeviceItem = new ChangePlayerItem(null, myDeviceName, TYPE_MY_DEVICE,
                    myDeviceName, null, false);
        } else {
            sMyDeviceItem.mDeviceName = context.getString(R.string.allshare_nearby_my_device);
        }
        return sMyDeviceItem;
    }

    /**
     * @return the mIconUri
     */
    public Uri getIconUri() {
        return mIconUri;
    }

    /**
     * @return the mDeviceName
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * @return the mDeviceType
     */
    public int getDeviceType() {
        return mDeviceType;
    }

    /**
     * @return the mDeviceID
     */
    public String getDeviceID() {
        return mDeviceID;
    }

    /**
     * @return the mDevice
     */
    public Object getDevice() {
        return mDevice;
    }

    public boolean getIsCurrentPlayDevice() {
        return mIsCurrentPlayDevice;
    }
}
