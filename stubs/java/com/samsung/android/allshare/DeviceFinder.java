/*
 * Stand-in for the nearby-devices SDK's device finder (com.samsung.android.allshare.DeviceFinder):
 * keeps the devices found so far and tells one listener about new ones.
 */
package com.samsung.android.allshare;

import java.util.ArrayList;

public abstract class DeviceFinder {

    public interface IDeviceFinderEventListener {
        void onDeviceAdded(Device.DeviceType deviceType, Device device, ERROR error);

        void onDeviceRemoved(Device.DeviceType deviceType, Device device, ERROR error);
    }

    protected final ArrayList<Device> mDevices = new ArrayList<Device>();
    protected Device.DeviceType mListenerType;
    protected IDeviceFinderEventListener mListener;

    /**
     * Looks for devices again; listeners hear about new ones.
     */
    public abstract void refresh();

    /**
     * Returns a new list of the found devices of this type. Every device the stand-in finds is on
     * the local network, so the domain selects them all.
     */
    public synchronized ArrayList<Device> getDevices(Device.DeviceDomain domain, Device.DeviceType type) {
        ArrayList<Device> devices = new ArrayList<Device>();
        for (Device device : mDevices) {
            if (device.getDeviceType() == type) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Replaces the listener; it hears only about devices of this type. A null listener unregisters.
     */
    public synchronized void setDeviceFinderEventListener(Device.DeviceType type, IDeviceFinderEventListener listener) {
        mListenerType = type;
        mListener = listener;
    }
}
