/*
 * Stand-in for the analytics service SDK (com.samsung.context.sdk.samsunganalytics.SamsungAnalytics).
 * Nothing is sent anywhere: each log is accepted and written to the Android log.
 */
package com.samsung.context.sdk.samsunganalytics;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public class SamsungAnalytics {

    private static final String TAG = "SamsungAnalytics";

    private static final SamsungAnalytics sInstance = new SamsungAnalytics();

    private static Configuration sConfiguration;

    public static void setConfiguration(Application application, Configuration configuration) {
        sConfiguration = configuration;
    }

    public static SamsungAnalytics getInstance() {
        return sInstance;
    }

    /**
     * Returns 0 when the log was taken, -1 for an empty one.
     */
    public int sendLog(Map<String, String> log) {
        if (log == null || log.isEmpty()) {
            return -1;
        }
        String trackingId = sConfiguration == null ? null : sConfiguration.getTrackingId();
        Log.d(TAG, "tracking id " + trackingId + ": " + log);
        return 0;
    }
}
