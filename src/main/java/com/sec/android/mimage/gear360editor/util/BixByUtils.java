/*
 * Translates Bixby voice parameters into editor values. It defines string IDs for states and sub
 * modes, maps a sub mode name to an AppState mode constant, and pulls a sub mode name or a numeric
 * level out of a Bixby Parameter list. It also writes debug logs under one tag. Everything is
 * static, with no shared state.
 */
package com.sec.android.mimage.gear360editor.util;

import android.util.Log;

import com.samsung.android.sdk.bixby.data.Parameter;
import com.sec.android.mimage.gear360editor.states.AppState;

import java.util.List;

public class BixByUtils {
    public static final String TAG = "BixbyApiPE360";

    // State IDs
    public static final String STATE_ID_PHOTO360EDITOR = "Photo360Editor";
    public static final String STATE_ID_EDITVIEW = "EditView";
    public static final String STATE_ID_EFFECT = "Effect360";
    public static final String STATE_ID_EFFECTAPPLY = "Effect360Apply";
    public static final String STATE_ID_TONE = "Tone360";
    public static final String STATE_ID_TONEAPPLY = "Tone360Apply";
    public static final String STATE_ID_RATIO = "Ratio360";
    public static final String STATE_ID_ROTATE = "Rotate360";
    public static final String STATE_ID_PATCH = "Patch360";
    public static final String STATE_ID_LASSO = "Lasso360";
    public static final String STATE_ID_SAVE = "Save";

    public static final String STATE_ID_DECORATION = "Decoration360";

    public static final String STATE_ID_PORTRAIT = "Portrait360";
    public static final String STATE_ID_PORTRAITAPPLY = "Portrait360Apply";
    public static final String STATE_ID_ADJUSTMENT = "Adjustment360";

    // Adjust sub IDs
    public static final String SUB_ID_BRIGHTNESS = "Brightness";
    public static final String SUB_ID_CONTAST = "Contast";
    public static final String SUB_ID_SATURATION = "Saturation";
    public static final String SUB_ID_HUE = "Hue";
    public static final String SUB_ID_TEMPERATURE = "Temperature";
    public static final String SUB_ID_BLC = "Blacklight";

    // Crop sub IDs
    public static final String SUB_ID_FREE = "free";
    public static final String SUB_ID_ONEONE = "oneOne(_1_1_)";
    public static final String SUB_ID_FOURTHREE = "fourThree(_4_3_)";
    public static final String SUB_ID_THREEFOUR = "threeFour(_3_4_)";
    public static final String SUB_ID_NINESIXTEEN = "nineSixteen(_9_16_)";
    public static final String SUB_ID_SIXTEENNINE = "sixteenNine(_16_9_)";

    // Rotate sub IDs
    public static final String SUB_ID_HORIZONTAL = "horizontal";
    public static final String SUB_ID_VERTICAL = "vertical";
    public static final String SUB_ID_ORIGINAL = "original";

    // portrait sub IDs
    public static final String SUB_ID_BRIGHTFACE = "BrightFace";
    public static final String SUB_ID_SOFTENFACE = "SoftenFace";
    public static final String SUB_ID_LARGEEYES = "LargeEyes";
    public static final String SUB_ID_SLIMFACE = "SlimFace";
    public static final String SUB_ID_BLUR = "Blur";

