/*
 * Stand-in for the nearby-devices SDK's connector (com.samsung.android.allshare.ServiceConnector).
 * There is no framework service to bind: the media service is always available, and the
 * connection is reported asynchronously on the main looper, as the real one reports it.
 */
package com.samsung.android.allshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.allshare.media.MediaServiceProvider;

public class ServiceConnector {

    public enum ServiceState { ENABLED }

    public interface IServiceConnectEventListener {
        void onCreated(ServiceProvider serviceProvider, ServiceState state);

        void onDeleted(ServiceProvider serviceProvider);
    }

    private static final String MEDIA_SERVICE = "com.samsung.android.allshare.media";

    /**
     * Only the media service type is known; any other, or a null listener, is refused at once
     * with INVALID_ARGUMENT and no callback.
     */
    public static ERROR createServiceProvider(Context context, final IServiceConnectEventListener listener,
            String serviceType) {
        if (listener == null || !MEDIA_SERVICE.equals(serviceType)) {
            return ERROR.INVALID_ARGUMENT;
        }
        final MediaServiceProvider provider = new MediaServiceProvider() { };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCreated(provider, ServiceState.ENABLED);
            }
        });
        return ERROR.SUCCESS;
    }

    /**
     * Disconnects the provider: its device finder stops telling its listener about devices.
     */
    public static void deleteServiceProvider(ServiceProvider serviceProvider) {
        if (serviceProvider instanceof MediaServiceProvider) {
            ((MediaServiceProvider) serviceProvider).getDeviceFinder().setDeviceFinderEventListener(null, null);
        }
    }
}
