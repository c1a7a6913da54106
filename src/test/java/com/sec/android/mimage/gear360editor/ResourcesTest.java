/*
 * Inflates each layout the app opens with a plain Activity themed with PE360Theme, then checks
 * through has that every listed id is found and is an instance of the expected class. The class
 * each group is checked against is the one the app code casts that view to, and View is used for
 * ids that are only looked up. A second test formats strings the way the app does and compares the
 * English text. has takes a root and any number of ids and reports a missing or wrong-typed view
 * by its resource entry name. Layouts are inflated with a null parent, so each returned view is
 * the layout's own root.
 */
package com.sec.android.mimage.gear360editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sec.android.mimage.gear360editor.states.CustomSeekBar;
import com.sec.android.mimage.gear360editor.states.adjustment.Adjustment;
import com.sec.android.mimage.gear360editor.ui.EditView;
import com.sec.android.mimage.gear360editor.ui.effectmanager.ButtonControlLayout;
import com.sec.android.mimage.gear360editor.ui.effectmanager.SelectedButtonLayout;
import com.sec.android.mimage.gear360editor.ui.effectmanager.TogglableScrollView;
import com.sec.android.mimage.gear360editor.util.CommonUtil;
import com.sec.android.mimage.gear360editor.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The layouts that the jobs open hold each view their code looks up, of the class it is cast to,
 * and the strings that the code fills read as the code means.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * The themed context for every inflate, rebuilt before each test.
     */
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // setTheme runs after setup, so the theme affects views inflated later with this context,
        // not the activity's own window.
        mActivity.setTheme(R.style.PE360Theme);
    }

    @Test
    public void jobLayoutsHoldTheViewsTheirCodeLooksUp() {
        // The editor's main layout, whose ids are grouped by the most specific class the code
        // needs.
        View main = inflate(R.layout.pe_main_layout);
        has(main, ViewGroup.class, R.id.root_view, R.id.main_btn_parent, R.id.main_btn_layout, R.id.sub_btn_layout,
                R.id.save_cancel, R.id.adjustment_sub_btn_parent, R.id.adjustment_sub_btn_layout, R.id.adjustment_main,
                R.id.adjustment_main_sub, R.id.adjustment_smart, R.id.hsv_adj, R.id.tone_sub_btn_parent,
                R.id.tone_sub_btn_layout, R.id.portrait_sub_btn_parent, R.id.portrait_sub_btn_layout,
                R.id.effects_sub_btn_layout, R.id.effects_download, R.id.effects_manager, R.id.sticker_layout,
                R.id.seek_layout);
        has(main, FrameLayout.class, R.id.gl_layout);
        has(main, EditView.class, R.id.editView);
        // isInstance also accepts subclasses, so a LinearLayout check passes for any view that
        // extends it.
        has(main, LinearLayout.class, R.id.adjustment, R.id.tone, R.id.effects, R.id.portrait, R.id.bottom,
                R.id.decoration, R.id.hdr, R.id.brightness, R.id.contrast, R.id.saturation, R.id.temperature, R.id.hue,
                R.id.face_brightness, R.id.large_eyes, R.id.slim_face, R.id.soften_face, R.id.blur, R.id.zoom_layout,
                R.id.btn_zoom_in, R.id.btn_zoom_out, R.id.thumbs_parent, R.id.collage_colorpicker_popup_root,
                R.id.collage_colorpicker_picker, R.id.collage_colorpicker_palette_picker,
                R.id.collage_colorpicker_valuehsv_picker, R.id.collage_colorpicker_color_14);
        has(main, RelativeLayout.class, R.id.collage_colorpicker_popup, R.id.collage_colorpicker_palette,
                R.id.collage_colorpicker_hsv, R.id.collage_colorpicker_color, R.id.selection_layout);
        has(main, HorizontalScrollView.class, R.id.bottom_sub_btn_layout, R.id.hsv);
        has(main, ImageView.class, R.id.dummyView, R.id.color_valuehsv, R.id.collage_colorpicker_picker_img,
                R.id.icon_sub_btn_adjustment_none, R.id.icon_sub_btn_adjustment_free, R.id.icon_sub_btn_adjustment_1_1,
                R.id.icon_sub_btn_adjustment_4_3, R.id.icon_sub_btn_adjustment_3_4,
                R.id.icon_sub_btn_adjustment_16_9, R.id.icon_sub_btn_adjustment_9_16);
        has(main, TextView.class, R.id.adjustment_text, R.id.tone_text, R.id.effects_text, R.id.portrait_text,
                R.id.bottom_text, R.id.decoration_text, R.id.hdr_text, R.id.brightness_text, R.id.contrast_text,
                R.id.saturation_text, R.id.temperature_text, R.id.hue_text, R.id.face_brightness_text,
                R.id.large_eyes_text, R.id.slim_face_text, R.id.soften_face_text, R.id.blur_text, R.id.rotate_text,
                R.id.crop_text, R.id.lasso_text, R.id.reset_text, R.id.auto_text, R.id.add_text, R.id.remove_text,
                R.id.bs_none_text, R.id.effects_download_text, R.id.effects_manager_text);
        has(main, CustomSeekBar.class, R.id.seekbar);
        // StrokedTextView is nested in CustomSeekBar, so the seek title and value must be that
        // class or a subclass of it.
        has(main, CustomSeekBar.StrokedTextView.class, R.id.seek_title, R.id.seek_value);
        has(main, SeekBar.class, R.id.sticker_seek, R.id.sticker_rotation);
        has(main, View.class, R.id.previous_text, R.id.rotate, R.id.crop, R.id.lasso, R.id.reset, R.id.auto, R.id.add,
                R.id.remove, R.id.rotate_bg, R.id.crop_bg, R.id.lasso_bg, R.id.reset_bg, R.id.auto_bg, R.id.add_bg,
                R.id.remove_bg, R.id.adjustment_crop_layout, R.id.crop_view, R.id.sub_button_arrow_layout_crop,
                R.id.horizontal_scroll, R.id.adjustment_smart_sub, R.id.sub_btn_adjustment_none,
                R.id.sub_btn_adjustment_free, R.id.sub_btn_adjustment_1_1, R.id.sub_btn_adjustment_4_3,
                R.id.sub_btn_adjustment_3_4, R.id.sub_btn_adjustment_16_9, R.id.sub_btn_adjustment_9_16,
                R.id.layout_bottom, R.id.effects_download_bg, R.id.effects_manager_bg, R.id.icon_effect_manager,
                R.id.action_bar_cancel, R.id.action_bar_cancel_bg, R.id.action_bar_done, R.id.action_bar_done_bg);
        // Adding i to collage_colorpicker_color_01 relies on the fourteen ids being consecutive in
        // R; the last, 01 + 13, is color_14, which is also checked above as a LinearLayout.
        for (int i = 0; i < 14; i++) {
            has(main, View.class, R.id.collage_colorpicker_color_01 + i);
        }
        // Ticks are looked up inside each patch button and the effect selection frame.
        int[] ticked = {R.id.bs_none, R.id.bs_color_picker, R.id.bs_1, R.id.bs_2, R.id.bs_3, R.id.bs_4, R.id.bs_5,
                R.id.bs_6, R.id.bs_7, R.id.bs_8, R.id.bs_9, R.id.bs_10, R.id.bs_11, R.id.bs_12, R.id.bs_13,
                R.id.selection_layout};
        // Each tick lookup is scoped to its own button, so every button needs its own tick; if a
        // button itself is missing, has fails with a NullPointerException rather than the named
        // message.
        for (int id : ticked) {
            has(main.findViewById(id), ImageView.class, R.id.tick);
        }

        // The action bar's custom layout is separate from the main layout and is checked on its
        // own.
        View actionBar = inflate(R.layout.actionbar_layout_lpe);
        has(actionBar, TextView.class, R.id.action_bar_undo, R.id.action_bar_redo, R.id.action_bar_save,
                R.id.action_bar_share, R.id.action_bar_more);
        has(actionBar, ImageView.class, R.id.imview_return);
        has(actionBar, View.class, R.id.action_bar_return, R.id.action_bar_undo_bg, R.id.action_bar_redo_bg,
                R.id.action_bar_save_bg, R.id.action_bar_share_bg, R.id.save_share_layout, R.id.action_bar_cancel);
        // The popup layout only has to hold its text view.
        has(inflate(R.layout.screen_popup), TextView.class, R.id.popupTxt);

        View cell = inflate(R.layout.gpu_layout);
        // The check is on the inflated root itself, not on a child of it.
        assertTrue("BottomUIManager walks the cells as ViewGroups", cell instanceof ViewGroup);
        has(cell, RelativeLayout.class, R.id.gpu_item_thumbnail);
        has(cell, ImageView.class, R.id.icon, R.id.ripple_bg, R.id.selected_bg, R.id.vendor_icon);
        has(cell, TextView.class, R.id.text);

        View permission = inflate(R.layout.runtime_permission_custom_dialogue);
        // Compares the root's own id, which findViewById would otherwise also match among the
        // children.
        assertEquals(R.id.layout_root, permission.getId());
        has(permission, TextView.class, R.id.runtime_permission_string, R.id.storage_text);
        has(permission, ImageView.class, R.id.storage_icon);

        View devices = inflate(R.layout.allshare_device_list);
        assertEquals("the dialog's view is the layout itself", R.id.allshare_player_list_layout, devices.getId());
        // These are framework ids, yet getResourceEntryName still names them (list, empty) in a
        // failure.
        has(devices, ListView.class, android.R.id.list);
        has(devices, View.class, android.R.id.empty);
        // The list header only needs its spinner.
        has(inflate(R.layout.change_player_list_header), ProgressBar.class, R.id.progress_spinner);
        View device = inflate(R.layout.change_player_list_item);
        has(device, ImageView.class, R.id.change_player_icon);
        has(device, TextView.class, R.id.change_player_name, R.id.change_player_description);
        has(device, CheckedTextView.class, R.id.change_player_check);

        View manager = inflate(R.layout.effect_manager_layout);
        has(manager, TogglableScrollView.class, R.id.scroll_layout);
        has(manager, SelectedButtonLayout.class, R.id.activity_layout);
        has(manager, ButtonControlLayout.class, R.id.button_control_layout);
        // Each effect button inflates its thumbnail into itself, a LinearLayout.
        LinearLayout button = new LinearLayout(mActivity);
        // View.inflate with a parent attaches the thumbnail's views into button, so the ids are
        // found under the LinearLayout the code uses.
        View.inflate(mActivity, R.layout.effect_manager_thumbnail, button);
        has(button, FrameLayout.class, R.id.thumbnail_layout);
        has(button, ImageView.class, R.id.image);
        has(button, TextView.class, R.id.textview);
        has(button, CheckBox.class, R.id.checkbox);
        has(button, LinearLayout.class, R.id.left_bar);
        has(button, View.class, R.id.icon_gradiation);
    }

    @Test
    public void filledStringsReadAsTheCodeMeans() {
        // Crop states read as the two numbers of the ratio joined by "to".
        assertEquals("4 to 3", Utils.getStringFromState(mActivity, Adjustment.CropState.FOUR_THREE));
        assertEquals("9 to 16", Utils.getStringFromState(mActivity, Adjustment.CropState.NINE_SIXTEEN));

        // The toast after a save, as AppManager.doSave builds it.
        String saved = String.format(mActivity.getResources().getString(R.string.Image_saved_in_ps),
                Utils.getDirFromSavePath(mActivity, "/storage/emulated/0/DCIM/360/20240101_101010.jpg"));
        // The expected text shows the path cut to /DCIM/360, with the storage root and the file
        // name dropped, and the final period comes from the format string.
        assertEquals("Image saved in /DCIM/360.", saved);

        // Portrait's toast when it finds too many faces.
        assertEquals("Can't recognise more than 10 faces when editing.", String.format(mActivity.getResources()
                .getQuantityString(R.plurals.cant_recognize_more_than_pd_face_when_editing, 10), 10));

        // The permission dialog names the app in place of its placeholder.
        AlertDialog dialog = new CommonUtil(mActivity, mActivity).populateDialogue().show();
        // Only the start of the text is compared, so the rest of the message can change without
        // failing the test.
        String text = ((TextView) dialog.findViewById(R.id.runtime_permission_string)).getText().toString();
        assertTrue(text, text.startsWith("Unable to open 360 Photo Editor. Tap Settings"));
    }

    /**
     * With a null parent the root's layout params are not applied, and the returned view is the
     * layout's root rather than a parent.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(mActivity).inflate(layout, null);
    }

    /**
     * Looks each id up under root, which includes root itself. getResourceEntryName runs before
     * the lookup, so an id with no resource entry throws Resources.NotFoundException instead of
     * the named assertion.
     */
    private static void has(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            String name = root.getResources().getResourceEntryName(id);
            View view = root.findViewById(id);
            assertNotNull(name + " is missing", view);
            assertTrue(name + " is a " + view.getClass().getSimpleName() + ", not a " + type.getSimpleName(),
                    type.isInstance(view));
        }
    }
}