    // Maps a Bixby sub mode name to the editor mode id, or -1 if unknown
    public static int getExecutorSubMode(String subMode) {
        if(subMode == null) {
            return -1;
        }
        if(subMode.equals(SUB_ID_BRIGHTNESS)){
            return AppState.TONE_BRIGHTNESS;
        } else if(subMode.equals("Contrast")){
            return AppState.TONE_CONTRAST;
        } else if(subMode.equals(SUB_ID_TEMPERATURE)){
            return AppState.TONE_TEMPERATURE;
        } else if(subMode.equals(SUB_ID_SATURATION)){
            return AppState.TONE_SATURATION;
        } else if(subMode.equals(SUB_ID_HUE)){
            return AppState.TONE_HUE;
        } else if(subMode.equals("Hdr")){
            return AppState.TONE_HDR;
        } else if(subMode.equals("none")){
            return AppState.ADJUSTMENT_MODE_NONE;
        } else if(subMode.equals(SUB_ID_FREE)){
            return AppState.ADJUSTMENT_MODE_FREE;
        } else if(subMode.equals(SUB_ID_ONEONE)){
            return AppState.ADJUSTMENT_MODE_ONE_ONE;
        } else if(subMode.equals(SUB_ID_FOURTHREE)){
            return AppState.ADJUSTMENT_MODE_FOUR_THREE;
        } else if(subMode.equals(SUB_ID_THREEFOUR)){
            return AppState.ADJUSTMENT_MODE_THREE_FOUR;
        } else if(subMode.equals(SUB_ID_NINESIXTEEN)){
            return AppState.ADJUSTMENT_MODE_NINE_SIXTEEN;
        } else if(subMode.equals(SUB_ID_SIXTEENNINE)){
            return AppState.ADJUSTMENT_MODE_SIXTEEN_NINE;
        } else if(subMode.equals(STATE_ID_LASSO)) {
            return AppState.ADJUSTMENT_LASSO;
        } else if (subMode.equals(SUB_ID_BRIGHTFACE)) {
            return AppState.PORTRAIT_BRIGHTEN;
        } else if (subMode.equals(SUB_ID_SOFTENFACE)) {
            return AppState.PORTRAIT_SOFTEN_FACE;
        } else if (subMode.equals(SUB_ID_LARGEEYES)) {
            return AppState.PORTRAIT_LARGE_EYE;
        } else if (subMode.equals(SUB_ID_SLIMFACE)) {
            return AppState.PORTRAIT_SLIM_FACE;
        } else if (subMode.equals(SUB_ID_BLUR)) {
            return AppState.PORTRAIT_BLUR;
        } else if(subMode.equals(STATE_ID_ROTATE)) {
            return AppState.ADJUSTMENT_MODE_ROTATE;
        } else if(subMode.equals(STATE_ID_RATIO)){
            return AppState.ADJUSTMENT_MODE_CROP;
        }
        // Any name not listed, including SUB_ID_SATURATION's sibling SUB_ID_BLC, lands here.
        return -1;
    }

    /**
     * Returns the first matching parameter in list order, or null if none matches. The list must
     * not be null, because the for-each loop would throw.
     */
    public static String getSubModeFromParameter(List<Parameter> parameters) {
        for(Parameter parameter : parameters){
            // For a flip direction the parameter name itself is the sub mode, so "horizontal" is
            // returned rather than its slot value.
            if(parameter.getParameterName().equals("horizontal") || parameter.getParameterName().equals("vertical")){
                return parameter.getParameterName();
            } else if(parameter.getParameterType().equals("String") && !parameter.getParameterName().equals("more") && !parameter.getParameterName().equals("less")){
                return parameter.getSlotValue();
            }
        }
        return null;
    }

    /**
     * Scans in list order and returns at the first parameter that gives a level. An int "level" or
     * "degree" returns its parsed slot value, so slot "25" gives 25. "more" gives +10 and "less"
     * gives -10. It returns null for a null list, when no parameter matches, or when anything
     * throws.
     */
    public static Integer getLevelFromParameter(List<Parameter> parameterList) {
        try{
            if(parameterList != null) {
                for(Parameter parameter : parameterList) {
                    if((parameter.getParameterType().equals("int")) && (parameter.getParameterName().equals("level") || parameter.getParameterName().equals("degree"))
                            && !parameter.getParameterName().equals("")) {
                        // A slot value that is not an integer, such as "abc", throws
                        // NumberFormatException, which the catch below turns into null.
                        return Integer.parseInt(parameter.getSlotValue());
                    } else if(parameter.getParameterName().equals("more")) {
                        return 10;
                    } else if(parameter.getParameterName().equals("less")) {
                        return -10;
                    }
                }
            }
            return null;
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Debug-level output under the shared Bixby tag.
     */
    public static void log(String logString){
        Log.d(TAG, logString);
    }
}
