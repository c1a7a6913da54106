/*
 * Holds shared constants, with no logic of its own. Most are pairs of a four-digit numeric ID
 * string and a readable event label, grouped by editing screen: adjustment, lasso, tone, effect,
 * portrait and patch. There are also letter-prefixed feature codes, two intent actions, size
 * limits, menu codes and crop labels. Callers read the fields directly, so a value matters only
 * where other code compares it or sends it on. Several labels, such as Apply, Cancel and Adjust
 * value, appear under more than one screen, so the ID rather than the label tells those events
 * apart.
 */
package com.sec.android.mimage.gear360editor.util;

public class Constants {
    /**
     * Plain names such as ADJUSTMENT, COLOR and HDR hold their own name as readable text. The case
     * is not uniform: DECORATION and PORTRAIT hold lower-case words while the rest are
     * capitalised, so anything matching on this text must use it exactly as written.
     */
    public static final String ADJUSTMENT = "Adjustment";
    public static final String AUTO_ADJUST_EVENT = "Auto adjust";
    /**
     * Each _ID pairs with the _EVENT of the same prefix; here "8951" goes with "Auto adjust".
     * AUTO_ADJUST_SCREEN_ID uses the three-digit form shared by every other _SCREEN_ID field.
     */
    public static final String AUTO_ADJUST_ID = "8951";
    public static final String AUTO_ADJUST_SCREEN_ID = "816";
    public static final String AUTO_SHAPE_EVENT = "Snap to shape";
    public static final String AUTO_SHAPE_ID = "8029";
    public static final String BACKLIGHT_EVENT = "Backlight";
    public static final String BACKLIGHT_ID = "8861";
    public static final String BLUR_FACE_EVENT = "Blur face";
    public static final String BLUR_FACE_ID = "8893";
    public static final String BRIGHTNESS = "Brightness";
    public static final String BRIGHTNESS_EVENT = "Brightness";
    public static final String BRIGHTNESS_ID = "8862";
    public static final String BRIGHT_FACE_EVENT = "Bright face";
    public static final String BRIGHT_FACE_ID = "8894";
    public static final String COLOR = "Color";
    public static final String COLOR_PICKER_PATCH_ID = "8913";
    public static final String CONTRAST = "Contrast";
    public static final String CONTRAST_EVENT = "Contrast";
    public static final String CONTRAST_ID = "8863";
    public static final String DECORATION = "decoration";
    /**
     * Feature strings are a letter followed by three digits, such as E800 and E801, a format kept
     * apart from the four-digit numeric IDs.
     */
    public static final String ADJUSTMENT_FEATURE_STRING = "E800";
    /**
     * These labels are the same "Apply" and "Cancel" texts that the position, portrait, patch,
     * effect and tone groups also use, so only the IDs 8855 and 8854 mark them as lasso events.
     */
    public static final String ADJUSTMENT_LASSO_APPLY_EVENT = "Apply";
    public static final String ADJUSTMENT_LASSO_APPLY_ID = "8855";
    public static final String ADJUSTMENT_LASSO_CANCEL_EVENT = "Cancel";
    public static final String ADJUSTMENT_LASSO_CANCEL_ID = "8854";
    public static final String ADJUSTMENT_LASSO_SCREEN_ID = "873";
    public static final String ADJUSTMENT_RATIO_FEATURE_STRING = "E801";
    public static final String EFFECT = "Effect";
    public static final String EFFECT_APPLY_EVENT = "Apply";
    public static final String EFFECT_APPLY_ID = "8885";
    public static final String EFFECT_EVENT = "Adjust value";
    public static final String EFFECT_FEATURE_STRING = "E300";
    public static final String EFFECT_SCREEN_ID = "875";
    public static final String FIX_RED_EYE_EVENT = "Fix Red Eye";
    public static final String FIX_RED_EYE_ID = "8898";
    /**
     * The G-prefixed codes sit beside the E- and D-prefixed feature strings. Each prefix forms its
     * own family: G100 and G200 here, D100 for decoration, and E100 to E104 and E200 to E801 for
     * the editor.
     */
    public static final String GEAR360EDITOR_MAINMENU_FEATURE_ID = "G100";
    public static final String GEAR360EDITOR_SUBMENU_FEATURE_ID = "G200";
    public static final String HDR = "Hdr";
    public static final String HELP_SCREEN_ID = "811";
    public static final String HELP_SCREEN_OK_EVENT = "OK";
    public static final String HELP_SCREEN_OK_ID = "A";
    public static final String HUE = "Hue";
    public static final String HUE_EVENT = "Hue";
    public static final String HUE_ID = "8865";
    public static final String IMAGE_PATCH_1 = "Image patch 1";
    public static final String IMAGE_PATCH_10 = "Image patch 10";
    public static final String IMAGE_PATCH_11 = "Image patch 11";
    public static final String IMAGE_PATCH_12 = "Image patch 12";
    public static final String IMAGE_PATCH_13 = "Image patch 13";
    public static final String IMAGE_PATCH_2 = "Image patch 2";
    public static final String IMAGE_PATCH_3 = "Image patch 3";
    public static final String IMAGE_PATCH_4 = "Image patch 4";
    public static final String IMAGE_PATCH_5 = "Image patch 5";
    public static final String IMAGE_PATCH_6 = "Image patch 6";
    public static final String IMAGE_PATCH_7 = "Image patch 7";
    public static final String IMAGE_PATCH_8 = "Image patch 8";
    public static final String IMAGE_PATCH_9 = "Image patch 9";
    /**
     * Both values are Android intent action strings in the android.intent.action namespace. An
     * Intent carrying one of them matches only a receiver that registers exactly the same text.
     */
    public static final String INTENT_CHANGE_PLAYER = "android.intent.action.CHANGE_PLAYER_VIA_EASY_SHARE";
    public static final String INTENT_MOBILE_PRINT = "android.intent.action.MOBILE_PRINT_VIA_EASY_SHARE";
    public static final String LARGE_EYES_ID = "8896";
    public static final String LASSO = "Lasso";
    public static final String LASSO_ADD = "Lasso Add";
    public static final String LASSO_AUTO_SHAPE = "Lasso Auto Shape";
    public static final String LASSO_EVENT = "Lasso";
    public static final String LASSO_ID = "8823";
    public static final String LASSO_REMOVE = "Lasso Remove";
    public static final String MANAGE_EVENT = "Manage";
    public static final String MANAGE_ID = "8883";
    /**
     * 31457280 is 30 × 1024 × 1024 and MAX_PREVIEW_SIZE's 4194304 is 4 × 1024 × 1024, so the
     * original limit is 7.5 times the preview limit. Both fit easily in an int.
     */
    public static final int MAX_ORIGINAL_SIZE = 31457280;
    public static final int MAX_PREVIEW_SIZE = 4194304;
    public static final String MORE_ACTIONS_PACKAGE_NAME = "more_actions_package_name";
    public static final String NONE = "None";
    public static final String NONE_EVENT = "None";
    public static final String NONE_ID = "8841";
    public static final String NONE_PATCH_ID = "8912";
    public static final String PATCH = "Patch";
    public static final String PATCH_APPLY_EVENT = "Apply";
    public static final String PATCH_APPLY_ID = "8917";
    public static final String PATCH_CANCEL_EVENT = "Cancel";
    public static final String PATCH_CANCEL_ID = "8916";
    public static final String PATCH_COLOR_PICKER_EVENT = "Color picker";
    public static final String PATCH_COLOR_PICKER_ID = "8915";
    public static final String PATCH_SCREEN_ID = "877";
    public static final String PHOTOEDITOR_DECORATION_FEATURE_ID = "D100";
    public static final String PHOTOEDITOR_MENU_FEATURE_ID = "E100";
    public static final String PINCH_CLOSE = "Pinch closed";
    public static final String PINCH_OPEN = "Pinch open";
    public static final String PORTRAIT = "portrait";
    public static final String PORTRAIT_APPLY_EVENT = "Apply";
    public static final String PORTRAIT_APPLY_ID = "8900";
    public static final String PORTRAIT_CANCEL_EVENT = "Cancel";
    public static final String PORTRAIT_CANCEL_ID = "8899";
    public static final String PORTRAIT_FEATURE_STRING = "E400";
    public static final String PORTRAIT_NAME_EVENT = "Adjust value";
    public static final String PORTRAIT_NAME_ID = "8892";
    public static final String PORTRAIT_SCREEN_ID = "876";
    public static final String POSITION_APPLY_EVENT = "Apply";
    public static final String POSITION_APPLY_ID = "8826";
    public static final String POSITION_CANCEL_EVENT = "Cancel";
    public static final String POSITION_CANCEL_ID = "8825";
    public static final String POSITION_SCREEN_ID = "872";
    public static final String RATIO_EVENT = "Ratio";
    public static final String RATIO_ID = "8822";
    public static final String REDO = "Redo";
    public static final String REDO_ALL_FEATURE_ID = "E101";
    public static final String REDO_FEATURE_ID = "E103";
    public static final String REMOVE_EVENT = "Deselect";
    public static final String REMOVE_ID = "8031";
    public static final int REQUEST_ADD_IMAGE_FROM_LAUNCHER = 6;
    public static final String RESET = "Reset";
    public static final String RESET_EVENT = "Reset";
    public static final String RESET_ID = "8824";
    public static final String ROTATE = "Rotate";
    public static final String ROTATE_EVENT = "Rotate";
    public static final String ROTATE_ID = "8821";
    public static final String ROTATE_PATCH_EVENT = "Rotate";
    public static final String ROTATE_PATCH_ID = "8911";
    public static final String SATURATION = "Saturation";
    public static final String SATURATION_EVENT = "Saturation";
    public static final String SATURATION_ID = "8864";
    public static final String SAVE = "Save";
    public static final String SELECT_FACE_EVENT = "Select face";
    public static final String SELECT_FACE_ID = "8891";
    public static final String SELECT_NONE_PATCH_EVENT = "None";
    public static final String SELECT_PATCH_EVENT = "Select patch";
    public static final String SELECT_PATCH_ID = "8914";
    public static final String SELECT_TONE_SCREEN_ID = "874";
    public static final String SLIM_FACE_EVENT = "Face";
    public static final String SLIM_FACE_ID = "8897";
    public static final String SOFTEN_FACE_EVENT = "Smooth skin";
    public static final String SOFTEN_FACE_ID = "8895";
    public static final String TEMPERATURE = "Temperature";
    public static final String TEMPERATURE_EVENT = "Temperature";
    public static final String TEMPERATURE_ID = "8866";
    public static final String TONE = "Tone";
    public static final String TONE_APPLY_EVENT = "Apply";
    public static final String TONE_APPLY_ID = "8869";
    public static final String TONE_FEATURE_STRING = "E200";
    public static final String TONE_NAME_EVENT = "Adjust value";
    public static final String TONE_NAME_ID = "8867";
    public static final String UNDO = "Undo";
    public static final String UNDO_ALL_FEATURE_ID = "E102";
    public static final String UNDO_FEATURE_ID = "E104";
    /**
     * Despite the lower-case first letter, this is the label paired with LARGE_EYES_ID "8896", and
     * references must spell the name exactly so.
     */
    public static final String lARGE_EYES_EVENT = "Eyes";
    public static final String ADD_ID = "8030";
    public static final String ADD_EVENT = "Select manually";
    /**
     * The ratio IDs run 8843 for 1 to 1, 8844 for 4 to 3, 8845 for 3 to 4, 8846 for 16 to 9 and
     * 8847 for 9 to 16. The same numbers reappear as FEATURE_RATIO_1_1 through FEATURE_RATIO_9_16
     * below, so each number has two names.
     */
    public static final String ONE_TO_ONE_ID = "8843";
    public static final String ONE_TO_ONE_EVENT = "1 to 1";
    public static final String THREE_TO_FOUR_ID = "8845";
    public static final String THREE_TO_FOUR_EVENT = "3 to 4";
    public static final String FOUR_TO_THREE_ID = "8844";
    public static final String FOUR_TO_THREE_EVENT = "4 to 3";
    public static final String SIXTEEN_TO_NINE_ID = "8846";
    public static final String SIXTEEN_TO_NINE_EVENT = "16 to 9";
    public static final String NINE_TO_SIXTEEN_ID = "8847";
    public static final String NINE_TO_SIXTEEN_EVENT = "9 to 16";
    /**
     * DOWNLOAD_ID 8882 and FREE_ID 8842 carry the same values as FEATURE_EFFECT_DOWNLOAD and
     * FEATURE_RATIO_FREE further down.
     */
    public static final String DOWNLOAD_ID = "8882";
    public static final String DOWNLOAD_EVENT = "Download";
    public static final String FREE_ID = "8842";
    public static final String FREE_EVENT = "Free";
    /**
     * From here to FEATURE_EFFECTS_ADJUST_VALUE_SEEKBAR the fields are not final, so they are not
     * compile-time constants. A reader sees whatever value was last assigned, and one assignment
     * changes the value for every class in the process.
     */
    public static String SCREEN_MAIN = "871";
    public static String FEATURE_BACK = "8001";
    public static String FEATURE_UNDO = "8801";
    public static String FEATURE_REDO = "8802";
    public static String FEATURE_SAVE = "8803";
    public static String FEATURE_ADJUSTMENT = "8804";
    public static String FEATURE_TONE = "8805";
    public static String FEATURE_EFFECT = "8806";
    public static String FEATURE_PORTRAIT = "8807";
    public static String FEATURE_PATCH = "8808";
    public static String FEATURE_DECORATION = "8809";
    public static String SCREEN_ADJUSTMENT = "872";
    /**
     * 8821 to 8826 repeat ROTATE_ID, RATIO_ID, LASSO_ID, RESET_ID, POSITION_CANCEL_ID and
     * POSITION_APPLY_ID. Because these copies are mutable and those are final, reassigning one of
     * these leaves its final twin unchanged.
     */
    public static String FEATURE_ROTATE = "8821";
    public static String FEATURE_RATIO = "8822";
    public static String FEATURE_LASSO = "8823";
    public static String FEATURE_RESET = "8824";
    public static String ADJUSTMENT_FEATURE_CANCEL = "8825";
    public static String ADJUSTMENT_FEATURE_APPLY = "8826";
    public static String FEATURE_RATIO_NONE = "8841";
    public static String FEATURE_RATIO_FREE = "8842";
    public static String FEATURE_RATIO_1_1 = "8843";
    public static String FEATURE_RATIO_4_3 = "8844";
    public static String FEATURE_RATIO_3_4 = "8845";
    public static String FEATURE_RATIO_16_9 = "8846";
    public static String FEATURE_RATIO_9_16 = "8847";
    public static String SCREEN_ADJUSTMENT_LASSO = "872";
    /**
     * The lasso codes run 8851 to 8855. The cancel and apply entries carry the same values as
     * ADJUSTMENT_LASSO_CANCEL_ID and ADJUSTMENT_LASSO_APPLY_ID above.
     */
    public static String FEATURE_AUTO_SHAPE = "8851";
    public static String FEATURE_ADD = "8852";
    public static String FEATURE_REMOVE = "8853";
    public static String ADJUSTMENT_LASSO_FEATURE_CANCEL = "8854";
    public static String ADJUSTMENT_LASSO_FEATURE_APPLY = "8855";
    public static String SCREEN_TONE = "874";
    /**
     * The tone codes 8861 to 8869 mirror BACKLIGHT_ID through TONE_APPLY_ID; the BLC entry takes
     * BACKLIGHT_ID's 8861. Only 8868, for cancel, has no final counterpart above, and declaration
     * order here has no effect on the values.
     */
    public static String FEATURE_TONE_BLC = "8861";
    public static String FEATURE_TONE_BRIGHTNESS = "8862";
    public static String FEATURE_TONE_CONTRAST = "8863";
    public static String FEATURE_TONE_SATURATION = "8864";
    public static String FEATURE_TONE_HUE = "8865";
    public static String FEATURE_TONE_TEMPERATURE = "8866";
    public static String TONE_FEATURE_CANCEL = "8868";
    public static String TONE_FEATURE_APPLY = "8869";
    public static String FEATURE_TONE_ADJUST_VALUE = "8867";
    public static String SCREEN_EFFECT = "875";
    public static String FEATURE_EFFECT_DOWNLOAD = "8882";
    public static String FEATURE_EFFECT_MANAGE = "8883";
    public static String FEATURE_EFFECT_CANCEL = "8884";
    public static String FEATURE_EFFECT_APPLY = "8885";
    public static String SCREEN_PORTRAIT = "876";
    public static String FEATURE_PORTRAIT_CANCEL = "8899";
    public static String FEATURE_PORTRAIT_APPLY = "8900";
    public static String SCREEN_BOTTOM_STICKERS = "877";
    public static String FEATURE_BOTTOM_CANCEL = "8913";
    public static String FEATURE_BOTTOM_APPLY = "8914";
    public static String SCREEN_DECORATION = "878";
    /**
     * The adjust-value codes 8881 and 8886 bracket the effect download, manage, cancel and apply
     * codes 8882 to 8885.
     */
    public static String FEATURE_EFFECTS_ADJUST_VALUE = "8881";
    public static String FEATURE_EFFECTS_ADJUST_VALUE_SEEKBAR = "8886";
    /**
     * The menu item IDs 100, 101 and 102 are consecutive ints. They must stay distinct for a
     * caller to tell which item was chosen.
     */
    public static final int CONTEXT_MENU_ITEM_UNDOALL = 100;
    public static final int CONTEXT_MENU_ITEM_REDOALL = 101;
    public static final int CONTEXT_MENU_ITEM_PREVIOUS = 102;
    /**
     * The crop labels write ratios with a colon, as in "Crop 1:1", whereas the ratio events above
     * spell "1 to 1", so the two sets are not interchangeable text.
     */
    public static final String CROP = "Crop";
    public static final String CROP_FREE = "Crop Free";
    public static final String CROP_NONE = "Crop None";
    public static final String CROP_1_1 = "Crop 1:1";
    public static final String CROP_3_4 = "Crop 3:4";
    public static final String CROP_4_3 = "Crop 4:3";
    public static final String CROP_9_16 = "Crop 9:16";
    public static final String CROP_16_9 = "Crop 16:9";
}
