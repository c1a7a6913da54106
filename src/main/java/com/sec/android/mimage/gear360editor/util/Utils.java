/*
 * Static helpers for a 360-degree photo editor. They detect 360 images by their embedded data
 * blocks, find and register images in the MediaStore, and copy EXIF GPS tags into saved files.
 * They also build spoken content descriptions that change when a screen-reader service is on,
 * probe device traits and platform features, send usage logs, size views from dimension resources,
 * and convert pixels between ARGB and the NV21 YUV layout. Saving goes through updateMediaDB,
 * which calls getLocation, getDateTaken and addImage, then broadcasts a scan request for the
 * inserted row. The multi-feature log uses the shared extras set, so it needs initilizeArray, then
 * addToExtraArray calls, then insertLogMultipleFeature, and finally deInitilizeArray to drop the
 * set.
 */
package com.sec.android.mimage.gear360editor.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.icu.text.DecimalFormat;
import android.icu.text.NumberFormat;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SemSystemProperties;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.desktopmode.SemDesktopModeManager;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.graphics.spr.SemPathRenderingDrawable;
import com.samsung.android.media.SemExtendedFormat;
import com.samsung.context.sdk.samsunganalytics.LogBuilders;
import com.samsung.context.sdk.samsunganalytics.SamsungAnalytics;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.states.adjustment.Adjustment;
import com.sec.android.mimage.gear360editor.states.effects.Effects;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static; extras, sIsProcessNeededToKillLater and SEP9_5_VERSION are public and
 * not final, so a change made by one caller is seen by all others.
 */
public class Utils {

    public static final String PACKAGE = "com.sec.android.mimage.gear360editor";
    private static final String COMMA_SPACE = ", ";
    public static boolean sIsProcessNeededToKillLater = false;

    /**
     * Returns true when the file carries at least one of five named extended-format data blocks;
     * the checks short-circuit, so later blocks are not queried once one matches. An IOException
     * while reading is printed and the method falls through to false.
     */
    public static boolean is360Image(Context context, final String filepath) {
        try {
            File inputFile = new File(filepath);
            return SemExtendedFormat.hasData(inputFile, "Easy_360_Info")
                    || SemExtendedFormat.hasData(inputFile, "Jpeg360_2D_Info")
                    || SemExtendedFormat.hasData(inputFile, "Jpeg360_2D_NotStitched")
                    || SemExtendedFormat.hasData(inputFile, "Jpeg360_HDR_Stitched")
                    || SemExtendedFormat.hasData(inputFile, "Jpeg360_HDR_NotStitched");
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        return false;
    }

    /**
     * True only for a non-null intent whose action is exactly ACTION_MAIN; categories such as
     * LAUNCHER are not looked at.
     */
    public static boolean isLauncher(Intent intent) {
        return intent != null && intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_MAIN);
    }

    /**
     * Compile-time switch; while it is true every call to log reaches Log.i under TAG.
     */
    private static final boolean ENABLE_LOGS = true;
    private static final String TAG = "PE360_Utils";

    public static void log(String message) {
        if (ENABLE_LOGS) {
            Log.i(TAG, message);
        }
    }

