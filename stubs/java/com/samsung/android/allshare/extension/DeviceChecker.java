/*
 * Stand-in for the nearby-devices SDK's device filter (com.samsung.android.allshare.extension.DeviceChecker).
 */
package com.samsung.android.allshare.extension;

import com.samsung.android.allshare.Device;

import java.util.ArrayList;

public class DeviceChecker {

    /**
     * Returns a new list of the devices that can be addressed, i.e. that have an ID.
     */
    public static ArrayList<Device> getDeviceCheckedList(ArrayList<Device> devices) {
        ArrayList<Device> checked = new ArrayList<Device>();
        if (devices != null) {
            for (Device device : devices) {
                if (device != null && device.getID() != null) {
                    checked.add(device);
                }
            }
        }
        return checked;
    }
}
