/*
 * Stand-in for the nearby-devices SDK's service handle (com.samsung.android.allshare.ServiceProvider).
 */
package com.samsung.android.allshare;

public abstract class ServiceProvider {
}
