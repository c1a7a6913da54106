/*
 * Stand-in for the device platform's desktop mode service (com.samsung.android.desktopmode.SemDesktopModeManager).
 * Off the device there is no desktop mode.
 */
package com.samsung.android.desktopmode;

public class SemDesktopModeManager {

    public static boolean isDesktopMode() {
        return false;
    }
}
