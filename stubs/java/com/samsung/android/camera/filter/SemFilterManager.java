/*
 * Stand-in for the device platform's GPU filter catalogue (com.samsung.android.camera.filter.SemFilterManager).
 * Off the device there are no GPU filters: the list is empty and never changes.
 */
package com.samsung.android.camera.filter;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class SemFilterManager {

    /**
     * Told when the installed filters change; reason 2 means only their names changed.
     */
    public interface SemFilterManagerCallback {
        void onFilterChanged(int reason);
    }

    private SemFilterManagerCallback mCallback;
    private Handler mHandler;

    public SemFilterManager(Context context) {
    }

    /**
     * Returns a new, empty list, as no GPU filter is installed.
     */
    public List<SemFilter> getAvailableFilters() {
        return new ArrayList<SemFilter>();
    }

    /**
     * Keeps the callback and the handler it would be called on. The filter set never changes
     * here, so it is never called.
     */
    public void setFilterCallback(SemFilterManagerCallback callback, Handler handler) {
        mCallback = callback;
        mHandler = handler;
    }

    /**
     * Drops the callback; the app calls this through reflection to let the manager go at once.
     */
    @Override
    protected void finalize() {
        mCallback = null;
        mHandler = null;
    }
}
