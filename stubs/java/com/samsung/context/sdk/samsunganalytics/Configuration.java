/*
 * Stand-in for the analytics service SDK's settings (com.samsung.context.sdk.samsunganalytics.Configuration).
 */
package com.samsung.context.sdk.samsunganalytics;

public class Configuration {

    private String mTrackingId;
    private String mVersion;
    private boolean mAutoDeviceId;

    public Configuration setTrackingId(String trackingId) {
        mTrackingId = trackingId;
        return this;
    }

    public Configuration setVersion(String version) {
        mVersion = version;
        return this;
    }

    public Configuration enableAutoDeviceId() {
        mAutoDeviceId = true;
        return this;
    }

    String getTrackingId() {
        return mTrackingId;
    }
}
