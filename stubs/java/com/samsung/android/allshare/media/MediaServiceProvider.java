/*
 * Stand-in for the nearby-devices SDK's media service (com.samsung.android.allshare.media.MediaServiceProvider).
 */
package com.samsung.android.allshare.media;

import com.samsung.android.allshare.ServiceProvider;

public abstract class MediaServiceProvider extends ServiceProvider {

    private final MediaDeviceFinder mDeviceFinder = new MediaDeviceFinder() { };

    public MediaDeviceFinder getDeviceFinder() {
        return mDeviceFinder;
    }
}
