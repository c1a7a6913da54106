/*
 * Stand-in for the nearby-devices SDK's device (com.samsung.android.allshare.Device): one device
 * found by a DeviceFinder.
 */
package com.samsung.android.allshare;

import android.net.Uri;

public abstract class Device {

    public enum DeviceType { DEVICE_IMAGEVIEWER }

    public enum DeviceDomain { LOCAL_NETWORK }

    private final DeviceType mDeviceType;
    private final String mId;
    private final String mName;
    private final Uri mIcon;

    protected Device(DeviceType deviceType, String id, String name, Uri icon) {
        mDeviceType = deviceType;
        mId = id;
        mName = name;
        mIcon = icon;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public String getID() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Where the device's icon can be fetched, or null when it has none.
     */
    public Uri getIcon() {
        return mIcon;
    }
}
