/*
 * Stand-in for the nearby-devices SDK's playback options (com.samsung.android.allshare.media.ContentInfo).
 * The app passes none, so it carries nothing.
 */
package com.samsung.android.allshare.media;

public class ContentInfo {
}
