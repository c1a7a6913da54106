/*
 * Callbacks, one per update-check or download outcome: six receive StubData, while
 * onDownloadApkSuccess gets a String and onDownloadApkFail gets nothing.
 */
package com.sec.android.mimage.gear360editor.util;

public interface StubListener {
    void onGetDownloadUrlSuccess(StubData stubData);

    void onGetDownloadUrlFail(StubData stubData);

    void onUpdateCheckFail(StubData stubData);

    void onUpdateNotNecessary(StubData stubData);

    void onUpdateAvailable(StubData stubData);

    void onNoMatchingApplication(StubData stubData);

    void onDownloadApkSuccess(String str);

    void onDownloadApkFail();
}
