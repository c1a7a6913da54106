/*
 * Callback fired whenever the set of nearby image viewers may have changed.
 */
package com.sec.android.mimage.gear360editor.nearby;

public interface OnDeviceChangedListener {
    void onDeviceChanged();
}