    /**
     * Reads the layout direction from the current resource configuration, so it follows the
     * app-wide setting rather than any single view's own direction.
     */
    public static boolean isRTL(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. A null URI gives
     * null. When the query returns no cursor, the path is parsed from the URI string by
     * getPathIfHiddenFile. An empty cursor or any exception gives null.
     */
    public static String getPath(Context context, Uri uri) {
        String path;
        Cursor cur = null;
        try {
            if (uri != null) {
                cur = MediaStore.Images.Media.query(context.getContentResolver(), uri,
                        null);
                if (cur == null) {
                    path = getPathIfHiddenFile(uri);
                } else {
                    // No matching row: the cursor is closed here because this early return skips
                    // the close further down.
                    if (!cur.moveToFirst()) {
                        cur.close();
                        return null;
                    }
                    int columnIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                    path = cur.getString(columnIndex);
                    cur.close();
                }

            } else {
                path = null;
            }
        } catch (Exception e) {
            // Reached only when an exception escaped before the normal close, so the cursor is
            // released before returning null.
            if (cur != null) {
                cur.close();
            }
            return null;
        }
        return path;
    }

    /* For hidden file path parsing */
    public static String getPathIfHiddenFile(Uri uri) {
        String ret = null;
        String uriString = uri.toString();
        int lastIndex = uriString.lastIndexOf("/");
        // The URI must not end in '/', since the character after the last slash is read directly.
        char charAt = uriString.charAt(lastIndex + 1);
        if (charAt == '.') {
            int firstIndex = uriString.indexOf("s");
            ret = uriString.subSequence(firstIndex - 1, uriString.length()).toString();
        }
        return ret;
    }

    /**
     * Maps a crop ratio state to the id of its submenu button; a state with no case here yields
     * -1, meaning no button.
     */
    public static int getIdFromState(Adjustment.CropState mCropState) {
        int id;
        switch (mCropState) {
            case NONE:
                id = R.id.icon_sub_btn_adjustment_none;
                break;
            case FREE:
                id = R.id.icon_sub_btn_adjustment_free;
                break;
            case ONE_ONE:
                id = R.id.icon_sub_btn_adjustment_1_1;
                break;
            case THREE_FOUR:
                id = R.id.icon_sub_btn_adjustment_3_4;
                break;
            case FOUR_THREE:
                id = R.id.icon_sub_btn_adjustment_4_3;
                break;
            case NINE_SIXTEEN:
                id = R.id.icon_sub_btn_adjustment_9_16;
                break;
            case SIXTEEN_NINE:
                id = R.id.icon_sub_btn_adjustment_16_9;
                break;

            default:
                id = -1;
                break;
        }

        return id;
    }

    /**
     * Maps an adjustment or tone state constant to a view id. Every id returned here has a label
     * in getStringFromId, and unknown states give -1, for which getStringFromId returns an empty
     * string.
     */
    public static int getIdFromState(int state) {
        int id;
        switch (state) {
            case AppState.ADJUSTMENT_SMART_AUTO:
                id = R.id.auto;
                break;
            case AppState.ADJUSTMENT_SMART_ADD:
                id = R.id.add;
                break;
            case AppState.ADJUSTMENT_SMART_SUB:
                id = R.id.remove;
                break;
            case AppState.TONE_HDR:
                id = R.id.hdr;
                break;
            case AppState.TONE_BRIGHTNESS:
                id = R.id.brightness;
                break;
            case AppState.TONE_CONTRAST:
                id = R.id.contrast;

                break;
            case AppState.TONE_SATURATION:
                id = R.id.saturation;
                break;
            case AppState.TONE_TEMPERATURE:
                id = R.id.temperature;
                break;

            case AppState.TONE_HUE:
                id = R.id.hue;
                break;

            default:
                id = -1;
                break;
        }
        return id;
    }

    /**
     * Gives a label for a view id. It uses localized resource strings for the none,
     * smart-selection and tone buttons, and fixed English text for the color picker and the
     * thirteen image-patch buttons. Unknown ids return an empty string, never null.
     */
    public static String getStringFromId(Context context, int id) {
        String label;
        switch (id) {
            case R.id.bs_none:
                label = context.getString(R.string.none);
                break;
            case R.id.bs_color_picker:
                label = "Color";
                break;
            case R.id.bs_1:
                label = "Image patch 1";
                break;
            case R.id.bs_2:
                label = "Image patch 2";
                break;
            case R.id.bs_3:
                label = "Image patch 3";
                break;
            case R.id.bs_4:
                label = "Image patch 4";
                break;
            case R.id.bs_5:
                label = "Image patch 5";
                break;
            case R.id.bs_6:
                label = "Image patch 6";
                break;
            case R.id.bs_7:
                label = "Image patch 7";
                break;
            case R.id.bs_8:
                label = "Image patch 8";
                break;
            case R.id.bs_9:
                label = "Image patch 9";
                break;
            case R.id.bs_10:
                label = "Image patch 10";
                break;
            case R.id.bs_11:
                label = "Image patch 11";
                break;
            case R.id.bs_12:
                label = "Image patch 12";
                break;
            case R.id.bs_13:
                label = "Image patch 13";
                break;

            case R.id.auto:
                label = context.getString(R.string.snap_to_shape);
                break;
            case R.id.add:
                label = context.getString(R.string.select_manually);
                break;
            case R.id.remove:
                label = context.getString(R.string.deselect);
                break;
            case R.id.hdr:
                label = context.getString(R.string.backlight);
                break;
            case R.id.brightness:
                label = context.getString(R.string.brightness);
                break;
            case R.id.contrast:
                label = context.getString(R.string.contrast);
                break;
            case R.id.saturation:
                label = context.getString(R.string.saturation);
                break;
            case R.id.temperature:
                label = context.getString(R.string.temperature);
                break;
            case R.id.hue:
                label = context.getString(R.string.hue);
                break;

            default:
                label = "";
                break;
        }
        return label;
    }

    /**
     * Gives the displayed or spoken name of a crop state. Ratio states format one ratio string
     * resource with two integers, and argument order matters: THREE_FOUR passes 3 then 4,
     * FOUR_THREE passes 4 then 3. States without a case fall back to the crop label.
     */
    public static String getStringFromState(Context context, Adjustment.CropState mCropState) {
        String rValue = "";
        switch (mCropState) {
            case NONE:
                rValue = context.getString(R.string.none);
                break;
            case FREE:
                rValue = context.getString(R.string.free);
                break;
            case ONE_ONE:
                rValue = context.getString(R.string.ratio_button_tts, 1, 1);
                break;
            case THREE_FOUR:
                rValue = context.getString(R.string.ratio_button_tts, 3, 4);
                break;
            case FOUR_THREE:
                rValue = context.getString(R.string.ratio_button_tts, 4, 3);
                break;
            case NINE_SIXTEEN:
                rValue = context.getString(R.string.ratio_button_tts, 9, 16);
                break;
            case SIXTEEN_NINE:
                rValue = context.getString(R.string.ratio_button_tts, 16, 9);
                break;
            default:
                rValue = context.getString(R.string.crop);
                break;
        }
        return rValue;
    }

    /**
     * Returns the square root of largeSize / maxSize, with the ratio raised to 1 before the root.
     * For 4,000,000 and 1,000,000 the ratio 4 gives 2; any largeSize at or below maxSize gives 1.
     */
    public static float getResizeRatio(float largeSize, float maxSize) {
        float ratio = largeSize / maxSize;
        if (ratio < 1) {
            ratio = 1;
        }
        return (float) Math.sqrt(ratio);
    }

    /**
     * Result: 1 when largeSize is at most maxSize. Otherwise it is the largest power of two that,
     * dividing each side, still leaves largeSize / (sampleSize * sampleSize) at or above maxSize.
     * For 5000 and 1000, 5000/4 = 1250 is still above 1000 but 5000/16 = 312 is not, so the result
     * is 2. For 1500 and 1000 the result is 1.
     */
    public static int getSampleSize(int largeSize, int maxSize) {
        int sampleSize = 1;
        if (largeSize > maxSize) {
            int lastSampleSize = sampleSize;
            while (largeSize / (sampleSize * sampleSize) >= maxSize) {
                lastSampleSize = sampleSize;
                sampleSize = sampleSize * 2;
            }
            // Adding one here and taking one away below leaves lastSampleSize, the last power of
            // two that passed the loop test; inside this branch that value is at least 1.
            sampleSize = lastSampleSize + 1;
        }

        // Only a sampleSize set by the branch above can differ from 1; the untouched default skips
        // this step.
        if (sampleSize != 1) {
            sampleSize = sampleSize - 1;
        }

        return sampleSize;
    }

    /**
     * Reads a raw resource line by line and rejoins the lines with '\n'. Any \r\n endings become
     * \n, a non-empty resource always ends in a newline, and an empty one gives an empty string. A
     * read error returns null instead of partial text.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on both the normal and the error path, so the stream is closed before null is
            // returned too.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return text.toString();
    }

    /**
     * On devices reporting the hovering feature, marks the view hovered and copies its content
     * description into its tooltip; elsewhere it does nothing. setHoveringOnView sets only the
     * tooltip and leaves the hovered state alone.
     */
    static public void setHovering(Context context, View view) {
        if (isHoveringUI(context)) {
            view.setHovered(true);
            view.setTooltipText(view.getContentDescription());
        }
    }

    static public void setHoveringOnView(Context context, View view) {
        if (isHoveringUI(context)) {
            view.setTooltipText(view.getContentDescription());
        }
    }

    /**
     * A null context or package manager gives false rather than throwing; otherwise the answer
     * comes from hasSystemFeature with the named feature string.
     */
    static public boolean isHoveringUI(Context context) {
        return context != null && context.getPackageManager() != null &&
                context.getPackageManager().hasSystemFeature("com.sec.feature.hovering_ui");
    }

    /**
     * Uses the default locale's case rules, so the same input can give different results under
     * different locales, for example the dotted and dotless i in Turkish.
     */
    public static String toUppercaseString(String str) {
        return str.toUpperCase();
    }

    /**
     * Any positive value of the system setting counts as shown; a missing setting reads as 0, so
     * the background counts as hidden.
     */
    public static boolean isButtonBackgroundShown(Context context) {
        if (Settings.System.getInt(context.getContentResolver(), "show_button_background", 0) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Huge means a font scale strictly above 1.2: a scale of exactly 1.2 returns false, and 1.3
     * returns true.
     */
    public static boolean checkIfHugeFont(Context context) {
        boolean bHugeFont = false;
        Configuration config = context.getResources().getConfiguration();
        final float fScale = config.fontScale;
        final float HUGE_FONT_SCALE = 1.20f;
        if (Float.compare(fScale, HUGE_FONT_SCALE) > 0) {
            bHugeFont = true;
        }
        return bHugeFont;
    }

    /**
     * Flattened component names in package/class form. The third uses the short '.Class' form,
     * which ComponentName.unflattenFromString expands by putting the package name in front.
     */
    public static final String COMPONENT_NAME_VOICE_ASSISTANT_O =
            "com.samsung.android.app.talkback/com.samsung.android.app.talkback.TalkBackService";
    public static final String COMPONENT_NAME_VOICE_ASSISTANT_P =
            "com.samsung.accessibility/com.samsung.android.app.talkback.TalkBackService";
    public static final String COMPONENT_NAME_GOOGLE_TALKBACK =
            "com.google.android.marvin.talkback/.TalkBackService";

    /**
     * True if any of the three listed screen-reader services is enabled. Each check re-reads the
     * secure setting, so the worst case is three reads.
     */
    public static boolean isTalkBackEnabled(Context context) {
        return isVoiceAssistantEnabled(context)
                || isTalkBackGoogleEnabled(context);
    }

    public static boolean isVoiceAssistantEnabled(Context c) {
        return isAccessibilityServiceEnabled(c, COMPONENT_NAME_VOICE_ASSISTANT_O) ||
                isAccessibilityServiceEnabled(c, COMPONENT_NAME_VOICE_ASSISTANT_P);
    }

    public static boolean isTalkBackGoogleEnabled(Context c) {
        return isAccessibilityServiceEnabled(c, COMPONENT_NAME_GOOGLE_TALKBACK);
    }

    /**
     * Parses the flattened name first. A name that unflattenFromString cannot parse becomes null,
     * and no parsed entry equals null, so the result is false.
     */
    public static boolean isAccessibilityServiceEnabled(Context c, String name) {
        return isAccessibilityServiceEnabled(c,
                ComponentName.unflattenFromString(name));
    }

    /**
     * An empty set, including the one returned when the setting is absent, skips the loop and
     * gives false.
     */
    public static boolean isAccessibilityServiceEnabled(Context c, ComponentName componentName) {
        boolean enabled = false;
        Set<ComponentName> enabledServices = getEnabledServicesFromSettings(c);
        if (!enabledServices.isEmpty()) {
            for (ComponentName enabledService : enabledServices) {
                if (enabledService.equals(componentName)) {
                    enabled = true;
                    break;
                }
            }
        }
        return enabled;
    }

    /**
     * Parses the secure accessibility setting, a colon-separated list of flattened component names
     * such as a/.B:c/d.E. A missing setting yields an immutable empty set. Entries that fail to
     * parse are dropped, and duplicates collapse in the HashSet.
     */
    public static Set<ComponentName> getEnabledServicesFromSettings(Context context) {
        String enabledServicesSetting = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null) {
            return Collections.emptySet();
        }

        Set<ComponentName> enabledServices = new HashSet<ComponentName>();
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);
        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            ComponentName enabledService =
                    ComponentName.unflattenFromString(componentNameString);
            if (enabledService != null) {
                enabledServices.add(enabledService);
            }
        }
        return enabledServices;
    }

