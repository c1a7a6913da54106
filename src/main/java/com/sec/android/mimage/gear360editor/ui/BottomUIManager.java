/*
 * Runs the editor's bottom bar: the row of main category buttons, the sub-button strips for
 * adjustment, tone, portrait, patch and effects, and the done/cancel bar. The constructor
 * registers this object with AppManager as a state listener, so every state change arrives in
 * onStateChange. That method picks the visible strip, marks the selected sub-button and refreshes
 * which main buttons are enabled, and it caches the state in mState for the other methods. Sizes
 * and margins come from dimension resources at start-up and again on orientation, size and
 * navigation changes. prepareViewList records which resource belongs to which view so that
 * onSizeChanged can apply them again. Desktop mode adds arrow pointer icons on hover, mouse-wheel
 * scrolling and zoom buttons.
 */
package com.sec.android.mimage.gear360editor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.states.CustomSeekBar;
import com.sec.android.mimage.gear360editor.util.Utils;

import java.util.ArrayList;

/**
 * Listens to AppManager state changes. Nearly every method casts mContext to Activity and looks
 * views up by id, so the context must be the hosting Activity, and the bottom-bar layout must
 * already be inflated when the constructor runs.
 */
public class BottomUIManager implements AppManager.StateListener {
    public static final int ANIMATION_DURATION = 100;
    /**
     * Mutable and static, so one value is shared by every instance. updateActionbarParams
     * overwrites the default with the navigation bar's red channel divided by 256, so after that
     * it lies between 0 and 255/256.
     */
    public static float Sphere_BG_Color = 0.925f;

    private AppManager mAppManager;
    private Context mContext;

    private ViewGroup mRootView;
    private ViewGroup mMainButtonsParent;
    private ViewGroup mAdjustmentLayoutPort;
    private View mPreviousText;
    private ViewGroup mSaveCancel;
    private ViewGroup mAdjustmentCurLayout;
    private ViewGroup mMainButtons;

    private ViewGroup mSubButtons;
    private ViewGroup mToneButtons;
    private ViewGroup mPortraitButtons;
    private ViewGroup mBottomButtons;
    private ViewGroup mEffectsThumbsParent;
    private ActionBar mActionBar;

    private int mOrientation;
    /**
     * The last state passed to onStateChange, starting at STATE_MAIN. updateMainButtons,
     * updateAdjustmentButtons, the zoom listeners and the context menu read this cached copy
     * instead of asking AppManager.
     */
    private int mState = AppState.STATE_MAIN;
    /**
     * Changed only by hideMenu and showMenu. onResume re-reads the navigation bar colour only
     * while this is true, so the dark colour set by hideMenu is never captured by mistake.
     */
    private boolean mIsMenuShown = true;
    /**
     * The window's navigation bar colour, first read in initUI. showMenu restores it,
     * updateActionbarParams copies it to the status bar, and its red channel sets the grey of the
     * action bar and of the main-button background.
     */
    private int mNavigationBGColor;
    /**
     * Filled once by prepareViewList during initUI and read by onSizeChanged. The order of entries
     * is the order in which sizes are applied again.
     */
    private ArrayList<ViewInfo> mViewInfos;
    /**
     * initUI sets this to true and nothing in this class clears it, so the grey-background
     * branches in updateActionbarParams and updateSubButtonsBg run on every call.
     */
    private boolean mHasPunchHole;
    private boolean mIsAnimating = false;

    /**
     * The listener is registered before any view is looked up. Every view field is assigned in
     * initUI, so no method that touches those fields works until construction has finished.
     */
    public BottomUIManager(Context context, AppManager appManager) {
        mContext = context;
        mAppManager = appManager;
        mAppManager.addStateListener(this);
        initUI();
    }

    /**
     * The order matters. The layout helpers called below branch on mOrientation and read
     * mNavigationBGColor, mHasPunchHole and mAdjustmentLayoutPort, so all four must be set before
     * updateActionbarParams, updateSubButtonsBg and updateSubbuttonsParams run. prepareViewList
     * walks the children of mMainButtons and mSubButtons, so those must be found first.
     */
    private void initUI() {
        // Set before the layout helpers below because updateActionbarParams and updateSubButtonsBg
        // test it to choose the grey background.
        mHasPunchHole = true;

        mRootView = (ViewGroup) ((Activity) mContext).findViewById(R.id.root_view);
        mMainButtons = (ViewGroup) mRootView.findViewById(R.id.main_btn_layout);
        // The portrait main button is shown only when Utils.isDream() is true. Other code still
        // finds and describes it by id, so the view must stay in the layout even when hidden.
        if (!Utils.isDream()) {
            mMainButtons.findViewById(R.id.portrait).setVisibility(View.GONE);
        } else {
            mMainButtons.findViewById(R.id.portrait).setVisibility(View.VISIBLE);
        }
        // Read before the layout helpers, which pick portrait or landscape rules from this field
        // and do not query the configuration themselves.
        mOrientation = mContext.getResources().getConfiguration().orientation;
        mMainButtonsParent = (ViewGroup) mRootView.findViewById(R.id.main_btn_parent);
        mSubButtons = (ViewGroup) mRootView.findViewById(R.id.sub_btn_layout);
        mSaveCancel = (ViewGroup) mRootView.findViewById(R.id.save_cancel);

        mAdjustmentLayoutPort = (ViewGroup) mRootView.findViewById(R.id.adjustment_sub_btn_parent);
        ViewGroup adjustmentMainSub = (ViewGroup) mAdjustmentLayoutPort.findViewById(R.id.adjustment_main_sub);
        // The last argument is the button count passed for each strip: 4 for the adjustment row, 6
        // for tone and 5 for portrait. The same three calls are repeated in updateSubbuttonsParams
        // and onSizeChanged, so a change to a strip's button count must be made in all three
        // places.
        Utils.caculaterBottomButtonWidth(adjustmentMainSub, mContext, 4);

        mToneButtons = (ViewGroup) mRootView.findViewById(R.id.tone_sub_btn_parent);
        mPortraitButtons = (ViewGroup) mRootView.findViewById(R.id.portrait_sub_btn_parent);
        mBottomButtons = (ViewGroup) mRootView.findViewById(R.id.bottom_sub_btn_layout);
        mEffectsThumbsParent = (ViewGroup) mRootView.findViewById(R.id.effects_sub_btn_layout);
        // Captured here, before anything changes the window colour. hideMenu later sets the
        // navigation bar to a dark default, and showMenu needs this saved value to put it back.
        mNavigationBGColor = ((Activity) mContext).getWindow().getNavigationBarColor();

        Utils.caculaterBottomButtonWidth(mToneButtons.findViewById(R.id.tone_sub_btn_layout), mContext, 6);
        Utils.caculaterBottomButtonWidth(mPortraitButtons.findViewById(R.id.portrait_sub_btn_layout), mContext, 5);

        // The action bar and save/cancel placement go first, then the backgrounds and the margins
        // of the sub-button strips. All three depend on mOrientation.
        updateActionbarParams();
        updateSubButtonsBg();
        updateSubbuttonsParams();

        // Shown and hidden by showPrevious.
        mPreviousText = mRootView.findViewById(R.id.previous_text);

        // The three description passes run again in onResume and, for the adjustment buttons, in
        // onLanguageChanged, so their text follows locale and TalkBack changes.
        setContentDescriptionForMainButtons();
        setContentDescriptionForSubButtons();
        setContentDescriptionForPortraitAdjustmentButtons();
        setHoveringForUI();
        setMainButtonsTextFading();
        // Cached for hideActionBar and showActionBar, which look up its custom view.
        mActionBar = ((Activity) mContext).getActionBar();

        mMainButtons.setVisibility(View.VISIBLE);

        mActionBar.show();
        mOrientation = mContext.getResources().getConfiguration().orientation;
        setButtonBackgrounds();
        Drawable myIcon = mContext.getResources().getDrawable(R.drawable.popup_picker_l);

        myIcon.setAutoMirrored(true);
        // Must run after every container above has been found, because it walks their child
        // hierarchies by position.
        prepareViewList();

        ((Activity) mContext).findViewById(R.id.collage_colorpicker_popup_root).setVisibility(View.GONE);

        // In desktop mode, set up hovering and mouse scrolling
        if (Utils.isDesktopMode(mContext)) {
            // Wheel scrolling, hover icons and consumed generic-motion events are set up only
            // here, so a switch into desktop mode after start-up does not install them.
            initForDesktopMode();
        }
        // Placed last so the crop strip margin is computed from the current window width after the
        // other layout changes.
        updateCropOptionsParams();
    }

    /**
     * Reads the crop strip's LayoutParams through a chain of nested lookups, changes gravity and
     * start margin, and passes the params back with setLayoutParams so that a new layout is
     * requested. The same method runs again on navigation, orientation and size changes.
     */
    private void updateCropOptionsParams() {
        // Kept at 0. It is added to the computed centre, so it shifts nothing at present.
        int leftrightMargin = 0;
        int windowWidth = Utils.getWindowWidth(mContext);
        int margin = 0;
        int minButtonWidth;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((Activity) mContext)
                .findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.adjustment_crop_layout)
                .findViewById(R.id.hsv_adj).findViewById(R.id.crop_view).getLayoutParams();
        // The window width is split into four button slots. If the crop strip is
        // wider than one slot, it is centred. Otherwise its start is placed so that its centre
        // lines up with the middle of the first three slots. For example, with a 1080 px window
        // and a 600 px strip: slot 270, ×3 = 810, 405 − 300 = 105 px margin.
        int windowQuarterWidth = ((windowWidth) / 4);

