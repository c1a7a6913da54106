/*
 * Result codes are strings. The update-check and download-URI groups both reuse "0" and "1", so a
 * code means something only together with the request that returned it.
 */
package com.sec.android.mimage.gear360editor.util;

public class StubCodes {
    public static final String STUB_UPDATE_CHECK_NO_MATCHING_APPLICATION = "0";
    public static final String STUB_UPDATE_CHECK_UPDATE_NOT_NECESSARY = "1";
    public static final String STUB_UPDATE_CHECK_UPDATE_AVAILABLE = "2";

    public static final String STUB_DOWNLOAD_URI_NOT_AVAILABLE = "0";
    public static final String STUB_DOWNLOAD_URI_AVAILABLE = "1";
}