    /**
     * Threshold compared with the ro.build.version.sem property; it is public and not final, so
     * any code can reassign it at run time.
     */
    public static int SEP9_5_VERSION = 2701;

    /**
     * An absent property reads as the default 0 and so returns false.
     */
    public static boolean iSEP9_5_version() {
        return android.os.SystemProperties.getInt("ro.build.version.sem", 0) >= SEP9_5_VERSION;
    }

    /**
     * Non-positive ids return null without touching resources, so 0 can be passed to mean no
     * string.
     */
    public static String getString(Context context, int id) {
        if (id <= 0) {
            return null;
        }
        return context.getString(id);
    }

    /**
     * Builds a content description from the visible label. With a screen reader on, ', ' and the
     * localized button word are appended. A selected button also gets ', ' and the selected word,
     * but only on builds below the SEP9_5_VERSION threshold. A null context, or no screen reader,
     * returns the label unchanged. For Crop, selected, on an older build: Crop, then the button
     * word, then the selected word.
     */
    public static String getContenDescriptionButton(Context context, String button, boolean isButtonSelect) {
        if (button == null) {
            return "";
        }
        StringBuilder builder;
        String sButton;
        String sSeleceted;
        if (!isButtonSelect) {
            builder = new StringBuilder(button);
            if (context != null && Utils.isTalkBackEnabled(context)) {
                sButton = context.getString(R.string.button);
                builder.append(COMMA_SPACE).append(sButton);
            }

        } else {

            builder = new StringBuilder(button);
            if (context != null && Utils.isTalkBackEnabled(context)) {
                sButton = context.getString(R.string.button);
                sSeleceted = context.getString(R.string.selected);
                builder.append(COMMA_SPACE).append(sButton);
                if (!iSEP9_5_version()) {
                    builder.append(COMMA_SPACE).append(sSeleceted);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Same result as the unselected branch of the three-argument overload: the button word is
     * added only while a screen reader is enabled.
     */
    public static String getContenDescriptionButton(Context context, String button) {
        if (button == null) {
            return "";
        }
        StringBuilder builder;
        String sButton;
        builder = new StringBuilder(button);
        if (context != null && Utils.isTalkBackEnabled(context)) {
            sButton = context.getString(R.string.button);
            builder.append(", " + sButton);
        }
        return builder.toString();
    }

    /**
     * Like getContenDescriptionButton, but may also append the dimmed word; everything after the
     * label depends on a screen reader being enabled and a non-null context.
     */
    public static String getContenDescriptionButtonSubmenuLasso(Context context, String button, boolean isDimmed) {
        if (button == null) {
            return "";
        }
        StringBuilder builder;
        String sButton;
        String sIsDimmed;
        builder = new StringBuilder(button);
        if (context != null && Utils.isTalkBackEnabled(context)) {
            sButton = context.getString(R.string.button);
            builder.append(", " + sButton);
            if (!isDimmed) {
                sIsDimmed = context.getString(R.string.dimmed);
                builder.append(", " + sIsDimmed);
            }
        }
        return builder.toString();
    }

    /**
     * Unlike the other description builders, this appends the selected or not-selected word
     * whether or not a screen reader is running; only a null context leaves the label bare.
     */
    public static String getContentDescriptionEffectManagerButtonWithSelection(Context context, String button, boolean isButtonSelect) {
        if (button == null) {
            return "";
        }
        StringBuilder builder;
        String sIsSeleceted;
        String sIsNotSeleceted;
        builder = new StringBuilder(button);
        if (context != null) {
            sIsSeleceted = context.getString(R.string.selected);
            sIsNotSeleceted = context.getString(R.string.pen_string_not_selected);
            if (isButtonSelect) {
                builder.append(COMMA_SPACE).append(sIsSeleceted);
            } else {
                builder.append(COMMA_SPACE).append(sIsNotSeleceted);
            }
        }
        return builder.toString();
    }

    /**
     * Prefix match on Build.PRODUCT, so any product name that starts with one of the four listed
     * prefixes counts.
     */
    public static boolean isMassModel() {
        String deviceName = Build.PRODUCT;
        return deviceName.startsWith("j5") ||
                deviceName.startsWith("j7") ||
                deviceName.startsWith("a9") ||
                deviceName.startsWith("a7");
    }

    /**
     * File and key of the private preference that records the first call of
     * hasPermissionDialogShownPE.
     */
    private static final String PERMISSION_SP = "permission_sp";
    private static final String PermissionShownBeforeGE = "permission_ge";

    /**
     * Checks and sets in one call. The first call on an install stores the key and returns false.
     * Every later call returns true while the preference file exists, because only the key's
     * presence is tested, not its value. commit writes synchronously, so a call made right after
     * already sees the key.
     */
    public static boolean hasPermissionDialogShownPE(Context context) {
        boolean shown = false;
        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences(PERMISSION_SP, Context.MODE_PRIVATE);
        if (!pref.contains(PermissionShownBeforeGE)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PermissionShownBeforeGE, true);
            editor.commit();
        } else {
            shown = true;
        }
        return shown;
    }

    /**
     * A null context returns true. Otherwise the result is true for any non-null value of the
     * system setting and false only when the setting is absent.
     */
    public static boolean isThemeInstalled(Context context) {
        if (context == null) {
            return true;
        }

        String packageName = Settings.System.getString(context.getContentResolver(),
                "current_sec_active_themepackage");
        if (packageName != null) {
            return true;
        }

        return false;
    }

    /**
     * Same prefix test as one case of isMassModel, read through getDeviceName.
     */
    public static boolean isA9Device() {
        String deviceName = getDeviceName();
        return deviceName.startsWith("a9");
    }

    public static String getDeviceName() {
        return Build.PRODUCT;
    }

    /**
     * View names collected for the multi-feature log. While this is null, collection is off and
     * both addToExtraArray and insertLogMultipleFeature do nothing. Access is not synchronized.
     */
    public static Set<String> extras;

    /**
     * Replaces any existing set with a new empty one, discarding names collected earlier.
     */
    public static void initilizeArray() {
        if (null != extras) {
            extras.clear();
            extras = null;
        }
        extras = new HashSet<String>();
    }

    /**
     * Clears and drops the set, turning collection off until initilizeArray runs again.
     */
    public static void deInitilizeArray() {
        if (null != extras) {
            extras.clear();
            extras = null;
        }
    }

    /**
     * Null names are ignored, and a name added twice is stored once.
     */
    public static void addToExtraArray(String viewName) {
        if (null != extras && null != viewName) {
            extras.add(viewName);
        }
    }

    /**
     * Sends one broadcast carrying an array with one ContentValues per collected name, each
     * sharing app_id and featureName. Nothing is sent when collection is off or the survey-mode
     * floating feature is disabled; an empty set still sends an empty array. The set is left as it
     * is, so the same names go out again on the next call unless it is reset.
     */
    public static void insertLogMultipleFeature(Context context, final String featureName) {
        if (extras == null) return;
        if (!SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE"))
            return;

        String PACKAGE = "com.sec.android.mimage.gear360editor";
        ContentValues[] cvs = new ContentValues[extras.size()];
        int i = 0;
        for (String extra : extras) {
            cvs[i] = new ContentValues();
            cvs[i].put("app_id", PACKAGE);
            cvs[i].put("feature", featureName);
            cvs[i].put("extra", extra);
            i++;
        }

        Intent broadcastIntent = new Intent();
        String action = "com.samsung.android.providers.context.log.action.USE_MULTI_APP_FEATURE_SURVEY";
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra("data", cvs);
        // setPackage limits delivery to receivers inside that one package.
        broadcastIntent.setPackage("com.samsung.android.providers.context");

        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Single-feature survey log. A null context or feature name returns early, and nothing is sent
     * unless the survey-mode floating feature is on. The payload is one ContentValues under the
     * data extra with a different action from the multi-feature array.
     */
    public static void insertLog(Context context, final String featureName) {
        if (null == context || null == featureName) return;
        if (!SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE"))
            return;

        String PACKAGE = "com.sec.android.mimage.gear360editor";
        ContentValues cv = new ContentValues();
        cv.put("app_id", PACKAGE);
        cv.put("feature", featureName);

        Intent broadcastIntent = new Intent();
        String action = "com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY";
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra("data", cv);
        broadcastIntent.setPackage("com.samsung.android.providers.context");

        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Adds an extra column to the single log; a null extra skips the log entirely rather than
     * sending it without the column.
     */
    public static void insertLog(Context context, final String featureName, final String extra) {
        if (null == context || null == featureName || null == extra) return;
        if (!SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE"))
            return;

        String PACKAGE = "com.sec.android.mimage.gear360editor";
        ContentValues cv = new ContentValues();
        cv.put("app_id", PACKAGE);
        cv.put("feature", featureName);
        cv.put("extra", extra);

        Intent broadcastIntent = new Intent();
        String action = "com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY";
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra("data", cv);
        broadcastIntent.setPackage("com.samsung.android.providers.context");

        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Adds a numeric value column; a primitive long cannot be null, so only the context and
     * feature name are checked.
     */
    public static void insertLog(Context context, final String featureName, long value) {
        if (null == context || null == featureName) return;
        if (!SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE"))
            return;

        String PACKAGE = "com.sec.android.mimage.gear360editor";
        ContentValues cv = new ContentValues();
        cv.put("app_id", PACKAGE);
        cv.put("feature", featureName);
        cv.put("value", value);

        Intent broadcastIntent = new Intent();
        String action = "com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY";
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra("data", cv);
        broadcastIntent.setPackage("com.samsung.android.providers.context");

        context.sendBroadcast(broadcastIntent);
    }

    /**
     * True only when the setting equals 1. isEmergencyMode reads the same setting but treats any
     * non-zero value as on, so a value of 2 makes the two disagree.
     */
    public static boolean isUltraPowerSavingMode(Context mContext) {
        if (Settings.System.getInt(mContext.getContentResolver(),
                "emergency_mode", 0) == 1) {
            return true;
        }
        return false;
    }

    public static boolean isEmergencyMode(Context context) {
        int ret = Settings.System.getInt(context.getContentResolver(),
                "emergency_mode", 0);
        if (ret == 0) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Compares height/width with exact float equality, so only exact 16:10 sizes match. Width 1600
     * and height 2560 give 1.6, the swapped size gives 0.625, and 1080 by 1920 gives about 1.78
     * and returns false.
     */
    public static boolean isScreenRatio1610(Context context) {
        float screen_width = context.getResources().getDisplayMetrics().widthPixels;
        float screen_height = context.getResources().getDisplayMetrics().heightPixels;
        float screen_ratio = screen_height / screen_width;

        if (screen_ratio == 1.6f || screen_ratio == 0.625f) {
            return true;
        }

        return false;
    }

    /**
     * Returns the last two directory names before the file name, with a leading slash. For
     * /storage/emulated/0/DCIM/a.jpg the three slashes found sit before a.jpg, DCIM and 0, so the
     * result is /0/DCIM. The path needs at least three slashes; with fewer an index becomes -1 and
     * substring throws.
     */
    public static String getDirFromSavePath(String filePath) {
        final int secIndex;
        int firstIndex = filePath.lastIndexOf('/');
        int startIndex = filePath.substring(0, firstIndex)
                .lastIndexOf('/');
        secIndex = filePath.substring(0, firstIndex).substring(0,
                startIndex).lastIndexOf('/');
        String tempString = ""
                + filePath.substring(secIndex, firstIndex);
        return tempString;
    }

    /**
     * Registers a saved image in the MediaStore. With both srcPath and filepath given, the
     * source's EXIF GPS tags are copied into filepath and reused as the row's location. The date
     * taken comes from the source's MediaStore row, or the current time without a source. The
     * title is the part of fullPath between the last '/' and the last '.', e.g. pic for
     * /x/pic.jpg, so fullPath needs a dot after its last slash. A scan-file broadcast for the
     * returned URI follows.
     */
    public static void updateMediaDB(Context context, String srcPath, String filepath, String dirPath, String fullPath, int width, int height) {
        Location location;
        if ((srcPath == null) || (filepath == null)) {
            location = null;
        } else {
            location = getLocation(srcPath, filepath);
        }

        long dateTaken = srcPath == null ? System.currentTimeMillis() : getDateTaken(context, srcPath);
        ContentResolver cr = context.getContentResolver();
        int orientation = 0;
        int lastIndex = fullPath.lastIndexOf('/');

        int savedlastIndex = fullPath.lastIndexOf('.');
        String fileName = fullPath.substring(lastIndex + 1, savedlastIndex);
        Uri ret = addImage(cr, fileName, dateTaken, location, orientation, dirPath,
                fullPath, width, height);

        Log.i(TAG, "broadcast sent: " + ret);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ret));
    }

    /**
     * True for API level 23 (M) and below, i.e. any release before Nougat.
     */
    public static boolean isUnderNOS() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            return true;
        else
            return false;
    }

    /**
     * Looks up the MediaStore row whose DATA equals path and returns its DATE_TAKEN. With no
     * cursor or no matching row, it falls back to the current time in milliseconds.
     */
    public static long getDateTaken(Context context, String path) {
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATE_TAKEN},
                        "_data=? ",
                        new String[]{path}, null);
        long val = System.currentTimeMillis();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val = cursor.getLong(1 /* DATE_TAKEN */);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return val;
    }

    /**
     * Runs the same query as getDateTaken but returns column 0, the row _ID, which thumbnail
     * lookups in MediaStore take.
     */
    public static long getImageId(Context context, String path) {
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATE_TAKEN},
                        "_data=? ",
                        new String[]{path}, null);
        long val = System.currentTimeMillis();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val = cursor.getLong(0 /* _ID */);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return val;
    }

    /**
     * Debug helper that logs every column of each MediaStore image row whose sef_file_type equals
     * the given string. With only DATA projected, each collected value is a file path. The first
     * path's mini thumbnail is written as a JPEG at quality 100 to sample.jpg in the external
     * storage root.
     */
    public static void printAllData(Context context, String path) {
        ArrayList<String> filePaths = new ArrayList<String>();
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                MediaStore.Images.Media.DATA},
                        "sef_file_type=? ",
                        new String[]{"2640"}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String[] columnNames = cursor.getColumnNames();
                    for (String key : columnNames) {
                        Log.d(TAG, key + "  = " + cursor.getString(cursor.getColumnIndex(key)));
                        filePaths.add(cursor.getString(cursor.getColumnIndex(key)));
                    }
                } while (cursor.moveToNext());

            }
        }
        if (cursor != null) {
            cursor.close();
        }

        BitmapFactory.Options options = null;
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                getImageId(context, filePaths.get(0)), MediaStore.Images.Thumbnails.MINI_KIND, options);
        try {
            FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/sample.jpg"));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Debug helper that logs every column of every thumbnail row; it returns nothing and writes no
     * file.
     */
    public static void printAllDataThumbs(Context context, String path) {
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null,
                        null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String[] columnNames = cursor.getColumnNames();
                    for (String key : columnNames) {
                        Log.d(TAG, key + "  = " + cursor.getString(cursor.getColumnIndex(key)));
                    }
                } while (cursor.moveToNext());

            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Reads the four GPS tags from the source's EXIF, turns them into signed decimal degrees and
     * returns them as a Location. The same raw tag strings are then written into path's EXIF and
     * saved, so the target gets the source's position. A missing tag, a value above 180 from
     * convertStringToDouble, or an IOException on either file gives null; an IOException during
     * the save also drops the Location built before it.
     */
    public static Location getLocation(String srcpath, String path) {
        Location loc = null;
        if (srcpath == null) return loc;
        try {
            ExifInterface ef = new ExifInterface(srcpath);
            String sLatitude = ef.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String sLongitude = ef.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String sLatitudeRef = ef.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String sLongitudeRef = ef.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            if (sLatitude == null || sLatitudeRef == null ||
                    sLongitude == null || sLongitudeRef == null) {
                return loc;
            }

            double latitude = convertStringToDouble(sLatitude);

            if (latitude > 180.0) {
                return loc;
            }

            double longitude = convertStringToDouble(sLongitude);

            if (longitude > 180.0) {
                return loc;
            }

            // The reference letters set the sign: S makes latitude negative and W makes longitude
            // negative, so 37.5 with ref S becomes -37.5.
            if (sLatitudeRef.contains("S")) {
                latitude = -latitude;
            }

            if (sLongitudeRef.contains("W")) {
                longitude = -longitude;
            }

            loc = new Location("exif");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);

            ef = new ExifInterface(path);

            ef.setAttribute(ExifInterface.TAG_GPS_LATITUDE, sLatitude);
            ef.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, sLatitudeRef);
            ef.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, sLongitude);
            ef.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, sLongitudeRef);
            ef.saveAttributes();
        } catch (IOException e) {
            loc = null;
        }
        return loc;
    }

    /**
     * Converts an EXIF degrees, minutes, seconds string of three rationals into decimal degrees.
     * For 37/1,30/1,3600/100 the parts are 37, 30/60 = 0.5 and 36/3600 = 0.01, giving 37.51. If
     * the first rational cannot be parsed, the starting value 999 is returned, which getLocation
     * rejects as above 180; a zero denominator there gives Infinity, also rejected.
     */
    static double convertStringToDouble(String sDMS) {
        double dRV = 999.0;
        try {
            String[] DMSs = sDMS.split(",", 3);
            String[] s = DMSs[0].split("/", 2);
            dRV = (new Double(s[0]) / new Double(s[1]));
            s = DMSs[1].split("/", 2);
            dRV += ((new Double(s[0]) / new Double(s[1])) / 60);
            s = DMSs[2].split("/", 2);
            dRV += ((new Double(s[0]) / new Double(s[1])) / 3600);
        } catch (Exception e) {
            // malformed value: keep the out-of-range result computed so far
        }
        return dRV;
    }

    /**
     * Builds and inserts a MediaStore image row and returns the URI from the resolver. filePath is
     * a directory and fullimagePath a name inside it; a trailing slash on the directory is removed
     * so the joined path has one separator. For /storage/emulated/0/Pictures/ and a.png the stored
     * path is /storage/emulated/0/Pictures/a.png with MIME type image/png; any other ending gives
     * image/jpeg.
     */
    public static Uri addImage(ContentResolver cr, String title, long dateTaken,
                               Location location, int orientation, String filePath, String fullimagePath, int width, int height) {
        ContentValues values = new ContentValues();

        if (filePath != null && filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        // File.length returns 0 for a file that does not exist, so the size column is 0 when the
        // file is not on disk or either part is null.
        long filesize = 0;
        if (filePath != null && fullimagePath != null) {
            File ftemp = new File(filePath + "/" + fullimagePath);
            filesize = ftemp.length();
        }

        // With no title, the name minus its last extension is used. A name whose only dot is at
        // index 0, such as .hidden, keeps the whole name because pos must be above 0.
        if (title == null && fullimagePath != null) {
            int pos = fullimagePath.lastIndexOf(".");
            values.put(MediaStore.Images.Media.TITLE, pos > 0 ? fullimagePath.substring(0, pos) : fullimagePath);
        } else {
            values.put(MediaStore.Images.Media.TITLE, title);
        }

        values.put(MediaStore.Images.Media.DISPLAY_NAME, fullimagePath);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken);

        if (fullimagePath != null) {
            if (fullimagePath.endsWith(".png")) {
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            } else {
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            }
        }

        values.put(MediaStore.Images.Media.SIZE, filesize);
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);

        if (location != null) {
            values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
        }

        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        // DATA is set only when both parts are known, so a row inserted without them carries no
        // file path.
        if (filePath != null && fullimagePath != null) {
            String fullfilename = filePath + "/" + fullimagePath;

            values.put(MediaStore.Images.Media.DATA, fullfilename);
        }

        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Calls DisplayManager's checkScreenSharingSupported by reflection, so a build without that
     * method ends in the NoSuchMethodException branch and returns false. Only an Integer result of
     * 0 counts as supported; other values, non-Integer results and the four caught reflection
     * failures all give false.
     */
    public static boolean checkForScreenSharingSupport(DisplayManager displayManager) {
        boolean miracastSupport = false;
        try {
            // An empty parameter list selects the no-argument form of the method.
            Class<?>[] args = new Class[]{};
            Class cls = Class.forName("android.hardware.display.DisplayManager");
            Method mtd_checkScreenSharingSupported = cls.getDeclaredMethod("checkScreenSharingSupported", args);

            Object objRet = mtd_checkScreenSharingSupported.invoke(displayManager);

            if (objRet instanceof Integer) {
                if (0 == ((Integer) objRet).intValue()) {
                    miracastSupport = true;
                }
            }
        } catch (ClassNotFoundException cnf) {
            Log.i(TAG, "ClassNotFoundException");
        } catch (NoSuchMethodException nsm) {
            Log.i(TAG, "NoSuchMethodException");
        } catch (InvocationTargetException ite) {
            Log.i(TAG, "InvocationTargetException");
        } catch (IllegalAccessException iae) {
            Log.i(TAG, "IllegalAccessException");
        }
        return miracastSupport;
    }

    public static boolean checkForScreenMirroringSupport(Context context) {
        return (!getDeviceName().startsWith("c7") && isEnableWfd(context));
    }

    public static boolean checkForChangePlayerSupport(Context context) {
        return isEnableNearby() || isEnableNearbyDMR();
    }

    /**
     * Any ALLSHARE config version other than the string NONE enables this; equals is called on the
     * returned string directly.
     */
    public static boolean isEnableNearby() {
        return !SemFloatingFeature.getInstance().getString("SEC_FLOATING_FEATURE_ALLSHARE_CONFIG_VERSION").equals("NONE");
    }

    /**
     * True for the ALL config version, or whenever isEnableIsVZW matches the sales code.
     */
    public static boolean isEnableNearbyDMR() {
        return SemFloatingFeature.getInstance().getString("SEC_FLOATING_FEATURE_ALLSHARE_CONFIG_VERSION").equals("ALL") || isEnableIsVZW();
    }

    /**
     * Read once when the class loads, so later property changes are not seen; a null value simply
     * fails the case-insensitive comparison.
     */
    private static final String mSalesCode = SemSystemProperties.get("ro.csc.sales_code");

    public static boolean isEnableIsVZW() {
        String OPERATOR = "VZW";
        return OPERATOR.equalsIgnoreCase(mSalesCode);
    }

    public static boolean isEnableWfd(Context mContext) {
        return false;
    }

    /**
     * Presence check: getPackageInfo throws NameNotFoundException for an absent package, which is
     * printed and mapped to false; a null context also gives false.
     */
    public static boolean isInstalledQuickConnect(Context context) {
        if (null == context) {
            return false;
        }

        String packageName = "com.samsung.android.qconnect";
        PackageManager manager = context.getPackageManager();
        try {
            manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        Uri ret = null;
        String filePath = imageFile.getAbsolutePath();

        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                MediaStore.Images.Media._ID},
                        "_data=? ",
                        new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            ret = Uri.withAppendedPath(baseUri, "" + id);
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            ret = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null) {
            cursor.close();
        }

        return ret;
    }

    /**
     * Returns true when the setting reads 0; a missing setting defaults to 1 and so returns false.
     */
    public static boolean isEasyMode(Context ctx) {
        return Settings.System.getInt(ctx.getContentResolver(), "easy_mode_switch", 1) == 0;
    }

    /**
     * User id 0 is the primary user, so secondary users and profiles return false.
     */
    public static boolean isOwner() {
        int id = UserHandle.myUserId();
        return id == 0 ? true : false;
    }

    /**
     * Prefers the bitmap a path-rendering drawable can supply. If the drawable is another type, or
     * getBitmap gives null, the resource is decoded with BitmapFactory, which returns null for
     * resources that are not bitmap images.
     */
    public static Bitmap decodeResource(Context mContext, int drawableId) {
        Bitmap bitmap = null;
        Drawable drawable = mContext.getResources().getDrawable(drawableId);
        if (drawable instanceof SemPathRenderingDrawable) {
            bitmap = ((SemPathRenderingDrawable) drawable)
                    .getBitmap();
        }
        if (bitmap == null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableId);
        }

        return bitmap;
    }

    /**
     * Fixed English names for effect sub-states, the same whatever the device language. Unknown
     * ids give null, unlike the empty string from getStringFromId.
     */
    public static String getStringEnglish(int viewId) {
        String s;
        switch (viewId) {
            case Effects.EffectConstants.SUB_STATE_EFFECT_SHARPEN:
                s = "Sharpen";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_SOFT_GLOW:
                s = "Soft Glow";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_STARDUST:
                s = "Stardust";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_LIGHT_FLARE:
                s = "Light Flare";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_CARTOON:
                s = "Cartoon";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_VINTAGE:
                s = "Vintage";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_TINT:
                s = "Tint";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_LIGHT_STREAK:
                s = "Light Streak";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_DOWNLIGHT:
                s = "Downlight";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_BLUE_WASH:
                s = "Blue Wash";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_YELLOW_GLOW:
                s = "Yellow Glow";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_DAWN_CAST:
                s = "Dawn Cast";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_TURQUOISE:
                s = "Turquoise";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_IMPRESSIONIST:
                s = "Impressionist";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_NEGATIVE:
                s = "Negative";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_SKETCH_ART:
                s = "Sketch";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_POP_ART:
                s = "Pop Art";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_POSTERIZE:
                s = "Posterize";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_GOTHIC_NOIR:
                s = "Gothic Noir";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_MAGIC_PEN:
                s = "Magic Pen";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_VIGNETTE:
                s = "Vignette";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_FADE:
                s = "Fade";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_SEPIA:
                s = "Sepia";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_GRAYSCALE:
                s = "Grayscale";
                break;
            case Effects.EffectConstants.SUB_STATE_EFFECT_NOSTALGIA:
                s = "Nostalgia";
                break;
            default:
                s = null;
                break;
        }

        return s;
    }

    /**
     * Queries desktop mode only if the system provides the desktopmode service; without it the
     * answer is false. The query itself is static, so the fetched manager only serves to show the
     * service exists.
     */
    public static boolean isDesktopMode(Context context) {
        SemDesktopModeManager desktopModeManager =
                (SemDesktopModeManager) context.getSystemService("desktopmode");
        if (desktopModeManager != null) {
            return SemDesktopModeManager.isDesktopMode();
        }

        return false;
    }

    public static boolean isDream() {
        return true;
    }

    /**
     * True for a device name containing gta2 in any case, a product starting with gts2 or gts3, or
     * any build whose characteristics property contains tablet.
     */
    public static boolean isLowEndDevice(Context context) {
        return (Build.DEVICE.toLowerCase().contains("gta2") || isTabletModel()) ||
                isTabletDevice();
    }

    /**
     * contains matches tablet anywhere in the property string, so a value listing several
     * characteristics still matches.
     */
    public static boolean isTabletDevice() {
        boolean is_tablet = false;
        String deviceType = SemSystemProperties.get("ro.build.characteristics");
        if (deviceType != null && deviceType.contains("tablet")) {
            is_tablet = true;
        }
        return is_tablet;
    }

    public static boolean isTabletModel() {
        String deviceName = getDeviceName();
        return deviceName.startsWith("gts2") || deviceName.startsWith("gts3");
    }

    /**
     * Converts ARGB pixels to NV21: a full-size Y plane of width*height bytes, then interleaved
     * V,U pairs, one pair per 2x2 block taken from its top-left pixel. The integer BT.601 formulas
     * map white (255,255,255) to Y=235 and U=V=128. argb must hold width*height pixels in row
     * order, and the output is width*height*3/2 bytes.
     */
    public static byte[] convertARGBToYUV(int[] argb, int dstWidth, int dstHeight) {
        int Y, U, V;
        int index = 0;
        int A1, R1, G1, B1;
        int nSrcOffset = 0;
        byte[] yuv420sp = new byte[dstWidth * dstHeight * 3 / 2];
        int yIndex = 0;
        int jIndex = dstWidth * dstHeight;

        for (int j = 0; j < dstHeight; j++) {
            for (int i = 0; i < dstWidth; i++) {
                index = nSrcOffset + i;
                A1 = (argb[index] & 0xff000000) >> 24;
                R1 = (argb[index] & 0x00ff0000) >> 16;
                G1 = (argb[index] & 0x0000ff00) >> 8;
                B1 = (argb[index] & 0x000000ff) >> 0;

                Y = ((66 * R1 + 129 * G1 + 25 * B1 + 128) >> 8) + 16;
                U = ((-38 * R1 - 74 * G1 + 112 * B1 + 128) >> 8) + 128;
                V = ((112 * R1 - 94 * G1 - 18 * B1 + 128) >> 8) + 128;

                // Clamping keeps each value in 0..255 before the byte cast; without it a value of
                // 256 would wrap to 0.
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                // Chroma is written only for even rows and columns, and never for the last row or
                // column. With even sizes the last row and column are odd anyway, so this matters
                // only for odd sizes. For 3x3, only pixel (0,0) writes a pair, giving 9 + 2 bytes
                // inside the 13-byte buffer; sampling columns and rows 0 and 2 would need 9 + 8
                // bytes.
                if (j == dstHeight - 1 || (j % 2) != 0)
                    continue;

                if (i == dstWidth - 1 || (i % 2) != 0)
                    continue;

                yuv420sp[jIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                yuv420sp[jIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));

            }

            nSrcOffset += dstWidth;
        }

        return yuv420sp;
    }

    /**
     * Trims odd dimensions down to even ones, reports them through newSize, which needs length 2,
     * and reads rows with the original width as stride. For a 5x3 input newSize becomes {4, 2},
     * the output is 4*2*3/2 = 12 bytes, and the fifth column and third row are skipped. U and V
     * are computed only for the pixels that use them.
     */
    public static byte[] convertARGBToYUV(int[] argb, int dstWidth, int dstHeight, int[] newSize) {
        int Y, U, V;
        int index = 0;
        int R1, G1, B1;
        int nSrcOffset = 0;
        newSize[0] = ((dstWidth % 2) == 0) ? dstWidth : (dstWidth - 1);
        newSize[1] = ((dstHeight % 2) == 0) ? dstHeight : (dstHeight - 1);
        byte[] yuv420sp = new byte[newSize[0] * newSize[1] * 3 / 2];
        int yIndex = 0;
        int jIndex = newSize[0] * newSize[1];

        for (int j = 0; j < newSize[1]; j++) {
            // The source stride stays dstWidth even though only newSize[0] pixels of each row are
            // converted.
            nSrcOffset = j * dstWidth;
            for (int i = 0; i < newSize[0]; i++) {
                index = nSrcOffset + i;

                R1 = (argb[index] & 0x00ff0000) >> 16;
                G1 = (argb[index] & 0x0000ff00) >> 8;
                B1 = (argb[index] & 0x000000ff) >> 0;

                Y = ((66 * R1 + 129 * G1 + 25 * B1 + 128) >> 8) + 16;
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                if ((j % 2) != 0)
                    continue;

                if ((i % 2) != 0)
                    continue;

                U = ((-38 * R1 - 74 * G1 + 112 * B1 + 128) >> 8) + 128;
                V = ((112 * R1 - 94 * G1 - 18 * B1 + 128) >> 8) + 128;
                yuv420sp[jIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                yuv420sp[jIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
            }
        }

        return yuv420sp;
    }

    /**
     * Converts NV21 bytes back into opaque ARGB. newSize gives the converted area and nWidth the
     * row stride of rgbBuf, so output can go into a wider buffer. Each V,U pair is read on an even
     * column and reused for the odd one after it. Coefficients are the BT.601 factors 1.164,
     * 1.596, 0.813, 0.391 and 2.018 scaled by 1024.
     */
    public static void convertYUVToARGB(int[] rgbBuf, byte[] yuvBuf, int nWidth, int nHeight, int[] newSize) {
        int frameSize = newSize[0] * newSize[1];

        for (int j = 0, yp = 0; j < newSize[1]; j++) {
            // Each pair of rows shares one chroma row as long as the width rounded down to even.
            // Rows 0 and 1 both start at frameSize; rows 2 and 3 start at frameSize plus that
            // width.
            int uvp = frameSize + (j >> 1) * (newSize[0] >> 1 << 1);
            int u = 0, v = 0;
            for (int i = 0; i < newSize[0]; i++) {
                int index = j * nWidth + i;
                // Luma below 16 is raised to 0, so the fixed-point sums start from black.
                int y = (0xff & ((int) yuvBuf[yp++])) - 16;
                if (y < 0)
                    y = 0;
                if ((i % 2) == 0) {
                    v = (0xff & yuvBuf[uvp++]) - 128;
                    u = (0xff & yuvBuf[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // 262143 is 2^18 - 1: the sums are 8-bit colour scaled by 1024, and clamping there
                // keeps each channel at most 255 once shifted down by 10.
                r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
                g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
                b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

                // The shifts move bits 10 to 17 of each channel into place: r<<6 puts them at 16
                // to 23, g>>2 at 8 to 15 and b>>10 at 0 to 7. For Y=235 and U=V=128 each channel
                // is 219*1192 = 261048, and 261048 >> 10 = 254, so the pixel becomes 0xFFFEFEFE.
                rgbBuf[index] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    public static boolean isDreamUX() {
        return Build.DEVICE.toLowerCase().contains("dream");
    }

    /**
     * Sets the analytics configuration for the application with a tracking id, a version string
     * and an automatically generated device id. The three send helpers below go through the
     * library's shared instance.
     */
    public static void configureSALog(Application application) {
        SamsungAnalytics.setConfiguration(application,
                new com.samsung.context.sdk.samsunganalytics.Configuration()
                        .setTrackingId("YOUR_SA_TRACKING_ID")
                        .setVersion("10.0")
                        .enableAutoDeviceId());
    }

    public static void insertScreenViewSALog(String screenId) {
        SamsungAnalytics.getInstance().sendLog(
                new LogBuilders.ScreenViewBuilder().setScreenView(screenId).build());
    }

    /**
     * The detail string travels as the custom dimension det alongside the event name and screen
     * id.
     */
    public static void insertEventSALog(String screenId, String eventId, String eventDetail) {
        Map<String, String> customDimen = new HashMap<>();
        customDimen.put("det", eventDetail);
        SamsungAnalytics.getInstance().sendLog(
                new LogBuilders.EventBuilder().setEventName(eventId)
                        .setDimension(customDimen).setScreenView(screenId).build());
    }

    /**
     * Same event as insertEventSALog with a numeric event value added.
     */
    public static void insertEventHaveValueSALog(String screenId, String eventId, String eventDetail,
                                                 long eventValue) {
        Map<String, String> customDimen = new HashMap<>();
        customDimen.put("det", eventDetail);
        SamsungAnalytics.getInstance().sendLog(
                new LogBuilders.EventBuilder().setEventName(eventId)
                        .setDimension(customDimen).setScreenView(screenId).setEventValue(eventValue).build());
    }

    public static int getWindowWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Sizes a bottom button bar so it splits evenly among nButtonCount buttons. The width is the
     * window width minus both side margins, unless the total minimum plus margins does not fit;
     * then the total minimum is kept. Either way it is rounded down to a multiple of the count.
     * Example: window 1080, margin 24, minimum 200, 5 buttons: 1000 + 48 fits, so 1080 - 48 = 1032
     * becomes 1030. nButtonCount must be above 0, and the view must have MarginLayoutParams.
     */
    public static void caculaterBottomButtonWidth(View view, Context mContext, int nButtonCount) {
        int nMargin = mContext.getResources().getDimensionPixelSize(
                R.dimen.main_btn_margin_left_right);
        int width = getWindowWidth(mContext);
        int nMinBottomButtonWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.min_bottom_button_width);
        // From here the variable holds the total minimum for all buttons, not one button's
        // minimum.
        nMinBottomButtonWidth *= nButtonCount;
        ViewGroup.MarginLayoutParams Params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (nMinBottomButtonWidth + (nMargin * 2) > width) {
            nMinBottomButtonWidth =
                    nMinBottomButtonWidth - (nMinBottomButtonWidth % nButtonCount);
        } else {
            nMinBottomButtonWidth = width - (nMargin * 2);
        }

        nMinBottomButtonWidth = nMinBottomButtonWidth - (nMinBottomButtonWidth % nButtonCount);

        // In landscape the margins are set to 0 while the width keeps the value computed above.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Params.setMarginEnd(nMargin);
            Params.setMarginStart(nMargin);
        } else {
            Params.setMarginEnd(0);
            Params.setMarginStart(0);
        }
        Params.width = nMinBottomButtonWidth;
        view.setLayoutParams(Params);

    }

    /**
     * Turns a save path into a short /A/B label, where a part can be the storage label when the
     * path is short; paths under /mnt/ go to the SD-card variant. For
     * /storage/emulated/0/DCIM/Camera/a.jpg on internal storage, the parts after dropping
     * /storage/ and emulated/ are 0, DCIM, Camera and a.jpg, so the result is /DCIM/Camera. For
     * /storage/emulated/0/a.jpg there are two parts, and the result is / plus the internal-storage
     * label.
     */
    public static String getDirFromSavePath(Context context, String filePath) {
        String result = null;
        String storagePath = "";
        if (filePath.startsWith("/mnt/")) {
            result = getDirFromSavePathSDCard(context, filePath);
        } else {
            File src = new File(filePath);
            // The path is taken to begin with /storage/; that prefix is dropped by length without
            // being checked.
            storagePath = filePath.substring("/storage/".length());
            // Environment.isExternalStorageRemovable(File) throws IllegalArgumentException for a
            // path that lies on no known storage volume.
            if (!Environment.isExternalStorageRemovable(src)) {
                storagePath = storagePath.substring("emulated/".length());
            }
            String[] path = storagePath.split("/");
            if (Environment.isExternalStorageRemovable(src)) {
                // The first part is the volume name, replaced by a readable label; the label shows
                // in the result when the path has two or three parts.
                path[0] = context.getResources().getString(R.string.sd_card);
            } else {
                path[0] = context.getResources().getString(R.string.internal_storage);

            }

            if (path.length >= 3) {
                result = "/" + path[path.length - 3] + "/" + path[path.length - 2];
            } else if (path.length == 2) {
                result = "/" + path[path.length - 2];
            } else {
                // A single part, meaning no slash after the prefix, returns the stripped string
                // itself.
                result = "/" + storagePath;
            }
        }
        return result;
    }

    /**
     * Handles /mnt/media_rw/ paths by dropping /mnt/ and then media_rw/, both unchecked. It then
     * picks parts as getDirFromSavePath does, with the SD-card label in place of the volume name.
     * For /mnt/media_rw/vol/DCIM/a.jpg the parts are vol, DCIM and a.jpg, and the result is / plus
     * the SD-card label plus /DCIM.
     */
    public static String getDirFromSavePathSDCard(Context context, String filePath) {
        String result;
        String storagePath = filePath.substring("/mnt/".length()).substring("media_rw/".length());

        String[] path = storagePath.split("/");
        path[0] = context.getResources().getString(R.string.sd_card);

        if (path.length >= 3) {
            result = "/" + path[path.length - 3] + "/" + path[path.length - 2];
        } else if (path.length == 2) {
            result = "/" + path[path.length - 2];
        } else {
            result = "/" + storagePath;
        }
        return result;
    }

    /**
     * Same presence check as isInstalledQuickConnect for a different package name.
     */
    public static boolean isInstalledOneConnect(Context context) {
        if (null == context) {
            return false;
        }

        String packageName = "com.samsung.android.oneconnect";
        PackageManager manager = context.getPackageManager();
        try {
            manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * width and height are dimension resource ids, not pixels; 0 or below leaves that size
     * unchanged. The view must already have layout params.
     */
    public static void updateViewGroupParamsForView(Context mContext, View view, int width, int height) {
        if (null == view) {
            return;
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (width > 0) {
            lp.width = mContext.getResources().getDimensionPixelSize(width);
        }

        if (height > 0) {
            lp.height = mContext.getResources().getDimensionPixelSize(height);
        }
        view.setLayoutParams(lp);
    }

    /**
     * Same rule as updateViewGroupParamsForView, extended to margins: each non-positive resource
     * id leaves the current value alone. The params must be LinearLayout.LayoutParams or the cast
     * throws, and the bottom margin argument comes before the top one.
     */
    public static void updateLinearLayoutParamsForView(Context mContext, View view, int width, int height, int marginStart, int marginEnd, int marginBot, int marginTop) {
        if (null == view) {
            return;
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (width > 0) {
            lp.width = mContext.getResources().getDimensionPixelSize(width);
        }

        if (height > 0) {
            lp.height = mContext.getResources().getDimensionPixelSize(height);
        }

        if (marginStart > 0) {
            lp.setMarginStart(mContext.getResources().getDimensionPixelSize(marginStart));
        }

        if (marginEnd > 0) {
            lp.setMarginEnd(mContext.getResources().getDimensionPixelSize(marginEnd));
        }

        if (marginTop > 0) {
            lp.topMargin = mContext.getResources().getDimensionPixelSize(marginTop);
        }

        if (marginBot > 0) {
            lp.bottomMargin = mContext.getResources().getDimensionPixelSize(marginBot);
        }


        view.setLayoutParams(lp);
    }

    /**
     * Unlike the LinearLayout version, a non-positive margin id resets that margin to 0 instead of
     * keeping it; width and height still keep their values. The params must be
     * FrameLayout.LayoutParams.
     */
    public static void updateFrameLayoutParamsForView(Context mContext, View view, int width, int height, int marginStart, int marginEnd, int marginBot, int marginTop) {
        if (null == view) {
            return;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (width > 0) {
            lp.width = mContext.getResources().getDimensionPixelSize(width);
        }

        if (height > 0) {
            lp.height = mContext.getResources().getDimensionPixelSize(height);
        }

        if (marginStart > 0) {
            lp.setMarginStart(mContext.getResources().getDimensionPixelSize(marginStart));
        } else {
            lp.setMarginStart(0);
        }

        if (marginEnd > 0) {
            lp.setMarginEnd(mContext.getResources().getDimensionPixelSize(marginEnd));
        } else {
            lp.setMarginEnd(0);
        }

        if (marginTop > 0) {
            lp.topMargin = mContext.getResources().getDimensionPixelSize(marginTop);
        } else {
            lp.topMargin = 0;
        }

        if (marginBot > 0) {
            lp.bottomMargin = mContext.getResources().getDimensionPixelSize(marginBot);
        } else {
            lp.bottomMargin = 0;
        }
        view.setLayoutParams(lp);
    }

    /**
     * Finds the view by id in the activity, so mContext must be an Activity; a missing view is a
     * no-op. Non-positive ids keep the existing sizes and margins.
     */
    public static void updateLinearLayoutParams(Context mContext, int id, int width, int height, int marginStart, int marginEnd, int marginBot, int marginTop) {
        View layout = ((Activity) mContext).findViewById(id);
        if (null == layout) {
            return;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
        if (width > 0) {
            lp.width = mContext.getResources().getDimensionPixelSize(width);
        }

        if (height > 0) {
            lp.height = mContext.getResources().getDimensionPixelSize(height);
        }

        if (marginStart > 0) {
            lp.setMarginStart(mContext.getResources().getDimensionPixelSize(marginStart));
        }

        if (marginEnd > 0) {
            lp.setMarginEnd(mContext.getResources().getDimensionPixelSize(marginEnd));
        }

        if (marginTop > 0) {
            lp.topMargin = mContext.getResources().getDimensionPixelSize(marginTop);
        }

        if (marginBot > 0) {
            lp.bottomMargin = mContext.getResources().getDimensionPixelSize(marginBot);
        }
        layout.setLayoutParams(lp);
    }

    /**
     * FrameLayout counterpart of updateLinearLayoutParams; unlike updateFrameLayoutParamsForView,
     * non-positive margin ids keep the current margins.
     */
    public static void updateFrameLayoutParams(Context mContext, int id, int width, int height, int marginStart, int marginEnd, int marginBot, int marginTop) {
        View layout = ((Activity) mContext).findViewById(id);
        if (null == layout) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
        if (width > 0) {
            lp.width = mContext.getResources().getDimensionPixelSize(width);
        }

        if (height > 0) {
            lp.height = mContext.getResources().getDimensionPixelSize(height);
        }

        if (marginStart > 0) {
            lp.setMarginStart(mContext.getResources().getDimensionPixelSize(marginStart));
        }

        if (marginEnd > 0) {
            lp.setMarginEnd(mContext.getResources().getDimensionPixelSize(marginEnd));
        }

        if (marginTop > 0) {
            lp.topMargin = mContext.getResources().getDimensionPixelSize(marginTop);
        }

        if (marginBot > 0) {
            lp.bottomMargin = mContext.getResources().getDimensionPixelSize(marginBot);
        }
        layout.setLayoutParams(lp);
    }

    /**
     * RelativeLayout counterpart; rules already set on the params are left as they are, and only
     * sizes and margins change.
     */
    public static void updateRelativeLayoutParams(Context mContext, int id, int width, int height, int marginStart, int marginEnd, int marginBot, int marginTop) {
        View layout = ((Activity) mContext).findViewById(id);
        if (null == layout) {
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (width > 0) {
            lp.width = mContext.getResources().getDimensionPixelSize(width);
        }

        if (height > 0) {
            lp.height = mContext.getResources().getDimensionPixelSize(height);
        }

        if (marginStart > 0) {
            lp.setMarginStart(mContext.getResources().getDimensionPixelSize(marginStart));
        }

        if (marginEnd > 0) {
            lp.setMarginEnd(mContext.getResources().getDimensionPixelSize(marginEnd));
        }

        if (marginTop > 0) {
            lp.topMargin = mContext.getResources().getDimensionPixelSize(marginTop);
        }

        if (marginBot > 0) {
            lp.bottomMargin = mContext.getResources().getDimensionPixelSize(marginBot);
        }
        layout.setLayoutParams(lp);
    }

    /**
     * Tries the camera-specific OpenCV library first and, after an UnsatisfiedLinkError, the plain
     * one; the result is false only when both loads fail. A successful load stays in the process,
     * so the check also leaves the library loaded.
     */
    public static boolean isBLCSupport() {
        boolean isBLCSupport = true;

        try {
            System.loadLibrary("OpenCv.camera.samsung");
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "LoadLibrary OpenCv.camera.samsung Error : " + e);
            try {
                System.loadLibrary("OpenCv");
            } catch (Exception | UnsatisfiedLinkError err) {
                isBLCSupport = false;
                Log.e(TAG, "Load OpenCv library fail : " + err.toString());
            }
        }

        return isBLCSupport;
    }

    public static boolean isJadeDevice() {
        String deviceName = Build.PRODUCT;
        return deviceName.startsWith("jade");
    }

    /**
     * Formats a number as plain digits: the currency formatter's pattern is replaced by ###, so no
     * currency symbol, grouping or decimals remain. 1234 gives 1234 and 3.6 rounds to 4. step must
     * be a Number, or format throws IllegalArgumentException.
     */
    public static String formatCurrentStepText(Object step) {
        Locale locale = Locale.getDefault();
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        DecimalFormat decimalFormat = (DecimalFormat) format;
        decimalFormat.applyPattern("###");
        return decimalFormat.format(step);
    }

    /**
     * Needs the download-effect floating feature and a product name that does not start with zero.
     */
    public static boolean isSupportDownloadEffect() {
        final String deviceName = getDeviceName();
        boolean isSupport = SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_CAMERA_SUPPORT_DOWNLOAD_EFFECT");
        return isSupport && !deviceName.startsWith("zero");
    }

    /**
     * Portrait or multi-window shows the status bar by forcing not-fullscreen, and landscape hides
     * it with FLAG_FULLSCREEN. Each branch clears the opposite flag first, so the two are never
     * left set together.
     */
    public static void setFullScreen(Activity activity) {
        boolean hasPunchHole = true;
        if (!hasPunchHole) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    || activity.isInMultiWindowMode()) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Maps /mnt/media_rw/vol/x.jpg to /storage/vol/x.jpg; any other path, including /mnt/ paths
     * outside media_rw, is returned unchanged. path must not be null.
     */
    public static String changePathFromMntToStorage(String path) {
        if (path.startsWith("/mnt/media_rw/")) {
            path = path.substring("/mnt/media_rw/".length());
            path = "/storage/" + path;
        }
        return path;
    }
}