        // The test uses the quarter width before the minimum-width clamp, which is applied only in
        // the else branch. In the centred case the start margin is reset to 0 so no earlier margin
        // is left over.
        if (mContext.getResources().getDimensionPixelSize(R.dimen.adjustment_crop_sub_bottom_button_width) > windowQuarterWidth) {
            params.setMarginStart(margin);
            params.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            params.gravity = Gravity.NO_GRAVITY;
            minButtonWidth = mContext.getResources().getDimensionPixelSize(R.dimen.min_bottom_button_width);
            // The slot width is never smaller than min_bottom_button_width. For example, a 600 px
            // window gives a 150 px slot; with a 180 px minimum, three slots are 540 px, and a 140
            // px strip gets 270 − 70 = 200 px of margin.
            if (windowQuarterWidth < minButtonWidth) {
                windowQuarterWidth = minButtonWidth;
            }

            windowQuarterWidth = windowQuarterWidth * 3;
            int leftMarginDevice = ((windowQuarterWidth / 2) + leftrightMargin)
                    - (mContext.getResources().getDimensionPixelSize(R.dimen.adjustment_crop_sub_bottom_button_width) / 2);
            margin = leftMarginDevice;
            params.setMarginStart(margin);
        }

        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.adjustment_crop_layout)
                .findViewById(R.id.hsv_adj).findViewById(R.id.crop_view).setLayoutParams(params);

    }

    /**
     * Places the crop arrow with the same three-slot centre as updateCropOptionsParams, but
     * measured from the start of the centred crop strip. The centre of three slots, minus half the
     * arrow width, minus the gap between the window edge and the strip gives the margin. For
     * example, a 1080 px window and a 40 px arrow give 405 − 20 = 385; a 600 px strip leaves a 240
     * px gap, so the margin is 145 px.
     */
    private void updateArrowParams() {
        int leftrightMargin = 0;
        int windowWidth = Utils.getWindowWidth(mContext);
        int windowQuarterWidth = ((windowWidth) / 4);
        int minButtonWidth = mContext.getResources().getDimensionPixelSize(R.dimen.min_bottom_button_width);
        // Same minimum-width clamp as updateCropOptionsParams, so both methods agree on the slot
        // width.
        if (windowQuarterWidth < minButtonWidth) {
            windowQuarterWidth = minButtonWidth;
        }

        windowQuarterWidth = windowQuarterWidth * 3;
        int leftMarginDevice = ((windowQuarterWidth / 2) + leftrightMargin)
                - (mContext.getResources().getDimensionPixelSize(R.dimen.adjustment_crop_button_arrow_width) / 2);

        int margin;
        int arrowDistance;
        int cropOptionWidth = mContext.getResources()
                .getDimensionPixelSize(R.dimen.adjustment_crop_sub_bottom_button_width);

        // The gap is half of the space left beside the strip. When the strip is wider than the
        // window, the gap is 0 in portrait and leftrightMargin, which is also 0, in landscape.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (cropOptionWidth > Utils.getWindowWidth(mContext)) {
                arrowDistance = 0;
            } else {
                arrowDistance = ((Utils.getWindowWidth(mContext) - cropOptionWidth)) / 2;
            }

        } else {
            if (cropOptionWidth > Utils.getWindowWidth(mContext)) {
                arrowDistance = leftrightMargin;
            } else {
                arrowDistance = ((Utils.getWindowWidth(mContext) - cropOptionWidth)) / 2;
            }
        }

        margin = leftMarginDevice - arrowDistance;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((Activity) mContext)
                .findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.adjustment_crop_layout)
                .findViewById(R.id.sub_button_arrow_layout_crop).getLayoutParams();
        params.setMarginStart(margin);

        // getDimension returns the unrounded pixel value, and g is its fractional part. A fraction
        // of 0 or at least one half gives the stroke width as the bottom margin; any other
        // fraction adds 1 px. For example, 20.3 px gives stroke + 1, while 20.7 px and 20.0 px
        // give the stroke width alone.
        float h1 = mContext.getResources().getDimension(R.dimen.adjustment_crop_button_arrow_height);
        float g = h1 - (int) h1;
        int strokeMargin = mContext.getResources().getDimensionPixelSize(R.dimen.adjustment_sub_menu_stroke_width);
        if (g >= 0.5 || g == 0) {
            params.bottomMargin = strokeMargin;
        } else {
            params.bottomMargin = strokeMargin + 1;
        }
        ((Activity) mContext).findViewById(R.id.adjustment_sub_btn_layout).findViewById(R.id.adjustment_crop_layout)
                .findViewById(R.id.sub_button_arrow_layout_crop).setLayoutParams(params);
    }

    /**
     * Writes sizes and margins into the existing LayoutParams objects of the main row and each
     * sub-button strip. None of these objects is passed back through setLayoutParams here, so the
     * new values are used when those views are next laid out. The casts depend on the parent
     * container types in the layout XML; if a parent container type changes, the matching cast
     * throws.
     */
    private void updateSubbuttonsParams() {
        LinearLayout.LayoutParams mLparams = (LinearLayout.LayoutParams) mMainButtons.getLayoutParams();
        mLparams.height = mContext.getResources().getDimensionPixelSize(R.dimen.main_bottom_button_height);
        mLparams.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.main_btn_margin_left_right);
        mLparams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.main_btn_margin_left_right);

        // Sub Buttons Layout
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) mSubButtons.getLayoutParams();
        // In portrait the sub-button strip sits above the done/cancel bar. In landscape the ABOVE
        // rule is given anchor 0, which RelativeLayout treats as no anchor, so the rule set for
        // portrait is cleared.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            rlParams.addRule(RelativeLayout.ABOVE, R.id.save_cancel);
        } else {
            rlParams.addRule(RelativeLayout.ABOVE, 0);
        }

        // EffctsThumbnail Layout
        RelativeLayout.LayoutParams effectparams = (RelativeLayout.LayoutParams) mEffectsThumbsParent.getLayoutParams();
        // The effects and patch strips have no side margins in either orientation.
        effectparams.leftMargin = 0;
        effectparams.rightMargin = 0;

        // Bottom Buttons Layout
        RelativeLayout.LayoutParams BottomParams = (RelativeLayout.LayoutParams) mBottomButtons.getLayoutParams();
        BottomParams.leftMargin = 0;
        BottomParams.rightMargin = 0;

        // Adjust Layout
        ViewGroup adjustmentMainSub = (ViewGroup) mAdjustmentLayoutPort.findViewById(R.id.adjustment_main_sub);
        // Widths are recomputed because the window width can differ after a rotation. The counts
        // 4, 6 and 5 match the calls in initUI.
        Utils.caculaterBottomButtonWidth(adjustmentMainSub, mContext, 4);
        // Tone Layout
        Utils.caculaterBottomButtonWidth(mToneButtons.findViewById(R.id.tone_sub_btn_layout), mContext, 6);
        // Portrait
        Utils.caculaterBottomButtonWidth(mPortraitButtons.findViewById(R.id.portrait_sub_btn_layout), mContext, 5);

        // The outer adjustment container is laid out by a RelativeLayout and its inner row by a
        // LinearLayout, hence the two different params types.
        RelativeLayout.LayoutParams adj_params_smart_land = (RelativeLayout.LayoutParams) mAdjustmentLayoutPort
                .getLayoutParams();
        LinearLayout.LayoutParams adj_params_smart_port = (LinearLayout.LayoutParams) mAdjustmentLayoutPort
                .findViewById(R.id.adjustment_smart_sub).getLayoutParams();

        // Side margins are applied to the inner row only in portrait. The outer container's
        // margins are zero in both orientations.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            adj_params_smart_port.leftMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.sub_btn_margin_left_right);
            adj_params_smart_port.rightMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.sub_btn_margin_left_right);
        } else {
            adj_params_smart_port.leftMargin = 0;
            adj_params_smart_port.rightMargin = 0;
        }

        adj_params_smart_land.leftMargin = 0;
        adj_params_smart_land.rightMargin = 0;

        RelativeLayout.LayoutParams tone_params_land = (RelativeLayout.LayoutParams) mToneButtons.getLayoutParams();
        LinearLayout.LayoutParams tone_params_portrait = (LinearLayout.LayoutParams) mToneButtons
                .findViewById(R.id.tone_sub_btn_layout).getLayoutParams();
        // The tone row uses the main-row margin resource, while the adjustment and portrait rows
        // use sub_btn_margin_left_right.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            tone_params_portrait.leftMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.main_btn_margin_left_right);
            tone_params_portrait.rightMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.main_btn_margin_left_right);
        } else {
            tone_params_portrait.leftMargin = 0;
            tone_params_portrait.rightMargin = 0;
        }
        tone_params_land.leftMargin = 0;
        tone_params_land.rightMargin = 0;

        RelativeLayout.LayoutParams portrait_params_land = (RelativeLayout.LayoutParams) mPortraitButtons
                .getLayoutParams();
        LinearLayout.LayoutParams portrait_params_port = (LinearLayout.LayoutParams) mPortraitButtons
                .findViewById(R.id.portrait_sub_btn_layout).getLayoutParams();

        // Same pattern as the adjustment row: inner portrait margins only in portrait, outer
        // margins always zero.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait_params_port.leftMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.sub_btn_margin_left_right);
            portrait_params_port.rightMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.sub_btn_margin_left_right);
        } else {
            portrait_params_port.leftMargin = 0;
            portrait_params_port.rightMargin = 0;
        }

        portrait_params_land.leftMargin = 0;
        portrait_params_land.rightMargin = 0;
    }

    /**
     * Gives the done/cancel bar brand-new LayoutParams, so any rules set in XML are replaced. In
     * portrait the bar is savecancel_height tall and pinned to the bottom; in landscape it takes
     * the main-button height and is pinned to the top. The icon sizes and margins below are
     * written into existing params in place.
     */
    private void updateActionbarParams() {
        // Cancel and Done
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            params1.height = mContext.getResources().getDimensionPixelSize(R.dimen.savecancel_height);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Both orientations give the adjustment scroll view fresh MATCH_PARENT by WRAP_CONTENT
            // params with the same foreground gravity, so rules from XML are dropped here as well.
            mAdjustmentLayoutPort.findViewById(R.id.horizontal_scroll)
                    .setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
            mAdjustmentLayoutPort.findViewById(R.id.horizontal_scroll)
                    .setForegroundGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else {
            params1.height = mContext.getResources().getDimensionPixelSize(R.dimen.main_bottom_button_height);
            params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            mAdjustmentLayoutPort.findViewById(R.id.horizontal_scroll)
                    .setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
            mAdjustmentLayoutPort.findViewById(R.id.horizontal_scroll)
                    .setForegroundGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        mSaveCancel.setLayoutParams(params1);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mSaveCancel
                .findViewById(R.id.action_bar_cancel_bg).getLayoutParams();
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            params2.addRule(RelativeLayout.START_OF, RelativeLayout.TRUE);
        } else {
            // In landscape the cancel background is placed before the done background in the same
            // row.
            params2.addRule(RelativeLayout.START_OF, R.id.action_bar_done_bg);
        }
        mSaveCancel.findViewById(R.id.action_bar_cancel_bg).setLayoutParams(params2);

        // Cancel
        View cancel = mSaveCancel.findViewById(R.id.action_bar_cancel).findViewById(R.id.image);
        FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) cancel.getLayoutParams();
        // Cancel's start margin uses the left resource and its end margin the right resource. The
        // done icon below swaps them, so the two icons mirror each other. Both are square, with
        // width and height taken from sub_actionbar_icon_height.
        params3.setMarginStart(
                mContext.getResources().getDimensionPixelSize(R.dimen.text_sub_actionbar_margin_left));
        params3.setMarginEnd(
                mContext.getResources().getDimensionPixelSize(R.dimen.text_sub_actionbar_margin_right));
        params3.width = mContext.getResources().getDimensionPixelSize(R.dimen.sub_actionbar_icon_height);
        params3.height = mContext.getResources().getDimensionPixelSize(R.dimen.sub_actionbar_icon_height);

        // Done
        View done = mSaveCancel.findViewById(R.id.action_bar_done).findViewById(R.id.image);
        FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) done.getLayoutParams();
        params4.setMarginStart(
                mContext.getResources().getDimensionPixelSize(R.dimen.text_sub_actionbar_margin_right));
        params4.setMarginEnd(
                mContext.getResources().getDimensionPixelSize(R.dimen.text_sub_actionbar_margin_left));
        params4.width = mContext.getResources().getDimensionPixelSize(R.dimen.sub_actionbar_icon_height);
        params4.height = mContext.getResources().getDimensionPixelSize(R.dimen.sub_actionbar_icon_height);

        // Only the red channel of the saved navigation colour is read and repeated for green and
        // blue, which gives a grey of that level with alpha 217 as the action bar background. The
        // status bar gets the navigation colour itself.
        if (mHasPunchHole) {
            ((Activity) mContext).getWindow().setStatusBarColor(mNavigationBGColor);

            int c = Color.red(mNavigationBGColor);
            ((Activity) mContext).getActionBar()
                    .setBackgroundDrawable(new ColorDrawable(Color.argb(217, c, c, c)));

            // Float division maps the 0–255 channel into the range 0 to just under 1. For example,
            // a channel of 236 gives 236 / 256 = 0.921875.
            Sphere_BG_Color = c / (float) 256;

        }
    }

    /**
     * Public; meant for desktop mode, where onStateChange also toggles this layout. The zoom
     * layout is shown here unless the top-level state is portrait; this method never hides it.
     */
    public void initZoomButton() {
        LinearLayout zoomLayout = (LinearLayout) ((Activity) mContext).findViewById(R.id.zoom_layout);

        // Masking off the low eight bits gives the top-level state, so any portrait sub-mode also
        // counts as portrait here.
        if ((mState & ~0xff) != AppState.STATE_PORTRAIT)
            zoomLayout.setVisibility(View.VISIBLE);

        LinearLayout zoomInButton = (LinearLayout) zoomLayout.findViewById(R.id.btn_zoom_in);
        LinearLayout zoomOutButton = (LinearLayout) zoomLayout.findViewById(R.id.btn_zoom_out);

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The state is checked again at click time because mState can change after the
                // listener is installed. In a portrait state a click does nothing.
                if ((mState & ~0xff) != AppState.STATE_PORTRAIT) {

                    mAppManager.desktopZoom(true);
                }
            }
        });

        zoomInButton.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Returning false leaves the hover event unconsumed, so other hover handling still
                // runs after the root pointer is set to an arrow.
                setMouseIcon(PointerIcon.TYPE_ARROW);
                return false;
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ((mState & ~0xff) != AppState.STATE_PORTRAIT) {
                    mAppManager.desktopZoom(false);
                }
            }
        });

        zoomOutButton.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                setMouseIcon(PointerIcon.TYPE_ARROW);
                return false;
            }
        });
    }

    /**
     * Only the first child image changes: it is disabled and faded to 30% alpha. The click
     * listener from initZoomButton sits on the parent LinearLayout, which this method does not
     * touch.
     */
    public void setZoomOutEnabled(boolean enabled) {
        ImageView childZoomOut = (ImageView) ((LinearLayout) ((Activity) mContext).findViewById(R.id.btn_zoom_out))
                .getChildAt(0);
        // getChildAt returns null when the layout has no children, in which case nothing changes.
        if (childZoomOut != null) {
            childZoomOut.setEnabled(enabled);
            childZoomOut.setAlpha(enabled ? 1.0f : 0.3f);
        }
    }

    public void setZoomInEnabled(boolean enabled) {
        ImageView childZoomIn = (ImageView) ((LinearLayout) ((Activity) mContext).findViewById(R.id.btn_zoom_in))
                .getChildAt(0);
        if (childZoomIn != null) {
            childZoomIn.setEnabled(enabled);
            childZoomIn.setAlpha(enabled ? 1.0f : 0.3f);
        }
    }

    /**
     * Covers all six main-button labels, including portrait even when that button is hidden.
     */
    private void setMainButtonsTextFading() {
        setMainButtonTextViewProperties(R.id.adjustment_text);
        setMainButtonTextViewProperties(R.id.tone_text);
        setMainButtonTextViewProperties(R.id.effects_text);
        setMainButtonTextViewProperties(R.id.portrait_text);
        setMainButtonTextViewProperties(R.id.bottom_text);
        setMainButtonTextViewProperties(R.id.decoration_text);
    }

    /**
     * Any locale whose language code is "en", whatever its region, gets the English fading-edge
     * length; every other language gets the other length. Both branches turn on horizontal fading.
     * The id must name a TextView in the Activity, or the cast or the call fails.
     */
    public void setMainButtonTextViewProperties(int id) {
        Activity activity = (Activity) mContext;
        Configuration config = mContext.getResources().getConfiguration();

        if (config.locale.getLanguage().equals("en")) {
            ((TextView) activity.findViewById(id)).setFadingEdgeLength(mContext
                    .getResources().getDimensionPixelSize(
                    R.dimen.main_button_fading_edge_length_english));
            ((TextView) activity.findViewById(id)).setHorizontalFadingEdgeEnabled(true);
        } else {
            ((TextView) activity.findViewById(id)).setFadingEdgeLength(mContext
                    .getResources().getDimensionPixelSize(
                    R.dimen.main_button_fading_edge_length_other));
            ((TextView) activity.findViewById(id)).setHorizontalFadingEdgeEnabled(true);
        }
    }

    /**
     * mOrientation is refreshed first because every helper called below reads it instead of the
     * configuration. The adjustment buttons are refreshed only while the top-level state is
     * adjustment, since their views are hidden otherwise.
     */
    public void onOrientationChanged() {
        mOrientation = mContext.getResources().getConfiguration().orientation;
        updateSubButtonsBg();
        updateSubbuttonsParams();
        updateActionbarParams();
        updateCropOptionsParams();

        if ((mState & ~0xff) == AppState.STATE_ADJUSTMENT) {
            updateAdjustmentButtons();
        }
    }

    /**
     * While "previous" is shown, the done/cancel backgrounds and the main buttons are disabled.
     * Hiding it makes the same *_bg views clickable again.
     */
    public void showPrevious(boolean show) {
        // When the marker is hidden, updateMainButtons runs after everything was re-enabled, so
        // adjustment, patch and portrait are disabled again for a cropped image. Without that step
        // they would stay enabled. The null checks cover layouts without the done or cancel
        // backgrounds.
        mPreviousText.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            View done = ((Activity) mContext).findViewById(R.id.action_bar_done_bg);
            if (done != null) {
                done.setClickable(false);
            }
            View cancel = ((Activity) mContext).findViewById(R.id.action_bar_cancel_bg);
            if (cancel != null) {
                cancel.setClickable(false);
            }
            setEnableMainButton(false);
        } else {
            View done = ((Activity) mContext).findViewById(R.id.action_bar_done_bg);
            if (done != null) {
                done.setClickable(true);
            }
            View cancel = ((Activity) mContext).findViewById(R.id.action_bar_cancel_bg);
            if (cancel != null) {
                cancel.setClickable(true);
            }
            setEnableMainButton(true);
            updateMainButtons();
        }
    }

    /**
     * Enables or disables only the direct children of the main row. setEnabled on a ViewGroup does
     * not pass down to nested views, so their own state is left as it is.
     */
    public void setEnableMainButton(boolean enabled) {
        int childcount = mMainButtons.getChildCount();
        for (int i = 0; i < childcount; i++) {
            View view = mMainButtons.getChildAt(i);
            if (view != null) {
                view.setEnabled(enabled);
            }
        }

    }

    /**
     * Each description is the label string wrapped by Utils.getContenDescriptionButton. The
     * adjustment button is described with transform_10, the same string onLanguageChanged uses for
     * its label.
     */
    private void setContentDescriptionForMainButtons() {
        ((LinearLayout) mMainButtons.findViewById(R.id.adjustment)).setContentDescription(Utils
                .getContenDescriptionButton((Activity) mContext,
                        Utils.getString(((Activity) mContext), R.string.transform_10)));

        ((LinearLayout) mMainButtons.findViewById(R.id.tone)).setContentDescription(Utils
                .getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.tone)));

        ((LinearLayout) mMainButtons.findViewById(R.id.effects)).setContentDescription(Utils
                .getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.effect)));

        ((LinearLayout) mMainButtons.findViewById(R.id.portrait)).setContentDescription(Utils
                .getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.portrait)));

        ((LinearLayout) mMainButtons.findViewById(R.id.bottom)).setContentDescription(Utils
                .getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.patch)));

        ((LinearLayout) mMainButtons.findViewById(R.id.decoration)).setContentDescription(Utils
                .getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.decoration)));
    }

    /**
     * Covers the six tone buttons, the five portrait buttons, and the done and cancel actions.
     * findViewById must find each id, or the cast and call fail.
     */
    private void setContentDescriptionForSubButtons() {
        ((LinearLayout) mToneButtons.findViewById(R.id.brightness))
                .setContentDescription(Utils.getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.brightness)));

        ((LinearLayout) mToneButtons.findViewById(R.id.contrast)).setContentDescription(Utils
                .getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.contrast)));

        ((LinearLayout) mToneButtons.findViewById(R.id.saturation))
                .setContentDescription(Utils.getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.saturation)));

        ((LinearLayout) mToneButtons.findViewById(R.id.hue)).setContentDescription(Utils
                .getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.hue)));

        ((LinearLayout) mToneButtons.findViewById(R.id.temperature)).setContentDescription(Utils
                .getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.temperature)));

        ((LinearLayout) mToneButtons.findViewById(R.id.hdr)).setContentDescription(Utils
                .getContenDescriptionButton(((Activity) mContext),
                        Utils.getString(((Activity) mContext), R.string.backlight)));

        // Portrait Sub button
        ((LinearLayout) mPortraitButtons.findViewById(R.id.face_brightness)).setContentDescription(Utils
                .getContenDescriptionButton((Activity) mContext,
                        Utils.getString((Activity) mContext, R.string.lightning)));

        ((LinearLayout) mPortraitButtons.findViewById(R.id.soften_face)).setContentDescription(Utils
                .getContenDescriptionButton((Activity) mContext,
                        Utils.getString((Activity) mContext, R.string.smooth_skin)));

        ((LinearLayout) mPortraitButtons.findViewById(R.id.large_eyes)).setContentDescription(Utils
                .getContenDescriptionButton((Activity) mContext,
                        Utils.getString((Activity) mContext, R.string.eyes)));

        ((LinearLayout) mPortraitButtons.findViewById(R.id.slim_face)).setContentDescription(Utils
                .getContenDescriptionButton((Activity) mContext,
                        Utils.getString((Activity) mContext, R.string.face)));

        ((LinearLayout) mPortraitButtons.findViewById(R.id.blur)).setContentDescription(Utils
                .getContenDescriptionButton((Activity) mContext,
                        Utils.getString((Activity) mContext, R.string.blur_face)));

        // Done and cancel are described as apply and cancel; these two calls pass mContext
        // directly rather than the Activity cast.
        mSaveCancel.findViewById(R.id.action_bar_done).setContentDescription(Utils
                .getContenDescriptionButton(mContext, Utils.getString(((Activity) mContext), R.string.apply)));

        mSaveCancel.findViewById(R.id.action_bar_cancel).setContentDescription(Utils
                .getContenDescriptionButton(mContext, Utils.getString(((Activity) mContext), R.string.cancel)));
    }

    /**
     * Does nothing until updateAdjustmentButtons has set mAdjustmentCurLayout. The last argument
     * is true only when mState is above ADJUSTMENT_LASSO. That is the same test that makes add,
     * auto and remove clickable in updateAdjustmentButtons, so the spoken text and the enabled
     * state agree.
     */
    private void setLassoSubMenuDescription() {
        if (mAdjustmentCurLayout != null) {
            mAdjustmentCurLayout.findViewById(R.id.add).setContentDescription(
                    Utils.getContenDescriptionButtonSubmenuLasso((Activity) mContext,
                            Utils.getString(((Activity) mContext), R.string.select_manually), mState > AppState.ADJUSTMENT_LASSO));

            mAdjustmentCurLayout.findViewById(R.id.auto).setContentDescription(Utils
                    .getContenDescriptionButtonSubmenuLasso((Activity) mContext,
                            Utils.getString(((Activity) mContext), R.string.snap_to_shape),
                            mState > AppState.ADJUSTMENT_LASSO));
            mAdjustmentCurLayout.findViewById(R.id.remove).setContentDescription(
                    Utils.getContenDescriptionButtonSubmenuLasso((Activity) mContext,
                            Utils.getString(((Activity) mContext), R.string.deselect), mState > AppState.ADJUSTMENT_LASSO));
        }
    }

    /**
     * Runs only when the button-shape setting is on. Each call pairs a background container id
     * with the id of the label inside it. The reset button has its own method because it uses
     * different text colours.
     */
    private void setButtonBackgrounds() {
        if (Utils.isButtonBackgroundShown(mContext)) {
            // Main buttons backgrounds
            setShapeBackground(R.id.adjustment_bg, R.id.adjustment_text);
            setShapeBackground(R.id.tone_bg, R.id.tone_text);
            setShapeBackground(R.id.effects_bg, R.id.effects_text);
            setShapeBackground(R.id.bottom_bg, R.id.bottom_text);
            setShapeBackground(R.id.decoration_bg, R.id.decoration_text);
            setShapeBackground(R.id.portrait_bg, R.id.portrait_text);
            // Sub buttons backgrounds
            setShapeBackground(R.id.brightness_bg, R.id.brightness_text);
            setShapeBackground(R.id.contrast_bg, R.id.contrast_text);
            setShapeBackground(R.id.saturation_bg, R.id.saturation_text);
            setShapeBackground(R.id.hue_bg, R.id.hue_text);
            setShapeBackground(R.id.temperature_bg, R.id.temperature_text);
            setShapeBackground(R.id.hdr_bg, R.id.hdr_text);
            setShapeBackground(R.id.face_brightness_bg, R.id.face_brightness_text);
            setShapeBackground(R.id.soften_face_bg, R.id.soften_face_text);
            setShapeBackground(R.id.large_eyes_bg, R.id.large_eyes_text);
            setShapeBackground(R.id.slim_face_bg, R.id.slim_face_text);
            setShapeBackground(R.id.blur_bg, R.id.blur_text);

            // Adjustments
            setShapeBackground(R.id.crop_bg, R.id.crop_text);
            setShapeBtnResetBackground();
            setShapeBackground(R.id.rotate_bg, R.id.rotate_text);

            // Lasso
            setShapeBackground(R.id.lasso_bg, R.id.lasso_text);
            setShapeBackground(R.id.auto_bg, R.id.auto_text);
            setShapeBackground(R.id.add_bg, R.id.add_text);
            setShapeBackground(R.id.remove_bg, R.id.remove_text);
        }
    }

    /**
     * The container id must exist in the Activity, since the label is searched inside it without a
     * null check. Only a missing label is tolerated. The text colour and the label's background
     * drawable follow the button-shape setting.
     */
    private void setShapeBackground(int bg, int text) {
        Activity activity = (Activity) mContext;
        boolean isButtonBackgroundShown = Utils.isButtonBackgroundShown(((Activity) mContext));

        TextView textv = (TextView) activity.findViewById(bg).findViewById(text);
        if (textv != null) {
            textv.setTextColor(mContext.getResources().getColorStateList(isButtonBackgroundShown
                    ? R.color.view_buttons_shape_text_color : R.color.main_buttons_text_color));
            if (isButtonBackgroundShown) {
                textv.setBackgroundResource(R.drawable.show_shape_button_text_background);
            } else {
                textv.setBackground(null);
            }

        }
    }

    /**
     * Same as setShapeBackground, but uses the reset button's own colour lists. onSizeChanged
     * calls it again after the text appearances are reapplied.
     */
    private void setShapeBtnResetBackground() {
        Activity activity = (Activity) mContext;
        boolean isButtonBackgroundShown = Utils.isButtonBackgroundShown(((Activity) mContext));

        TextView textv = (TextView) activity.findViewById(R.id.reset_bg).findViewById(R.id.reset_text);
        if (textv != null) {
            textv.setTextColor(mContext.getResources().getColorStateList(isButtonBackgroundShown
                    ? R.color.reset_button_shape_text_color : R.color.reset_button_text_color));
            if (isButtonBackgroundShown) {
                textv.setBackgroundResource(R.drawable.show_shape_button_text_background);
            } else {
                textv.setBackground(null);
            }

        }
    }

    /**
     * Hover handling covers the seven crop-ratio icons and the done and cancel actions.
     */
    private void setHoveringForUI() {
        // Hovering for the crop ratio buttons
        Utils.setHovering(mContext,(ImageView) mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_none));
        Utils.setHovering(mContext,(ImageView) mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_free));
        Utils.setHovering(mContext,(ImageView) mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_1_1));
        Utils.setHovering(mContext,(ImageView) mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_4_3));
        Utils.setHovering(mContext,(ImageView) mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_3_4));
        Utils.setHovering(mContext,(ImageView) mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_16_9));
        Utils.setHovering(mContext,(ImageView) mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_9_16));

        Utils.setHoveringOnView(mContext, mSaveCancel.findViewById(R.id.action_bar_done));
        Utils.setHoveringOnView(mContext, mSaveCancel.findViewById(R.id.action_bar_cancel));
    }

    /**
     * Sets descriptions for the rotate, crop, lasso and reset buttons and the seven ratio icons.
     * With TalkBack on, the ratio texts are wrapped by getContenDescriptionButton; with it off,
     * they are the plain formatted string. ratio_button_tts is formatted with two integers, for
     * example 4 and 3. On a screen where isScreenRatio1610 is true, the icons with ids ending in
     * 16_9 and 9_16 are described as 16 to 10 and 10 to 16, although their ids keep those names.
     */
    private void setContentDescriptionForPortraitAdjustmentButtons() {
        Activity activity = ((Activity) mContext);
        mAdjustmentLayoutPort.findViewById(R.id.rotate)
                .setContentDescription(Utils.getContenDescriptionButton(activity,
                        Utils.getString(activity, R.string.rotate)));
        mAdjustmentLayoutPort.findViewById(R.id.crop).setContentDescription(Utils
                .getContenDescriptionButton(activity, Utils.getString(activity, R.string.ratio)));
        mAdjustmentLayoutPort.findViewById(R.id.lasso).setContentDescription(Utils
                .getContenDescriptionButton(activity, Utils.getString(activity, R.string.lasso)));
        mAdjustmentLayoutPort.findViewById(R.id.reset).setContentDescription(Utils
                .getContenDescriptionButton(activity, Utils.getString(activity, R.string.reset)));
        // For aspect ratio button images
        if (Utils.isTalkBackEnabled(mContext)) {
            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_none)
                    .setContentDescription(Utils.getContenDescriptionButton(activity,
                            Utils.getString(activity, R.string.none)));

            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_free)
                    .setContentDescription(Utils.getContenDescriptionButton(activity,
                            Utils.getString(activity, R.string.free)));

            // String.format uses the default locale, so the digits follow the current locale.
            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_1_1)
                    .setContentDescription(
                            Utils.getContenDescriptionButton(activity, String.format(
                                    Utils.getString(activity, R.string.ratio_button_tts), 1, 1)));

            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_4_3).setContentDescription(
                    Utils.getContenDescriptionButton(activity,
                            String.format(Utils.getString(activity, R.string.ratio_button_tts), 4, 3)));

            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_3_4).setContentDescription(
                    Utils.getContenDescriptionButton(activity,
                            String.format(Utils.getString(activity, R.string.ratio_button_tts), 3, 4)));
            if (!Utils.isScreenRatio1610(mContext)) {
                mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_16_9)
                        .setContentDescription(Utils.getContenDescriptionButton(activity, String.format(
                                Utils.getString(activity, R.string.ratio_button_tts), 16, 9)));
                mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_9_16).setContentDescription(
                        Utils.getContenDescriptionButton(activity,
                                String.format(Utils.getString(activity, R.string.ratio_button_tts), 9, 16)));
            } else {
                mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_16_9)
                        .setContentDescription(Utils.getContenDescriptionButton(activity, String.format(Utils
                                .getString(activity, R.string.ratio_button_tts), 16, 10)));
                mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_9_16).setContentDescription(
                        Utils.getContenDescriptionButton(activity,
                                String.format(Utils.getString(activity, R.string.ratio_button_tts), 10, 16)));
            }

        } else {
            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_none)
                    .setContentDescription(Utils.getString(activity, R.string.none));

            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_free)
                    .setContentDescription(Utils.getString(activity, R.string.free));

            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_1_1)
                    .setContentDescription(
                            String.format(Utils.getString(activity, R.string.ratio_button_tts), 1, 1));

            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_4_3).setContentDescription(
                    String.format(Utils.getString(activity, R.string.ratio_button_tts), 4, 3));

            mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_3_4).setContentDescription(
                    String.format(Utils.getString(activity, R.string.ratio_button_tts), 3, 4));

            if (!Utils.isScreenRatio1610(mContext)) {
                mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_16_9).setContentDescription(
                        String.format(Utils.getString(activity, R.string.ratio_button_tts), 16, 9));
                mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_9_16).setContentDescription(
                        String.format(Utils.getString(activity, R.string.ratio_button_tts), 9, 16));

            } else {
                mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_16_9).setContentDescription(
                        String.format(Utils.getString(activity, R.string.ratio_button_tts), 16, 10));
                mAdjustmentLayoutPort.findViewById(R.id.icon_sub_btn_adjustment_9_16).setContentDescription(
                        String.format(Utils.getString(activity, R.string.ratio_button_tts), 10, 16));

            }
        }

    }

    /**
     * A state is a top-level value whose low eight bits are zero, or a sub-mode that adds a low
     * byte to its top-level value. Masking with ~0xff gives the family. This method toggles
     * containers for top-level states, marks the selected tone or portrait button, caches the
     * state, and refreshes the adjustment and main buttons. mState is updated only after the
     * selection blocks and before the two refresh calls, which read it.
     */
    @Override
    public void onStateChange(int newState, int oldState) {
        int currentState = newState;
        // A final copy so the Runnable below can capture the new state.
        final int status = newState;

        // A zero low byte means a top-level state. Sub-mode changes inside a family leave the
        // containers as they are.
        if ((currentState & 0xff) == 0) {
            // The main row is visible only in STATE_MAIN, and done/cancel and the sub-button area
            // only outside it. Each updateVisibility call also sets the done and cancel buttons,
            // so the last call, for mSubButtons, decides whether they show.
            updateVisibility(mMainButtonsParent, (currentState == AppState.STATE_MAIN), null);
            updateVisibility(mSaveCancel, currentState != AppState.STATE_MAIN, null);
            // The Runnable shows only the strip that matches the new state. For STATE_MAIN none of
            // the five matches, so all are hidden.
            updateVisibility(mSubButtons, (currentState != AppState.STATE_MAIN), new Runnable() {
                @Override
                public void run() {
                    mAdjustmentLayoutPort.setVisibility(status == AppState.STATE_ADJUSTMENT ? View.VISIBLE : View.GONE);
                    mToneButtons.setVisibility(status == AppState.STATE_TONE ? View.VISIBLE : View.GONE);
                    mPortraitButtons.setVisibility(status == AppState.STATE_PORTRAIT ? View.VISIBLE : View.GONE);
                    mBottomButtons.setVisibility(status == AppState.STATE_BOTTOM_LAYOUT ? View.VISIBLE : View.GONE);
                    mEffectsThumbsParent.setVisibility(status == AppState.STATE_EFFECTS ? View.VISIBLE : View.GONE);
                }
            });
            // For non-main states the same strip choice is applied directly as well.
            if (newState != AppState.STATE_MAIN) {
                mAdjustmentLayoutPort.setVisibility(newState == AppState.STATE_ADJUSTMENT ? View.VISIBLE : View.GONE);
                mToneButtons.setVisibility(newState == AppState.STATE_TONE ? View.VISIBLE : View.GONE);
                mPortraitButtons.setVisibility(newState == AppState.STATE_PORTRAIT ? View.VISIBLE : View.GONE);
                mBottomButtons.setVisibility(newState == AppState.STATE_BOTTOM_LAYOUT ? View.VISIBLE : View.GONE);
                mEffectsThumbsParent.setVisibility(newState == AppState.STATE_EFFECTS ? View.VISIBLE : View.GONE);
            }
        }

        // Runs for every tone state, top-level or sub-mode. Each tone button is selected only when
        // the state equals its sub-mode, so at most one is marked.
        if ((currentState & ~0xff) == AppState.STATE_TONE) {
            // The backlight button is removed unless Utils.isBLCSupport() is true. It is never
            // made visible again here.
            if (!Utils.isBLCSupport()) {
                ((Activity) mContext).findViewById(R.id.hdr).setVisibility(View.GONE);
            }
            ((Activity) mContext).findViewById(R.id.brightness)
                    .setSelected(currentState == AppState.TONE_BRIGHTNESS);
            ((Activity) mContext).findViewById(R.id.contrast)
                    .setSelected(currentState == AppState.TONE_CONTRAST);
            ((Activity) mContext).findViewById(R.id.hue).setSelected(currentState == AppState.TONE_HUE);
            ((Activity) mContext).findViewById(R.id.saturation)
                    .setSelected(currentState == AppState.TONE_SATURATION);
            ((Activity) mContext).findViewById(R.id.temperature)
                    .setSelected(currentState == AppState.TONE_TEMPERATURE);
            ((Activity) mContext).findViewById(R.id.hdr).setSelected(currentState == AppState.TONE_HDR);

            ((TextView) ((Activity) mContext).findViewById(R.id.brightness_text)).setHorizontalFadingEdgeEnabled(true);
            ((TextView) ((Activity) mContext).findViewById(R.id.contrast_text)).setHorizontalFadingEdgeEnabled(true);
            ((TextView) ((Activity) mContext).findViewById(R.id.hue_text)).setHorizontalFadingEdgeEnabled(true);
            ((TextView) ((Activity) mContext).findViewById(R.id.saturation_text))
                    .setHorizontalFadingEdgeEnabled(true);
            ((TextView) ((Activity) mContext).findViewById(R.id.temperature_text))
                    .setHorizontalFadingEdgeEnabled(true);
            ((TextView) ((Activity) mContext).findViewById(R.id.hdr_text)).setHorizontalFadingEdgeEnabled(true);

            ((TextView) ((Activity) mContext).findViewById(R.id.brightness_text)).setFadingEdgeLength(mContext
                    .getResources().getDimensionPixelSize(
                    R.dimen.main_button_fading_edge_length_other));
            ((TextView) ((Activity) mContext).findViewById(R.id.contrast_text)).setFadingEdgeLength(mContext
                    .getResources().getDimensionPixelSize(
                    R.dimen.main_button_fading_edge_length_other));
            ((TextView) ((Activity) mContext).findViewById(R.id.hue_text)).setFadingEdgeLength(mContext
                    .getResources().getDimensionPixelSize(
                    R.dimen.main_button_fading_edge_length_other));
            ((TextView) ((Activity) mContext).findViewById(R.id.saturation_text)).setFadingEdgeLength(mContext
                    .getResources().getDimensionPixelSize(
                    R.dimen.main_button_fading_edge_length_other));
            ((TextView) ((Activity) mContext).findViewById(R.id.temperature_text))
                    .setFadingEdgeLength(
                            mContext.getResources()
                                    .getDimensionPixelSize(R.dimen.main_button_fading_edge_length_other));
            ((TextView) ((Activity) mContext).findViewById(R.id.hdr_text)).setFadingEdgeLength(
                    mContext.getResources().getDimensionPixelSize(R.dimen.main_button_fading_edge_length_other));

            // setSelected on a ViewGroup is passed down to its children, so the label of the
            // selected button reports selected as well. Only the first selected label in this
            // order gets MARQUEE: brightness, contrast, hue, saturation, backlight, temperature.
            // Labels given MARQUEE on earlier calls keep it.
            if (((Activity) mContext).findViewById(R.id.brightness).isSelected()) {

                ((TextView) ((Activity) mContext).findViewById(R.id.brightness_text))
                        .setEllipsize(TextUtils.TruncateAt.MARQUEE);

            } else if (((TextView) ((Activity) mContext).findViewById(R.id.contrast_text)).isSelected()) {
                ((TextView) ((Activity) mContext).findViewById(R.id.contrast_text)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
            } else if (((TextView) ((Activity) mContext).findViewById(R.id.hue_text)).isSelected()) {
                ((TextView) ((Activity) mContext).findViewById(R.id.hue_text)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
            } else if (((TextView) ((Activity) mContext).findViewById(R.id.saturation_text)).isSelected()) {
                ((TextView) ((Activity) mContext).findViewById(R.id.saturation_text)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
            } else if (((TextView) ((Activity) mContext).findViewById(R.id.hdr_text)).isSelected()) {
                ((TextView) ((Activity) mContext).findViewById(R.id.hdr_text)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
            } else if (((TextView) ((Activity) mContext).findViewById(R.id.temperature_text)).isSelected()) {
                ((TextView) ((Activity) mContext).findViewById(R.id.temperature_text)).setEllipsize(TextUtils.TruncateAt.MARQUEE);

            }
        }

        // Marks at most one portrait button as selected. The same selected state reaches their
        // labels.
        if ((currentState & ~0xff) == AppState.STATE_PORTRAIT) {
            ((Activity) mContext).findViewById(R.id.face_brightness)
                    .setSelected(currentState == AppState.PORTRAIT_BRIGHTEN);
            ((Activity) mContext).findViewById(R.id.large_eyes)
                    .setSelected(currentState == AppState.PORTRAIT_LARGE_EYE);
            ((Activity) mContext).findViewById(R.id.slim_face)
                    .setSelected(currentState == AppState.PORTRAIT_SLIM_FACE);
            ((Activity) mContext).findViewById(R.id.soften_face)
                    .setSelected(currentState == AppState.PORTRAIT_SOFTEN_FACE);
            ((Activity) mContext).findViewById(R.id.blur).setSelected(currentState == AppState.PORTRAIT_BLUR);
        }
        mState = newState;
        // Runs after mState is updated because updateAdjustmentButtons reads it to pick rows and
        // enabled buttons.
        if ((mState & ~0xff) == AppState.STATE_ADJUSTMENT) {
            updateAdjustmentButtons();
        }
        // Has an effect only when the new state is STATE_MAIN.
        updateMainButtons();

        // In desktop mode the zoom controls follow the state: hidden for any portrait state, shown
        // for every other state.
        if (Utils.isDesktopMode(mContext)) {
            LinearLayout zoomLayout = (LinearLayout) ((Activity) mContext).findViewById(R.id.zoom_layout);
            if ((mState & ~0xff) != AppState.STATE_PORTRAIT)
                zoomLayout.setVisibility(View.VISIBLE);
            else
                zoomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The only place that assigns mAdjustmentCurLayout, which setLassoSubMenuDescription,
     * setButtonBgForSmartCrop and the update helpers below depend on. The main row or the smart
     * row is chosen only when the state is exactly STATE_ADJUSTMENT or ADJUSTMENT_LASSO. For crop
     * or smart sub-modes, the rows keep whatever visibility they had.
     */
    public void updateAdjustmentButtons() {
        mAdjustmentLayoutPort.setVisibility(View.VISIBLE);
        mAdjustmentCurLayout = mAdjustmentLayoutPort;
        View adjustmentMain = mAdjustmentCurLayout.findViewById(R.id.adjustment_main);

        ViewGroup adjustmentMainSub = (ViewGroup) mAdjustmentLayoutPort.findViewById(R.id.adjustment_main_sub);

        Utils.caculaterBottomButtonWidth(adjustmentMainSub, mContext, 4);

        if (mState == AppState.ADJUSTMENT_LASSO || mState == AppState.STATE_ADJUSTMENT) {
            // The main row is shown when mState is below ADJUSTMENT_LASSO and made INVISIBLE, not
            // GONE, otherwise, so it keeps its space. The smart row follows the opposite test.
            adjustmentMain.setVisibility((mState < AppState.ADJUSTMENT_LASSO) ? View.VISIBLE : View.INVISIBLE);
            mAdjustmentCurLayout.findViewById(R.id.adjustment_smart)
                    .setVisibility(mState >= AppState.ADJUSTMENT_LASSO ? View.VISIBLE : View.GONE);
        }
        // Add, auto and remove respond only when mState is above ADJUSTMENT_LASSO. Otherwise they
        // are not clickable, use the plain bar background instead of the ripple, and are faded to
        // 30% alpha.
        mAdjustmentCurLayout.findViewById(R.id.add).setClickable(mState > AppState.ADJUSTMENT_LASSO);
        mAdjustmentCurLayout.findViewById(R.id.add).findViewById(R.id.add_bg)
                .setBackground(mState > AppState.ADJUSTMENT_LASSO
                        ? mContext.getDrawable(R.drawable.sub_btn_ripple)
                        : mContext.getDrawable(R.drawable.bottombar_bg));
        mAdjustmentCurLayout.findViewById(R.id.add).setAlpha(mState > AppState.ADJUSTMENT_LASSO ? 1.0f : 0.3f);

        mAdjustmentCurLayout.findViewById(R.id.auto).setClickable(mState > AppState.ADJUSTMENT_LASSO);
        mAdjustmentCurLayout.findViewById(R.id.auto).findViewById(R.id.auto_bg)
                .setBackground(mState > AppState.ADJUSTMENT_LASSO
                        ? mContext.getDrawable(R.drawable.sub_btn_ripple)
                        : mContext.getDrawable(R.drawable.bottombar_bg));
        mAdjustmentCurLayout.findViewById(R.id.auto).setAlpha(mState > AppState.ADJUSTMENT_LASSO ? 1.0f : 0.3f);

        mAdjustmentCurLayout.findViewById(R.id.remove).setClickable(mState > AppState.ADJUSTMENT_LASSO);
        mAdjustmentCurLayout.findViewById(R.id.remove).findViewById(R.id.remove_bg)
                .setBackground(mState > AppState.ADJUSTMENT_LASSO
                        ? mContext.getDrawable(R.drawable.sub_btn_ripple)
                        : mContext.getDrawable(R.drawable.bottombar_bg));
        mAdjustmentCurLayout.findViewById(R.id.remove).setAlpha(mState > AppState.ADJUSTMENT_LASSO ? 1.0f : 0.3f);

        // Each smart button is selected only for its own sub-mode, so plain lasso selects none.
        mAdjustmentCurLayout.findViewById(R.id.add).setSelected(mState == AppState.ADJUSTMENT_SMART_ADD);
        mAdjustmentCurLayout.findViewById(R.id.auto).setSelected(mState == AppState.ADJUSTMENT_SMART_AUTO);
        mAdjustmentCurLayout.findViewById(R.id.remove).setSelected(mState == AppState.ADJUSTMENT_SMART_SUB);

        setLassoSubMenuDescription();

        // Runs after the ripple or plain backgrounds were set above, so with the button-shape
        // setting on, those shape backgrounds replace them.
        if (Utils.isButtonBackgroundShown(((Activity) mContext))) {
            setButtonBgForSmartCrop();
        }
        // Sizes are applied last, after the visibility changes.
        updateLayoutParamsAdjustmentButton();
    }
    /**
     * Applies dimension resources again to the crop strip, the crop scroll view and container, the
     * first ratio button, and the main and smart rows. updateSubViewButton then resizes the icon
     * and label inside each main-row and smart-row button. Because resource ids are resolved at
     * call time, the values follow the current configuration.
     */
    private void updateLayoutParamsAdjustmentButton() {
        Utils.updateLinearLayoutParams(mContext, R.id.adjustment_crop_layout, 0,
                R.dimen.adjustment_crop_layout_height, 0, 0, R.dimen.adjustment_sub_layout_margin_bottom, 0);

        Utils.updateLinearLayoutParams(mContext, R.id.hsv_adj, 0,
                R.dimen.adjustment_crop_sub_button_layout_height, 0, 0, 0, 0);

        Utils.updateFrameLayoutParams(mContext, R.id.crop_view, R.dimen.adjustment_crop_sub_bottom_button_width,
                R.dimen.adjustment_crop_sub_button_layout_height, 0, 0, 0, 0);

        Utils.updateLinearLayoutParams(mContext, R.id.sub_btn_adjustment_none,
                R.dimen.adjustment_crop_button_width, R.dimen.adjustment_crop_button_height, 0, 0, 0, 0);

        Utils.updateLinearLayoutParams(mContext, R.id.adjustment_main, 0, R.dimen.main_bottom_button_height, 0, 0,
                0, 0);

        // These lookups search mAdjustmentCurLayout, so the helper only works after
        // updateAdjustmentButtons has assigned it.
        updateSubViewButton(R.id.rotate_bg);
        updateSubViewButton(R.id.crop_bg);
        updateSubViewButton(R.id.lasso_bg);
        updateSubViewButton(R.id.reset_bg);

        Utils.updateLinearLayoutParams(mContext, R.id.adjustment_smart, 0, R.dimen.main_bottom_button_height, 0, 0,
                0, 0);

        Utils.updateLinearLayoutParams(mContext, R.id.adjustment_smart_sub, 0,
                R.dimen.main_bottom_button_height, 0, 0, 0, 0);

        updateSubViewButton(R.id.auto_bg);
        updateSubViewButton(R.id.add_bg);
        updateSubViewButton(R.id.remove_bg);
    }

    /**
     * Resizes every ImageView child of a FrameLayout to the crop-icon dimensions, searching inside
     * mAdjustmentCurLayout. Children of other types are left alone.
     */
    private void updateSubViewCrop(int id) {
        FrameLayout button = ((FrameLayout) mAdjustmentCurLayout.findViewById(id));
        for (int i = 0; i < button.getChildCount(); i++) {
            View child = button.getChildAt(i);
            if (child instanceof ImageView) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
                params.width = mContext.getResources()
                        .getDimensionPixelSize(R.dimen.adjustment_crop_button_icon_width);
                params.height = mContext.getResources()
                        .getDimensionPixelSize(R.dimen.adjustment_crop_button_icon_height);
                child.setLayoutParams(params);
            }
        }
    }

    /**
     * The container must be a LinearLayout. ImageView children get the button icon size. TextView
     * children get a top margin, a fading-edge length and a text size. Children of other types are
     * skipped.
     */
    private void updateSubViewButton(int id) {
        LinearLayout button = (LinearLayout) mAdjustmentCurLayout.findViewById(id);

        for (int i = 0; i < button.getChildCount(); i++) {
            View child = button.getChildAt(i);

            if (child instanceof ImageView) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                params.width = mContext.getResources().getDimensionPixelSize(R.dimen.button_icon_width);
                params.height = mContext.getResources().getDimensionPixelSize(R.dimen.button_icon_height);
                child.setLayoutParams(params);
            } else if (child instanceof TextView) {
                // The text size uses COMPLEX_UNIT_PX because getDimensionPixelSize has already
                // converted the resource to pixels; a scaled unit would scale it a second time.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                params.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.button_text_margin_top);
                ((TextView) child).setFadingEdgeLength(mContext.getResources()
                        .getDimensionPixelSize(R.dimen.tone_btn_temprature_fading_edge_length));
                ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mContext.getResources().getDimensionPixelSize(R.dimen.main_text_size));
                child.setLayoutParams(params);
            }
        }
    }

    /**
     * Does nothing before updateAdjustmentButtons has set mAdjustmentCurLayout. The auto, add and
     * remove backgrounds get the dream or the standard shape drawable depending on
     * Utils.isDream().
     */
    private void setButtonBgForSmartCrop() {
        if (mAdjustmentCurLayout != null) {
            if (Utils.isDream()) {
                mAdjustmentCurLayout.findViewById(R.id.auto_bg).setBackground(
                        mContext.getResources().getDrawable(R.drawable.show_background_dream));
                mAdjustmentCurLayout.findViewById(R.id.add_bg).setBackground(
                        mContext.getResources().getDrawable(R.drawable.show_background_dream));
                mAdjustmentCurLayout.findViewById(R.id.remove_bg).setBackground(
                        mContext.getResources().getDrawable(R.drawable.show_background_dream));
            } else {
                mAdjustmentCurLayout.findViewById(R.id.auto_bg)
                        .setBackground(mContext.getResources().getDrawable(R.drawable.show_background));
                mAdjustmentCurLayout.findViewById(R.id.add_bg)
                        .setBackground(mContext.getResources().getDrawable(R.drawable.show_background));
                mAdjustmentCurLayout.findViewById(R.id.remove_bg)
                        .setBackground(mContext.getResources().getDrawable(R.drawable.show_background));
            }
        }
    }

    /**
     * Acts only in STATE_MAIN. A cropped image disables and fades adjustment, patch and portrait.
     * If the cropped preview is also under 100 px wide or tall, a toast appears and tone, effects
     * and decoration are disabled too. For example, a 120 × 80 px cropped preview fails on height,
     * so all six buttons are disabled. The toast repeats on every call while that holds.
     */
    public void updateMainButtons() {
        if (mState == AppState.STATE_MAIN) {
            ImageData data = mAppManager.getImageData();
            ((Activity) mContext).findViewById(R.id.adjustment).setEnabled(!data.isCroppedImage());
            ((Activity) mContext).findViewById(R.id.bottom).setEnabled(!data.isCroppedImage());
            ((Activity) mContext).findViewById(R.id.portrait).setEnabled(!data.isCroppedImage());

            ((Activity) mContext).findViewById(R.id.adjustment).setAlpha(data.isCroppedImage() ? 0.3f : 1.0f);
            ((Activity) mContext).findViewById(R.id.bottom).setAlpha(data.isCroppedImage() ? 0.3f : 1.0f);
            ((Activity) mContext).findViewById(R.id.portrait).setAlpha(data.isCroppedImage() ? 0.3f : 1.0f);

            // The size test applies only to cropped images. An uncropped image, however small,
            // keeps tone, effects and decoration enabled through the else branch.
            if (data.isCroppedImage()
                    && (data.getPreviewWidth() < 100 || data.getPreviewHeight() < 100)) {
                Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.cant_edit_image_image_too_small),
                        Toast.LENGTH_SHORT).show();

                ((Activity) mContext).findViewById(R.id.tone).setEnabled(false);
                ((Activity) mContext).findViewById(R.id.tone).setAlpha(0.3f);

                ((Activity) mContext).findViewById(R.id.effects).setEnabled(false);
                ((Activity) mContext).findViewById(R.id.effects).setAlpha(0.3f);
                ((Activity) mContext).findViewById(R.id.decoration).setEnabled(false);
                ((Activity) mContext).findViewById(R.id.decoration).setAlpha(0.3f);
            } else {
                ((Activity) mContext).findViewById(R.id.tone).setEnabled(true);
                ((Activity) mContext).findViewById(R.id.tone).setAlpha(1.0f);

                ((Activity) mContext).findViewById(R.id.effects).setEnabled(true);
                ((Activity) mContext).findViewById(R.id.effects).setAlpha(1.0f);
                ((Activity) mContext).findViewById(R.id.decoration).setEnabled(true);
                ((Activity) mContext).findViewById(R.id.decoration).setAlpha(1.0f);
            }
        }
    }

    /**
     * Every call also shows or hides the done and cancel buttons with the same flag as the target
     * view. The caller that runs last therefore decides their visibility. The Runnable runs
     * synchronously right after the visibility change.
     */
    private void updateVisibility(View view, boolean visible, Runnable r) {
        ((Activity) mContext).findViewById(R.id.action_bar_done).setVisibility(visible ? View.VISIBLE : View.GONE);
        ((Activity) mContext).findViewById(R.id.action_bar_cancel).setVisibility(visible ? View.VISIBLE : View.GONE);

        boolean animate = (view.getVisibility() == View.VISIBLE) != visible;
        Utils.log("updateVisibility: view:" + view + ", visible: " + visible);
        // Stores the requested visibility as a Boolean tag and replaces any tag the view had
        // before.
        view.setTag(visible);
        if (!animate) {
            view.setVisibility(!visible ? View.GONE : View.VISIBLE);
            if (r != null) {
                r.run();
            }
        } else {
            view.setVisibility(!visible ? View.GONE : View.VISIBLE);
            if (r != null) {
                r.run();
            }
        }
    }

    /**
     * Same as updateVisibility but leaves done and cancel alone, so showing or hiding the main row
     * through the menu toggle does not affect them.
     */
    private void updateVisibilityAlpha(View view, boolean visible, Runnable r) {
        boolean animate = (view.getVisibility() == View.VISIBLE) != visible;
        Utils.log("updateVisibility: view:" + view + ", visible: " + visible);
        view.setTag(visible);
        if (!animate) {
            view.setVisibility(!visible ? View.GONE : View.VISIBLE);
            if (r != null) {
                r.run();
            }
        } else {
            view.setVisibility(!visible ? View.GONE : View.VISIBLE);
            if (r != null) {
                r.run();
            }

        }
    }

    public boolean isBototmBarAnimating() {
        return mIsAnimating;
    }

    /**
     * Reloads every label text from resources after a locale change. Of the descriptions, only the
     * adjustment and ratio ones are refreshed here; the main, tone and portrait descriptions are
     * refreshed in onResume. Some labels use different strings from their descriptions, for
     * example crop for the crop label but ratio for its description.
     */
    public void onLanguageChanged() {
        Activity activity = (Activity) mContext;
        ((TextView) activity.findViewById(R.id.adjustment_text)).setText(R.string.transform_10);
        ((TextView) activity.findViewById(R.id.tone_text)).setText(R.string.tone);
        ((TextView) activity.findViewById(R.id.effects_text)).setText(R.string.effects);
        ((TextView) activity.findViewById(R.id.bottom_text)).setText(R.string.patch);
        ((TextView) activity.findViewById(R.id.portrait_text)).setText(R.string.portrait);
        ((TextView) activity.findViewById(R.id.decoration_text)).setText(R.string.decoration);

        // Adjustment
        ((TextView) activity.findViewById(R.id.rotate_text)).setText(R.string.rotate);
        ((TextView) activity.findViewById(R.id.crop_text)).setText(R.string.crop);
        ((TextView) activity.findViewById(R.id.lasso_text)).setText(R.string.lasso);
        ((TextView) activity.findViewById(R.id.reset_text)).setText(R.string.reset);
        ((TextView) activity.findViewById(R.id.auto_text)).setText(R.string.auto_enhance);
        ((TextView) activity.findViewById(R.id.add_text)).setText(R.string.add);
        ((TextView) activity.findViewById(R.id.remove_text)).setText(R.string.remove);

        // Tone
        ((TextView) activity.findViewById(R.id.brightness_text)).setText(R.string.brightness);
        ((TextView) activity.findViewById(R.id.contrast_text)).setText(R.string.contrast);
        ((TextView) activity.findViewById(R.id.hue_text)).setText(R.string.hue);
        ((TextView) activity.findViewById(R.id.saturation_text)).setText(R.string.saturation);
        ((TextView) activity.findViewById(R.id.temperature_text)).setText(R.string.temperature);
        ((TextView) activity.findViewById(R.id.hdr_text)).setText(R.string.backlight);

        // Effects
        ((TextView) activity.findViewById(R.id.effects_download_text)).setText(R.string.download);
        ((TextView) activity.findViewById(R.id.effects_manager_text)).setText(R.string.manage);
        ((TextView) activity.findViewById(R.id.bs_none_text)).setText(R.string.none);

        // Portrait
        ((TextView) activity.findViewById(R.id.face_brightness_text)).setText(R.string.lightning);
        ((TextView) activity.findViewById(R.id.soften_face_text)).setText(R.string.smooth_skin);
        ((TextView) activity.findViewById(R.id.large_eyes_text)).setText(R.string.eyes);
        ((TextView) activity.findViewById(R.id.slim_face_text)).setText(R.string.face);
        ((TextView) activity.findViewById(R.id.blur_text)).setText(R.string.blur_face);

        // Update content description.
        setContentDescriptionForPortraitAdjustmentButtons();
    }

    /**
     * In ultra power saving mode the effects main button is removed. If the exact state is
     * STATE_EFFECTS, a local broadcast asks the effects manager to close and the current state is
     * then cancelled. Effects sub-modes do not match this exact test. Leaving the mode shows the
     * button again.
     */
    public void updateBottomUI(boolean ultraPowerSavingMode) {
        if (ultraPowerSavingMode) {
            ((Activity) mContext).findViewById(R.id.effects).setVisibility(View.GONE);
            if (mState == AppState.STATE_EFFECTS) {
                Intent intent = new Intent("request_cancel_effects_manager");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                mAppManager.getCurrentState().doCancel();
            }
        } else {
            ((Activity) mContext).findViewById(R.id.effects).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tap on the preview shows or hides the bars, but only in STATE_MAIN and only when the link
     * manager is at its root.
     */
    public void onPreviewClick() {
        if (mState == AppState.STATE_MAIN && mAppManager.getLinkManager().isRoot()) {
            if (mIsMenuShown) {
                hideMenu();
            } else {
                showMenu();
            }
        }
    }

    /**
     * Hides the action bar's container and the main-button row and darkens the navigation bar.
     * mNavigationBGColor keeps the earlier colour so showMenu can restore it.
     */
    public void hideMenu() {
        hideActionBar();
        updateVisibilityAlpha(mMainButtonsParent, false, null);
        ((Activity) mContext).getWindow().setNavigationBarColor(mContext.getResources().getColor(R.color.navigationbar_bg_default_dark_theme_color));
        mIsMenuShown = false;
    }

    /**
     * Reverses hideMenu, using the navigation colour saved in initUI or onResume.
     */
    private void showMenu() {
        showActionBar();
        updateVisibilityAlpha(mMainButtonsParent, true, null);
        ((Activity) mContext).getWindow().setNavigationBarColor(mNavigationBGColor);
        mIsMenuShown = true;
    }

    /**
     * Hides the view two levels above the action bar's custom view, not the ActionBar itself. With
     * no custom view, nothing happens.
     */
    private void hideActionBar() {
        View customView = mActionBar.getCustomView();
        if (customView != null) {
            View parent = (View) customView.getParent().getParent();
            parent.setVisibility(View.GONE);
        }
    }

    private void showActionBar() {
        View customView = mActionBar.getCustomView();
        if (customView != null) {
            View parent = (View) customView.getParent().getParent();
            parent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the crop strip margin depends on the usable window width, so only that is recomputed.
     */
    public void onNavigationChanged() {
        updateCropOptionsParams();

    }

    /**
     * Applies every ViewInfo entry again: a width or height of -1 and a margin of 0 mean that
     * value is left as it is. Sizes use getDimensionPixelSize, which rounds and keeps a non-zero
     * value at 1 px or more; margins use getDimensionPixelOffset, which truncates. After that it
     * restyles the effects texts, the widths of the sub-button strips, the effect thumbnails and
     * the seek bar, then refreshes the action bar and crop placement.
     */
    public void onSizeChanged() {
        boolean isButtonBackgroundShown = Utils.isButtonBackgroundShown(((Activity) mContext));
        for (ViewInfo viewInfo : mViewInfos) {
            if (viewInfo.hasWH) {
                ViewGroup.LayoutParams params = viewInfo.view.getLayoutParams();
                if (viewInfo.width != -1) {
                    params.width = mContext.getResources().getDimensionPixelSize(viewInfo.width);
                }
                if (viewInfo.height != -1) {
                    params.height = mContext.getResources().getDimensionPixelSize(viewInfo.height);
                }
                viewInfo.view.setLayoutParams(params);
            }
            if (viewInfo.hasMargins) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewInfo.view.getLayoutParams();
                if (viewInfo.topMargin != 0) {
                    params.topMargin = mContext.getResources().getDimensionPixelOffset(viewInfo.topMargin);
                }
                if (viewInfo.bottomMargin != 0) {
                    params.bottomMargin = mContext.getResources().getDimensionPixelOffset(viewInfo.bottomMargin);
                }
                if (viewInfo.leftMargin != 0) {
                    params.leftMargin = mContext.getResources().getDimensionPixelOffset(viewInfo.leftMargin);
                }
                if (viewInfo.rightMargin != 0) {
                    params.rightMargin = mContext.getResources().getDimensionPixelOffset(viewInfo.rightMargin);
                }
                viewInfo.view.setLayoutParams(params);
            }
            if (viewInfo.isText) {
                // setTextAppearance replaces the text colour, so the button-shape colour is
                // applied again afterwards when that setting is on.
                if (viewInfo.textAppearance != -1) {
                    ((TextView) viewInfo.view).setTextAppearance(viewInfo.textAppearance);
                    if (isButtonBackgroundShown) {
                        ((TextView) viewInfo.view)
                                .setTextColor(mContext.getResources()
                                        .getColorStateList(R.color.view_buttons_shape_text_color));
                    }
                }
                if (viewInfo.textSize != -1) {

                }
            }
        }
        // Runs after the loop because the text appearances set there override the reset label's
        // colour.
        setShapeBtnResetBackground();
        if (mAppManager != null) {
            mAppManager.getActionbarManagerInstance().updateLayout();
        }

        ((TextView) ((Activity) mContext).findViewById(R.id.effects_manager_text))
                .setTextAppearance(R.style.effect_sub_btn_style);
        ((TextView) ((Activity) mContext).findViewById(R.id.effects_manager_text)).setTextColor(
                mContext.getResources().getColor(R.color.effect_download_text_color));

        ((TextView) ((Activity) mContext).findViewById(R.id.effects_download_text))
                .setTextAppearance(R.style.effect_sub_btn_style);
        ((TextView) ((Activity) mContext).findViewById(R.id.effects_download_text)).setTextColor(
                mContext.getResources().getColor(R.color.effect_download_text_color));

        // Set background to tick image.
        ((ImageView) ((Activity) mContext).findViewById(R.id.selection_layout).findViewById(R.id.tick))
                .setBackground(mContext.getResources().getDrawable(R.drawable.effect_focused_drawable));
        ((ImageView) ((Activity) mContext).findViewById(R.id.selection_layout).findViewById(R.id.tick))
                .setScaleType(ImageView.ScaleType.FIT_CENTER);

        ViewGroup adjustmentMainSub = (ViewGroup) mAdjustmentLayoutPort.findViewById(R.id.adjustment_main_sub);
        Utils.caculaterBottomButtonWidth(adjustmentMainSub, mContext, 4);
        // Tone Layout
        Utils.caculaterBottomButtonWidth(mToneButtons.findViewById(R.id.tone_sub_btn_layout), mContext, 6);
        // Portrait
        Utils.caculaterBottomButtonWidth(mPortraitButtons.findViewById(R.id.portrait_sub_btn_layout), mContext, 5);

        // Update Effect thumbnails properties
        if (mEffectsThumbsParent != null) {
            // Effect thumbnails are created at run time, so they are resized here rather than
            // through the list built by prepareViewList.
            updateEffectSubButton();
        }

        // The seek bar block uses fixed dp values converted to pixels with the current display
        // metrics: 50 dp height, 237 dp width for the first child and the bar, 144 dp for the
        // title and the value, 16 dp padding and 13 dp text.
        ViewGroup seekLayout = (ViewGroup) ((Activity) mContext).findViewById(R.id.seek_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekLayout.getLayoutParams();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                mContext.getResources().getDisplayMetrics());
        // Effects states use their own bottom margin for the seek layout; every other state uses
        // the general one.
        if ((mState & ~0xff) == AppState.STATE_EFFECTS) {
            params.bottomMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.effect_seeklayout_bottom_margin);
        } else {
            params.bottomMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.seeklayout_bottom_margin);
        }
        seekLayout.setLayoutParams(params);

        // The first child of the seek layout must be laid out by a RelativeLayout, or this cast
        // fails.
        params = (RelativeLayout.LayoutParams) seekLayout.getChildAt(0).getLayoutParams();
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 237,
                mContext.getResources().getDisplayMetrics());

        params = (RelativeLayout.LayoutParams) seekLayout.findViewById(R.id.seek_title).getLayoutParams();
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144,
                mContext.getResources().getDisplayMetrics());
        ((TextView) seekLayout.findViewById(R.id.seek_title)).setLayoutParams(params);
        ((TextView) seekLayout.findViewById(R.id.seek_title))
                .setPadding(
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                                mContext.getResources().getDisplayMetrics()),
                        0, 0, 0);
        ((TextView) seekLayout.findViewById(R.id.seek_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        params = (RelativeLayout.LayoutParams) seekLayout.findViewById(R.id.seek_value).getLayoutParams();
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144,
                mContext.getResources().getDisplayMetrics());
        ((TextView) seekLayout.findViewById(R.id.seek_value)).setLayoutParams(params);
        ((TextView) seekLayout.findViewById(R.id.seek_value))
                .setPadding(0, 0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                                mContext.getResources().getDisplayMetrics()),
                        0);
        ((TextView) seekLayout.findViewById(R.id.seek_value)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        CustomSeekBar seekBar = ((CustomSeekBar) seekLayout.findViewById(R.id.seekbar));
        params = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 237,
                mContext.getResources().getDisplayMetrics());
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                mContext.getResources().getDisplayMetrics());
        seekBar.setSeekbarHeight(mContext.getResources().getDimensionPixelSize(R.dimen.seekbar_height));

        // The default padding is in dp and is rounded to the nearest pixel. For example, 7 dp at
        // density 2.625 gives 18.375 + 0.5, which truncates to 18 px. The value is computed even
        // when the default is -1, but it is applied only otherwise.
        int padding = (int) (seekBar.getDefaultPadding() * mContext.getResources().getDisplayMetrics().density
                + 0.5f);
        if (seekBar.getDefaultPadding() != -1) {
            seekBar.setPadding(padding, 0, padding, 0);
        }
        seekLayout.findViewById(R.id.seekbar).setLayoutParams(params);
        ((CustomSeekBar) seekLayout.findViewById(R.id.seekbar)).setThumbOffset(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        mContext.getResources().getDisplayMetrics()));
        ((CustomSeekBar) seekLayout.findViewById(R.id.seekbar))
                .setThumb(mContext.getResources().getDrawable(R.drawable.custom_seekbar_thumb));

        // The colour picker is rebuilt only when AppManager reports exactly STATE_BOTTOM_LAYOUT
        // and a picker instance exists.
        if (mAppManager != null) {
            if (mAppManager.getColorPickerInstance() != null) {
                if (mAppManager.getState() == AppState.STATE_BOTTOM_LAYOUT) {
                    mAppManager.getColorPickerInstance().configurationChanged();
                }
            }
        }
        // Placed at the end so the action bar and crop placement use the window size after all the
        // changes above.
        updateActionbarParams();
        updateCropOptionsParams();
    }

    /**
     * Sizes the effects strip and each thumbnail from dimension resources. The row's width is set
     * to the total of all items. Each child must be a ViewGroup holding gpu_item_thumbnail, icon,
     * ripple_bg and selected_bg, since those are used without null checks. The text and vendor
     * icon are optional.
     */
    public void updateEffectSubButton() {
        RelativeLayout.LayoutParams effectparam = (RelativeLayout.LayoutParams) mEffectsThumbsParent.getLayoutParams();
        effectparam.height = mContext.getResources().getDimensionPixelSize(
                R.dimen.sub_effect_thumbnail_inner_height);
        mEffectsThumbsParent.setLayoutParams(effectparam);
        ViewGroup parent = (ViewGroup) ((Activity) mContext).findViewById(R.id.thumbs_parent);
        int childCount = parent.getChildCount();
        int thumbWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.sub_effect_thumbnail_inner_width);
        int thumbMargin = mContext.getResources().getDimensionPixelSize(
                R.dimen.sub_effect_margin_start_new);
        // For example, 10 thumbnails 72 px wide with an 8 px start margin give 10 × 80 = 800 px.
        int thumbsWidth = childCount * (thumbWidth + thumbMargin);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
        params.width = thumbsWidth;
        params.height = mContext.getResources().getDimensionPixelSize(
                R.dimen.sub_effect_thumbnail_inner_height);
        parent.setLayoutParams(params);

        // The two ancestors of the thumbnail row get the same height so the taller or shorter row
        // is not clipped by its containers.
        Utils.updateViewGroupParamsForView(mContext, (View) parent.getParent(), 0,
                R.dimen.sub_effect_thumbnail_inner_height);
        Utils.updateViewGroupParamsForView(mContext, (View) parent.getParent().getParent(), 0,
                R.dimen.sub_effect_thumbnail_inner_height);

        for (int i = 0; i < childCount; i++) {
            ViewGroup view = (ViewGroup) parent.getChildAt(i);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.width = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_width);
            lp.height = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_height);
            lp.setMarginStart(mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_margin_start_new));

            view.setLayoutParams(lp);

            RelativeLayout thumb = (RelativeLayout) view.findViewById(R.id.gpu_item_thumbnail);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
            lp1.width = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_width);
            lp1.height = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_height_only_thumb);
            thumb.setLayoutParams(lp1);

            ImageView imgThumbnail = (ImageView) view.findViewById(R.id.icon);

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) imgThumbnail.getLayoutParams();
            lp2.width = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_width);
            lp2.height = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_height_only_thumb);
            imgThumbnail.setLayoutParams(lp2);

            ImageView rippleBg = (ImageView) view.findViewById(R.id.ripple_bg);

            RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) rippleBg.getLayoutParams();
            lp3.width = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_width);
            lp3.height = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_height_only_thumb);
            rippleBg.setLayoutParams(lp3);

            ImageView selectedBg = (ImageView) view.findViewById(R.id.selected_bg);
            RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) selectedBg.getLayoutParams();
            lp4.width = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_width);
            lp4.height = mContext.getResources().getDimensionPixelSize(
                    R.dimen.sub_effect_thumbnail_inner_height_only_thumb);
            selectedBg.setLayoutParams(lp4);

            TextView textView = (TextView) view.findViewById(R.id.text);
            if (textView != null) {
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                params1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params1.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                textView.setLayoutParams(params1);
                textView.setPadding(
                        mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_text_padding),
                        mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_text_padding),
                        mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_text_padding),
                        mContext.getResources().getDimensionPixelSize(R.dimen.sub_effect_text_padding));
                textView.setTextAppearance(R.style.effect_sub_btn_style);
            }

            ImageView vendorIcon = (ImageView) view.findViewById(R.id.vendor_icon);
            if (vendorIcon != null) {
                RelativeLayout.LayoutParams lp21 = (RelativeLayout.LayoutParams) vendorIcon.getLayoutParams();
                lp21.width = mContext.getResources().getDimensionPixelSize(R.dimen.vendor_icon_width);
                lp21.height = mContext.getResources().getDimensionPixelSize(R.dimen.vendor_icon_width);
                // addRule with a single argument sets a boolean rule, so calling it again on later
                // size changes sets the same rule again.
                lp21.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp21.addRule(RelativeLayout.ALIGN_PARENT_END);
                vendorIcon.setLayoutParams(lp21);
            }
        }
        // Set Properties for Effect Download and Manage Buttons.
        updateSubButtonDownLoadandManager();
    }

    /**
     * Sizes the download and manage buttons like a thumbnail. Each gets its own margin resource so
     * they have spacing at the ends of the strip. Their labels fill the width and take the effect
     * text style.
     */
    public void updateSubButtonDownLoadandManager() {
        View btnDownload = ((Activity) mContext).findViewById(R.id.effects_download);
        View btnManager = ((Activity) mContext).findViewById(R.id.effects_manager);

        Utils.updateLinearLayoutParamsForView(mContext, btnDownload,
                R.dimen.sub_effect_thumbnail_inner_width, R.dimen.sub_effect_thumbnail_inner_height,
                R.dimen.sub_effect_margin_start_new, 0, 0, 0);
        Utils.updateLinearLayoutParamsForView(mContext, btnManager,
                R.dimen.sub_effect_thumbnail_inner_width, R.dimen.sub_effect_thumbnail_inner_height, 0,
                R.dimen.sub_effect_margin_start_end_for_first_and_last_item, 0, 0);

        View btnDownloadBackground = ((Activity) mContext).findViewById(R.id.effects_download_bg);
        View btnManagerBackground = ((Activity) mContext).findViewById(R.id.effects_manager_bg);
        Utils.updateFrameLayoutParamsForView(mContext, btnDownloadBackground,
                R.dimen.sub_effect_thumbnail_inner_width, R.dimen.sub_effect_thumbnail_inner_height_only_thumb,
                0, 0, 0, 0);
        Utils.updateFrameLayoutParamsForView(mContext, btnManagerBackground,
                R.dimen.sub_effect_thumbnail_inner_width, R.dimen.sub_effect_thumbnail_inner_height_only_thumb,
                0, 0, 0, 0);

        TextView tvDownload = (TextView) btnDownload.findViewById(R.id.effects_download_text);
        TextView tvManage = (TextView) btnManager.findViewById(R.id.effects_manager_text);

        if (tvDownload != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tvDownload.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            tvDownload.setLayoutParams(lp);
            tvDownload.setTextAppearance(R.style.effect_sub_btn_style);
        }

        if (tvManage != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tvManage.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            tvManage.setLayoutParams(lp);
            tvManage.setTextAppearance(R.style.effect_sub_btn_style);
        }

        Utils.updateFrameLayoutParamsForView(mContext, btnDownload.findViewById(R.id.icon),
                R.dimen.sub_effect_manager_width, R.dimen.sub_effect_manager_width, 0, 0, 0, 0);
        Utils.updateFrameLayoutParamsForView(mContext,
                btnManager.findViewById(R.id.icon_effect_manager), R.dimen.sub_effect_manager_width,
                R.dimen.sub_effect_manager_width, 0, 0, 0, 0);
    }

    /**
     * Forwards the value to the seek bar inside seek_layout, which must be a CustomSeekBar.
     */
    public void setStateProgressWithUpdate(int value) {
        ((CustomSeekBar) ((ViewGroup) ((Activity) mContext).findViewById(R.id.seek_layout))
                .findViewById(R.id.seekbar)).setStateProgressWithUpdate(value);
    }

    /**
     * Item ids 100, 101 and 102 must match those handled in onContextMenuItemSelected. On the
     * preview, previous is offered in STATE_MAIN only when hasUndoHistory(0) is true. It is also
     * offered in exact STATE_EFFECTS while an effect is applied, and in any tone or portrait
     * state.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.action_bar_undo_bg) {
            menu.add(Menu.NONE, 100, Menu.NONE, R.string.undoall);
        } else if (v.getId() == R.id.action_bar_redo_bg) {
            menu.add(Menu.NONE, 101, Menu.NONE, R.string.redoall);
        } else if (v.getId() == R.id.gl_layout) {
            boolean isUndo = mAppManager.getHistoryManager().hasUndoHistory(0);
            if (mState == AppState.STATE_MAIN && isUndo) {
                menu.add(Menu.NONE, 102, Menu.NONE, R.string.previous);
            } else if ((mState == AppState.STATE_EFFECTS && (!mAppManager.isNoeffectState()))
                    || (mState & ~0xff) == AppState.STATE_TONE
                    || (mState & ~0xff) == AppState.STATE_PORTRAIT) {
                menu.add(Menu.NONE, 102, Menu.NONE, R.string.previous);
            }
        }
    }

    /**
     * Ids not listed here are ignored.
     */
    public void onContextMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 100:
            mAppManager.onMenuLongClicked(R.id.action_bar_undo_bg);
            break;

        case 101:
            mAppManager.onMenuLongClicked(R.id.action_bar_redo_bg);
            break;

        case 102:
            mAppManager.desktopLongClick();
            break;
        }
    }

    /**
     * The descriptions are rebuilt because TalkBack or the locale may have changed while the
     * Activity was paused. The navigation colour is re-read only while the menu is shown, because
     * while hidden the window holds the dark colour set by hideMenu.
     */
    public void onResume() {
        setContentDescriptionForMainButtons();
        setContentDescriptionForSubButtons();
        setContentDescriptionForPortraitAdjustmentButtons();
        setLassoSubMenuDescription();
        if (isMenuShown()) {
            // NavitationBar
            mNavigationBGColor = ((Activity) mContext).getWindow().getNavigationBarColor();
        }

    }

    /**
     * Builds a new list each time it runs. It relies on fixed nesting: each button is a ViewGroup
     * whose first child holds the icon at index 0 and the label at index 1. A layout change that
     * breaks this nesting causes a ClassCastException or a null pointer here.
     */
    private void prepareViewList() {
        mViewInfos = new ArrayList<ViewInfo>();
        int count = mMainButtons.getChildCount();
        // The main row's height is recorded first. Then each main button's icon size and label
        // text style are recorded.
        ViewInfo.add(mViewInfos, mMainButtons)
                .setHeight(R.dimen.main_bottom_button_height);
        int i;
        for (i = 0; i < count; i++) {
            ViewGroup view = (ViewGroup) mMainButtons.getChildAt(i);
            ViewInfo.add(mViewInfos, ((ViewGroup) view.getChildAt(0)).getChildAt(0))
                    .setWidth(R.dimen.button_icon_width).setHeight(R.dimen.button_icon_height);
            ViewInfo.add(mViewInfos, ((ViewGroup) view.getChildAt(0)).getChildAt(1))
                    .setTextAppearance(R.style.main_button_text_style);

        }

        for (int j = 0; j < mSubButtons.getChildCount(); j++) {

            ViewGroup subView = (ViewGroup) mSubButtons.getChildAt(j);
            int id = subView.getId();
            // subView is swapped for the inner layout, but id keeps the parent's id, so the
            // adjustment branch below searches inside adjustment_sub_btn_layout.
            if (id == R.id.adjustment_sub_btn_parent) {
                subView = (ViewGroup) subView.findViewById(R.id.adjustment_sub_btn_layout);
            }

            // Tone and portrait share one branch: their inner layouts get the row height, and each
            // button gets icon size and margins plus label style.
            if (id == R.id.tone_sub_btn_parent || id == R.id.portrait_sub_btn_parent) {
                if (id == R.id.tone_sub_btn_parent) {
                    subView = (ViewGroup) subView.findViewById(R.id.tone_sub_btn_layout);
                }
                if (id == R.id.portrait_sub_btn_parent) {
                    subView = (ViewGroup) subView.findViewById(R.id.portrait_sub_btn_layout);
                }

                ViewInfo.add(mViewInfos, subView)
                        .setHeight(R.dimen.main_bottom_button_height);
                for (i = 0; i < subView.getChildCount(); i++) {
                    ViewGroup view = (ViewGroup) subView.getChildAt(i);
                    ViewInfo.add(mViewInfos, ((ViewGroup) view.getChildAt(0)).getChildAt(0))
                            .setWidth(R.dimen.button_icon_width).setHeight(R.dimen.button_icon_height)
                            .setMargins(0, R.dimen.main_button_icon_margin_top, 0,
                                    R.dimen.main_button_icon_margin_bottom);
                    ViewInfo.add(mViewInfos, ((ViewGroup) view.getChildAt(0)).getChildAt(1))
                            .setTextAppearance(R.style.main_button_text_style);

                }

            } else if (id == R.id.portrait_sub_btn_layout) {
                ViewInfo.add(mViewInfos, subView)
                        .setHeight(R.dimen.main_bottom_button_height);
                for (i = 0; i < subView.getChildCount(); i++) {
                    ViewGroup view = (ViewGroup) subView.getChildAt(i);
                    ViewInfo.add(mViewInfos, ((ViewGroup) view.getChildAt(0)).getChildAt(0))
                            .setWidth(R.dimen.button_icon_width).setHeight(R.dimen.button_icon_height)
                            .setMargins(0, R.dimen.main_button_icon_margin_top, 0,
                                    R.dimen.main_button_icon_margin_bottom);
                    ViewInfo.add(mViewInfos, ((ViewGroup) view.getChildAt(0)).getChildAt(1))
                            .setTextAppearance(R.style.main_button_text_style)
                            .setMargins(0, 0, 0, R.dimen.button_text_margin_bottom);
                }
            } else if (id == R.id.bottom_sub_btn_layout) {
                ViewInfo.add(mViewInfos, subView)
                        .setHeight(R.dimen.main_bottom_button_height);

                // Patch items: the first child gets the first-item margins, the last child the
                // last-item margins, and the others the middle margins. With a single child, the
                // first-item branch wins. count is reused here and overwrites the main-row count.
                ViewGroup patchParent = (ViewGroup) subView.getChildAt(0);
                count = patchParent.getChildCount();
                for (i = 0; i < count; i++) {
                    View view = patchParent.getChildAt(i);
                    if (i == 0) {
                        ViewInfo.add(mViewInfos, view).setWidth(R.dimen.patch_main_width)
                                .setHeight(R.dimen.patch_main_height).setMargins(
                                        R.dimen.patch_none_margin_left, R.dimen.patch_margins,
                                        R.dimen.patch_left_right_margins, R.dimen.patch_margins);
                    } else if (i == count - 1) {
                        ViewInfo.add(mViewInfos, view).setWidth(R.dimen.patch_main_width)
                                .setHeight(R.dimen.patch_main_height).setMargins(
                                        R.dimen.patch_margins_left, R.dimen.patch_margins,
                                        R.dimen.patch_none_margin_left, R.dimen.patch_margins);
                    } else {
                        ViewInfo.add(mViewInfos, view).setWidth(R.dimen.patch_main_width)
                                .setHeight(R.dimen.patch_main_height)
                                .setMargins(R.dimen.patch_margins_left, R.dimen.patch_margins, 0,
                                        R.dimen.patch_margins);
                    }
                }
            } else if (id == R.id.effects_sub_btn_layout) {
                // Records the download and manage buttons and their first children, and the first
                // child of the selection layout.
                ViewGroup effectsDownload = (ViewGroup) subView.findViewById(R.id.effects_download);
                ViewInfo.add(mViewInfos, effectsDownload)
                        .setWidth(R.dimen.sub_effect_thumbnail_inner_width)
                        .setHeight(R.dimen.sub_effect_thumbnail_inner_height);
                ViewInfo.add(mViewInfos, effectsDownload.getChildAt(0))
                        .setWidth(R.dimen.sub_effect_download_width)
                        .setHeight(R.dimen.sub_effect_download_width).setMargins(0,
                                R.dimen.download_manage_effect_margin_top, 0, 0);

                ViewGroup effectsManager = (ViewGroup) subView.findViewById(R.id.effects_manager);
                ViewInfo.add(mViewInfos, effectsManager)
                        .setWidth(R.dimen.sub_effect_thumbnail_inner_width)
                        .setHeight(R.dimen.sub_effect_thumbnail_inner_height);
                ViewInfo.add(mViewInfos, effectsManager.getChildAt(0))
                        .setWidth(R.dimen.sub_effect_manager_width)
                        .setHeight(R.dimen.sub_effect_manager_width).setMargins(0,
                                R.dimen.download_manage_effect_margin_top, 0, 0);

                ViewGroup selectionLayout = (ViewGroup) subView.findViewById(R.id.selection_layout);
                ViewInfo.add(mViewInfos, selectionLayout.getChildAt(0))
                        .setWidth(R.dimen.sub_effect_thumbnail_parent_width)
                        .setHeight(R.dimen.sub_effect_thumbnail_parent_width);
            } else if (id == R.id.adjustment_sub_btn_parent) {
                // Records the crop strip, its scroll view and button container, each ratio button
                // with its two child icons, the arrow, the main row with its buttons, and the
                // smart row with its buttons.
                ViewGroup adjustmentCropLayoutPort = (ViewGroup) subView
                        .findViewById(R.id.adjustment_crop_layout);
                ViewInfo.add(mViewInfos, adjustmentCropLayoutPort)
                        .setHeight(R.dimen.adjustment_crop_layout_height)
                        .setMargins(0, 0, 0, R.dimen.adjustment_sub_layout_margin_bottom);

                ViewInfo.add(mViewInfos, subView.findViewById(R.id.hsv_adj))
                        .setHeight(R.dimen.adjustment_crop_sub_button_layout_height);

                ViewGroup cropParent = (ViewGroup) ((ViewGroup) subView.findViewById(R.id.hsv_adj))
                        .getChildAt(0);
                ViewInfo.add(mViewInfos, cropParent)
                        .setWidth(R.dimen.adjustment_crop_sub_bottom_button_width)
                        .setHeight(R.dimen.adjustment_crop_sub_button_layout_height);

                // Each ratio button must be a ViewGroup with at least two children; both get the
                // crop icon size.
                for (i = 0; i < cropParent.getChildCount(); i++) {
                    ViewInfo.add(mViewInfos, cropParent.getChildAt(i))
                            .setWidth(R.dimen.adjustment_crop_button_width)
                            .setHeight(R.dimen.adjustment_crop_button_height);
                    ViewInfo.add(mViewInfos, ((ViewGroup) cropParent.getChildAt(i))
                            .getChildAt(0)).setWidth(R.dimen.adjustment_crop_button_icon_width)
                            .setHeight(R.dimen.adjustment_crop_button_icon_height);

                    ViewInfo.add(mViewInfos, ((ViewGroup) cropParent.getChildAt(i))
                            .getChildAt(1)).setWidth(R.dimen.adjustment_crop_button_icon_width)
                            .setHeight(R.dimen.adjustment_crop_button_icon_height);
                }

                ViewInfo.add(mViewInfos,
                        subView.findViewById(R.id.sub_button_arrow_layout_crop))
                        .setWidth(R.dimen.adjustment_crop_button_arrow_width)
                        .setHeight(R.dimen.adjustment_crop_button_arrow_height);

                ViewGroup adjustmentMain = (ViewGroup) subView.findViewById(R.id.adjustment_main);
                ViewInfo.add(mViewInfos, adjustmentMain)
                        .setHeight(R.dimen.main_bottom_button_height);

                ViewGroup adjustmentMain_sub = (ViewGroup) adjustmentMain
                        .findViewById(R.id.adjustment_main_sub);
                ViewInfo.add(mViewInfos, adjustmentMain_sub)
                        .setHeight(R.dimen.main_bottom_button_height);

                for (i = 0; i < adjustmentMain_sub.getChildCount(); i++) {
                    ViewInfo
                            .add(mViewInfos,
                                    ((ViewGroup) ((ViewGroup) adjustmentMain_sub.getChildAt(i))
                                            .getChildAt(0)).getChildAt(0))
                            .setWidth(R.dimen.button_icon_width).setHeight(R.dimen.button_icon_height)
                            .setMargins(0, R.dimen.main_button_icon_margin_top, 0,
                                    R.dimen.main_button_icon_margin_bottom);
                    ViewInfo
                            .add(mViewInfos,
                                    ((ViewGroup) ((ViewGroup) adjustmentMain_sub.getChildAt(i))
                                            .getChildAt(0)).getChildAt(1))
                            .setTextAppearance(R.style.main_button_text_style);

                }

                ViewGroup adjustmentSmartmain = (ViewGroup) subView.findViewById(R.id.adjustment_smart);
                ViewInfo.add(mViewInfos, adjustmentSmartmain)
                        .setHeight(R.dimen.main_bottom_button_height);

                ViewGroup adj_smart_sub = (ViewGroup) adjustmentSmartmain
                        .findViewById(R.id.adjustment_smart_sub);
                ViewInfo.add(mViewInfos, adj_smart_sub).setHeight(R.dimen.main_bottom_button_height);

                for (i = 0; i < adj_smart_sub.getChildCount(); i++) {
                    ViewInfo
                            .add(mViewInfos,
                                    ((ViewGroup) ((ViewGroup) adj_smart_sub.getChildAt(i))
                                            .getChildAt(0)).getChildAt(0))
                            .setWidth(R.dimen.button_icon_width).setHeight(R.dimen.button_icon_height)
                            .setMargins(0, R.dimen.main_button_icon_margin_top, 0,
                                    R.dimen.main_button_icon_margin_bottom);
                    ViewInfo
                            .add(mViewInfos,
                                    ((ViewGroup) ((ViewGroup) adj_smart_sub.getChildAt(i))
                                            .getChildAt(0)).getChildAt(1))
                            .setMargins(0, 0, 0, R.dimen.button_text_margin_bottom)
                            .setTextAppearance(R.style.main_button_text_style);

                }
            }
        }
    }

    public boolean isMenuShown() {
        return mIsMenuShown;
    }

    /**
     * Maps a mode name to its AppState sub-mode constant by exact, case-sensitive match. Null or
     * unknown names return -1. For example, "Crop360" gives ADJUSTMENT_MODE_CROP, but "crop360"
     * gives -1.
     */
    public int getExecutorSubMode(String mode) {
        String subMode = mode;
        int subId = -1;

        if (subMode != null) {
            if (subMode.equals("Brightness")) {
                subId = AppState.TONE_BRIGHTNESS;
            } else if (subMode.equals("Contrast")) {
                subId = AppState.TONE_CONTRAST;
            } else if (subMode.equals("Saturation")) {
                subId = AppState.TONE_SATURATION;
            } else if (subMode.equals("Hue")) {
                subId = AppState.TONE_HUE;
            } else if (subMode.equals("Temperature")) {
                subId = AppState.TONE_TEMPERATURE;
            } else if (subMode.equals("Hdr")) {
                subId = AppState.TONE_HDR;
            } else if (subMode.equals("none")) {
                subId = AppState.ADJUSTMENT_MODE_NONE;
            } else if (subMode.equals("free")) {
                subId = AppState.ADJUSTMENT_MODE_FREE;
            } else if (subMode.equals("oneOne(_1_1_)")) {
                subId = AppState.ADJUSTMENT_MODE_ONE_ONE;
            } else if (subMode.equals("fourThree(_4_3_)")) {
                subId = AppState.ADJUSTMENT_MODE_FOUR_THREE;
            }else if (subMode.equals("threeFour(_3_4_)")) {
                subId = AppState.ADJUSTMENT_MODE_THREE_FOUR;
            }
            else if (subMode.equals("sixteenNine(_16_9_)")) {
                subId = AppState.ADJUSTMENT_MODE_SIXTEEN_NINE;
            }
            else if (subMode.equals("nineSixteen(_9_16_)")) {
                subId = AppState.ADJUSTMENT_MODE_NINE_SIXTEEN;
            } else if (subMode.equals("Lasso360")) {
                subId = AppState.ADJUSTMENT_LASSO;
            } else if (subMode.equals("BrightFace")) {
                subId = AppState.PORTRAIT_BRIGHTEN;
            } else if (subMode.equals("SoftenFace")) {
                subId = AppState.PORTRAIT_SOFTEN_FACE;
            } else if (subMode.equals("LargeEyes")) {
                subId = AppState.PORTRAIT_LARGE_EYE;
            } else if (subMode.equals("SlimFace")) {
                subId = AppState.PORTRAIT_SLIM_FACE;
            } else if (subMode.equals("BlurBG")) {
                subId = AppState.PORTRAIT_BLUR;
            } else if (subMode.equals("Rotate360")) {
                subId = AppState.ADJUSTMENT_MODE_ROTATE;
            } else if (subMode.equals("Crop360")) {
                subId = AppState.ADJUSTMENT_MODE_CROP;
            }
        }
        return subId;
    }

    /**
     * In landscape the main row uses the landscape colour and the done/cancel bar and adjustment
     * rows are transparent. In portrait the done/cancel bar and smart row get the bar drawable.
     * Every strip then gets the bar drawable. Because mHasPunchHole is true, the main row's
     * orientation colour is finally replaced by the grey from the navigation colour.
     */
    private void updateSubButtonsBg() {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMainButtonsParent.setBackgroundColor(mContext.getResources().getColor(R.color.main_btn_bg_land));
            mSaveCancel.setBackgroundColor(Color.TRANSPARENT);
            mAdjustmentLayoutPort.findViewById(R.id.adjustment_main_sub).setBackgroundColor(Color.TRANSPARENT);
            mAdjustmentLayoutPort.findViewById(R.id.adjustment_smart).setBackgroundColor(Color.TRANSPARENT);
            mAdjustmentLayoutPort.findViewById(R.id.adjustment_main_sub).setBackgroundColor(Color.TRANSPARENT);
        } else {
            mMainButtonsParent.setBackgroundColor(mContext.getResources().getColor(R.color.main_btn_bg_port));
            mSaveCancel.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bottombar_bg));
            mAdjustmentLayoutPort.findViewById(R.id.adjustment_smart).setBackgroundDrawable(
                    mContext.getResources().getDrawable(R.drawable.bottombar_bg));
            mAdjustmentLayoutPort.findViewById(R.id.adjustment_main_sub).setBackgroundColor(Color.TRANSPARENT);
            mAdjustmentLayoutPort.findViewById(R.id.adjustment_smart_sub).setBackgroundColor(Color.TRANSPARENT);

        }
        mBottomButtons.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bottombar_bg));
        mToneButtons.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bottombar_bg));
        mPortraitButtons.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bottombar_bg));
        mEffectsThumbsParent.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bottombar_bg));
        mAdjustmentLayoutPort.findViewById(R.id.adjustment_main)
                .setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bottombar_bg));

        // Only the red channel is read and repeated, with alpha 217, matching the action bar grey
        // in updateActionbarParams.
        if (mHasPunchHole) {
            int c = Color.red(mNavigationBGColor);
            mMainButtonsParent.setBackgroundColor(Color.argb(217, c, c, c));
        }
    }

    /**
     * Called only when desktop mode is on, so the else branch, which turns the scroll bar off, is
     * not reached from initUI.
     */
    private void initForDesktopMode() {
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) ((Activity) mContext)
                .findViewById(R.id.hsv);
        if (Utils.isDesktopMode(mContext)) {
            horizontalScrollView.setScrollbarFadingEnabled(true);
            horizontalScrollView.setHorizontalScrollBarEnabled(true);

            // Scroll the buttons horizontally with the mouse wheel
            horizontalScrollView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                public boolean onGenericMotion(View v, MotionEvent event) {
                    final float scrollUnits = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                    // Get the current position of scroll view and move it by the wheel amount
                    final int currentPosition = horizontalScrollView.getScrollX();
                    // One wheel unit moves 100 px, and a positive vertical scroll value moves the
                    // strip towards its start. For example, at scrollX 300 one unit of 1.0 gives
                    // 200. HorizontalScrollView clamps the position to its content.
                    horizontalScrollView.scrollTo((int) (currentPosition - (scrollUnits * 100)), 0);
                    return true;
                }
            });

            // These hover listeners return true and consume the event, unlike the zoom and
            // smart-button listeners, which return false.
            mRootView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    setMouseIcon(PointerIcon.TYPE_ARROW);
                    return true;
                }
            });

            mSaveCancel.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    setMouseIcon(PointerIcon.TYPE_ARROW);
                    return true;
                }
            });
            
            // Arrow icons for the smart buttons and done/cancel; those listeners do not consume
            // the event.
            setHoverSmartView();

            // Returning true consumes every generic motion event that reaches the root and the
            // done/cancel bar, so they are not passed on to other handlers.
            mRootView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View view, MotionEvent motionevent) {
                    return true;
                }
            });

            mSaveCancel.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View view, MotionEvent motionevent) {
                    return true;
                }
            });

            // Each main button consumes hover and sets the root pointer to an arrow.
            mMainButtons.findViewById(R.id.adjustment).setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    setMouseIcon(PointerIcon.TYPE_ARROW);
                    return true;
                }
            });

            mMainButtons.findViewById(R.id.tone).setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    setMouseIcon(PointerIcon.TYPE_ARROW);
                    return true;
                }
            });

            mMainButtons.findViewById(R.id.effects).setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    setMouseIcon(PointerIcon.TYPE_ARROW);
                    return true;
                }
            });

            mMainButtons.findViewById(R.id.portrait).setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    setMouseIcon(PointerIcon.TYPE_ARROW);
                    return true;
                }
            });

            mMainButtons.findViewById(R.id.bottom).setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    setMouseIcon(PointerIcon.TYPE_ARROW);
                    return true;
                }
            });

            mMainButtons.findViewById(R.id.decoration).setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    setMouseIcon(PointerIcon.TYPE_ARROW);
                    return true;
                }
            });

        } else {
            horizontalScrollView.setScrollbarFadingEnabled(false);
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
        }
    }
    
    /**
     * Public so the smart buttons and done/cancel can get arrow pointer icons. These listeners
     * return false, so other hover handling on the same views still runs.
     */
    public void setHoverSmartView(){
        mAdjustmentLayoutPort.findViewById(R.id.auto).setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                setMouseIcon(PointerIcon.TYPE_ARROW);
                return false;
            }
        });
        mAdjustmentLayoutPort.findViewById(R.id.add).setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                setMouseIcon(PointerIcon.TYPE_ARROW);
                return false;
            }
        });
        mAdjustmentLayoutPort.findViewById(R.id.remove).setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                setMouseIcon(PointerIcon.TYPE_ARROW);
                return false;
            }
        });
        mSaveCancel.findViewById(R.id.action_bar_cancel).setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                setMouseIcon(PointerIcon.TYPE_ARROW);
                return false;
            }
        });
        mSaveCancel.findViewById(R.id.action_bar_done).setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                setMouseIcon(PointerIcon.TYPE_ARROW);
                return false;
            }
        });
       
    }   

    /**
     * Sets the icon on mRootView, not on the hovered view. Child views that set their own pointer
     * icon override it.
     */
    public void setMouseIcon(int type) {
        if (mContext != null)
            mRootView.setPointerIcon(PointerIcon.getSystemIcon(mContext, type));
    }

    /**
     * Records dimension and style resource ids, not pixel values, for one view, so onSizeChanged
     * can look them up again under the current configuration. A size of -1, a margin of 0 and a
     * style of -1 mean that value is not set.
     */
    public static class ViewInfo {
        public View view;

        public int width = -1;
        public int height = -1;

        public int leftMargin = 0;
        public int rightMargin = 0;
        public int topMargin = 0;
        public int bottomMargin = 0;

        public int textAppearance = -1;
        public int textSize = -1;

        public boolean isText;
        public boolean hasMargins = false;
        public boolean hasWH = false;

        public ViewInfo(View view) {
            this.view = view;
        }

        /**
         * Each setter also raises the matching flag and returns this, so calls can be chained
         * after add.
         */
        public ViewInfo setWidth(int width) {
            this.width = width;
            hasWH = true;
            return this;
        }

        public ViewInfo setHeight(int height) {
            this.height = height;
            hasWH = true;
            return this;
        }

        public ViewInfo setTextAppearance(int textAppearance) {
            this.textAppearance = textAppearance;
            isText = true;
            return this;
        }

        public ViewInfo setTextSize(int textSize) {
            this.textSize = textSize;
            isText = true;
            return this;
        }

        /**
         * Any argument of 0 leaves that side unchanged, because onSizeChanged skips zero margins.
         */
        public ViewInfo setMargins(int left, int top, int right, int bottom) {
            hasMargins = true;
            leftMargin = left;
            topMargin = top;
            rightMargin = right;
            bottomMargin = bottom;

            return this;
        }

        /**
         * Appends the new entry to the list and returns it for chaining. The order of the list is
         * the order in which onSizeChanged applies the entries.
         */
        public static ViewInfo add(ArrayList<ViewInfo> viewInfos, View view) {
            ViewInfo info = new ViewInfo(view);

            viewInfos.add(info);

            return info;
        }
    }
}
