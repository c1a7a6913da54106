/*
 * Stand-in for the device platform's GPU camera filter descriptor (com.samsung.android.camera.filter.SemFilter).
 * Off the device there are no GPU filters, so no instance is ever handed out.
 */
package com.samsung.android.camera.filter;

public abstract class SemFilter {
}
