/*
 * Stand-in for the device platform's feature table (com.samsung.android.feature.SemFloatingFeature).
 * Off the device no feature is declared, so every key reads as its plain default.
 */
package com.samsung.android.feature;

public class SemFloatingFeature {

    private static final SemFloatingFeature sInstance = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return sInstance;
    }

    /**
     * No feature is switched on, so every key is false.
     */
    public boolean getBoolean(String key) {
        return false;
    }

    /**
     * No feature carries a value, so every key is the empty string, never null.
     */
    public String getString(String key) {
        return "";
    }
}
