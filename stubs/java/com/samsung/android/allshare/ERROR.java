/*
 * Stand-in for the nearby-devices SDK's result codes (com.samsung.android.allshare.ERROR).
 */
package com.samsung.android.allshare;

public enum ERROR { SUCCESS, FAIL, INVALID_ARGUMENT, INVALID_OBJECT }
