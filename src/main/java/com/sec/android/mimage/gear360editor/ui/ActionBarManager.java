/*
 * Builds and drives a custom action bar for an editor Activity, with back, undo, redo, save and
 * share buttons. It forwards their clicks, long clicks and desktop right-click popups to an
 * ActionBarListener as view or menu ids. Button widths are measured against the screen width to
 * pick a fit level (0, 1 or 2). That level decides which buttons stay in the bar and which move
 * into the options Menu. As an AppManager.StateListener it shows the bar in STATE_MAIN and hides
 * it in other states. setMenu must run first: it stores the Menu and calls init, which creates
 * mActionBar and mCustomMenu, and most other methods rely on both.
 */
package com.sec.android.mimage.gear360editor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.util.Utils;

public class ActionBarManager implements AppManager.StateListener, MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    private static final String TAG = "PE360_ActionBarManager";
    private Context mContext = null;
    private View mCustomMenu = null;
    /**
     * Last application state applied or recorded; -1 means none yet, so setMenu, setSaveVisibility
     * and setShareViaVisibility skip re-applying it.
     */
    private int mState = -1;
    private ActionBarListener mListener = null;
    private Menu mMenu = null;
    private ActionBar mActionBar = null;
    /**
     * Picks which of save or share is offered; true shows save and hides share, false does the
     * reverse, at every fit level.
     */
    private boolean mShowSave = true;
    /**
     * While -1, setUndoRedoVisibility lays out the buttons and init leaves them visible; any other
     * value hides the back, undo, redo, save and share labels in init and makes
     * setUndoRedoVisibility do nothing.
     */
    private int mServiceId = -1;
    /**
     * Measured label widths in pixels, filled by calculateActionbarItemWidth and read by
     * checkIfActionbarFit; they stay 0 until measured.
     */
    private int undoWidth;
    private int redoWidth;
    private int moreWidth;
    private int shareWidth;
    private int saveWidth;
    /**
     * Runs a two-step hide-then-show sequence keyed by the message codes below, always applying
     * mTmpState.
     */
    private Handler mHandler;
    private static final int UPDATE_ACTION_BAR = 1;
    private static final int ANIMATE_ACTION_BAR = 0;
    /**
     * State the handler applies when its messages arrive; onStateChange sets it before updating
     * the bar.
     */
    private int mTmpState;
    private static final int ACTIONBAR_ANIM_DURATION = 200;
    /**
     * Right-click popup created by onTouch and consumed by handlePopupClick, which dismisses it
     * and clears it to null.
     */
    PopupWindow popupWindow;

    /**
     * Receives the ids of tapped or long-pressed bar views and menu items, and reports through
     * isMenuShown whether update may show the bar.
     */
    public interface ActionBarListener {
        public void onMenuClicked(int id);
        public boolean isMenuShown();
		public void onMenuLongClicked(int id);
    }

    public ActionBarManager(Context con) {
        mContext = con;
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Applies the pending state before either branch, so the bar contents are current
                // even if the message code matches neither case.
                updateActionBar(mTmpState);
                switch (msg.what) {

                case ANIMATE_ACTION_BAR:
                    if (mActionBar != null)
                        hide();
                    // Schedules the show step after the hide, 200 ms later, so the bar reappears
                    // with the updated layout.
                    sendEmptyMessageDelayed(UPDATE_ACTION_BAR, ACTIONBAR_ANIM_DURATION);
                    break;
                case UPDATE_ACTION_BAR:
                    updateActionBar(mTmpState);
                    if (mActionBar != null)
                        show();
                    break;
                }

            }
        };
    }

    /**
     * Measures a label found through the Activity's view tree, so it only finds views once the
     * custom view is attached to the window. The view is measured with no size limit, so the
     * result is its natural width including padding. A missing view yields 0.
     */
    public int getWidth(int id) {
        int width = 0;
        TextView tView = (TextView) ((Activity) mContext).findViewById(id);
        if (tView != null) {
            tView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = tView.getMeasuredWidth();
        }
        return width;
    }

    /**
     * Returns 0 when undo, redo and save (or share) fit beside the back button, 1 when only save
     * (or share) plus the more label fit, and 2 otherwise. Example: a 1080 px screen with a 150 px
     * back button leaves 930; undo 200 + redo 200 + save 250 = 650 fits, so 0. On a 600 px screen
     * only 450 is left; 650 is too wide, but save 250 + more 150 = 400 fits, so 1.
     */
    public int checkIfActionbarFit() {
        int backWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.actionbar_back_button_width);
        int widthScr = mContext.getResources().getDisplayMetrics().widthPixels - backWidth;
        int width = undoWidth + redoWidth + (mShowSave ? saveWidth : shareWidth);
        if (width <= widthScr)
            return 0;
        else {
            width = mShowSave ? saveWidth : shareWidth;
            width += moreWidth;
            if (width <= widthScr)
                return 1;
            else
                return 2;
        }
    }

    /**
     * Changes the width field of the custom view's existing layout params in place; it does
     * nothing before init has inflated the view.
     */
    public void updateActionbarLayout() {
        if (mCustomMenu != null) {
            mCustomMenu.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Steps run in a set order: text size is capped before widths are measured, widths are
     * measured before setUndoRedoVisibility reads them, and updateLayout at the end re-applies
     * sizes and measures again. Undo, redo and save start disabled until the caller enables them;
     * enableUndo and enableRedo read mMenu here, so it must already be set by setMenu.
     */
    private void init() {
        mActionBar = ((Activity) mContext).getActionBar();
        mCustomMenu = ((Activity) mContext).getLayoutInflater().inflate(
                R.layout.actionbar_layout_lpe, null);
        mActionBar.setCustomView(mCustomMenu, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // Only the custom view is shown; the default title and home options are turned off.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        setContentDescriptionForActionBarItems();
        mCustomMenu.findViewById(R.id.action_bar_return).setOnClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_undo_bg).setOnClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_redo_bg).setOnClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_undo_bg).setOnLongClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_redo_bg).setOnLongClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_save_bg).setOnClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_share_bg).setOnClickListener(this);
        Utils.setHovering((mContext.getApplicationContext()),
                mCustomMenu.findViewById(R.id.action_bar_return));

        if (mServiceId != -1) {
            mCustomMenu.findViewById(R.id.action_bar_return).setVisibility(View.GONE);
            mCustomMenu.findViewById(R.id.action_bar_undo).setVisibility(View.GONE);
            mCustomMenu.findViewById(R.id.action_bar_redo).setVisibility(View.GONE);
            mCustomMenu.findViewById(R.id.action_bar_save).setVisibility(View.GONE);
            mCustomMenu.findViewById(R.id.action_bar_share).setVisibility(View.GONE);
        }

        controlTextSize();
        calculateActionbarItemWidth();
        setUndoRedoVisibility();
        setButtonBackgrounds();
        Drawable myIcon = mContext.getResources().getDrawable(R.drawable.st_ic_ab_back);
        // Auto-mirroring flips the back arrow in right-to-left layouts.
        myIcon.setAutoMirrored(true);
        ImageView imView = (ImageView) mCustomMenu.findViewById(R.id.imview_return);
        if (imView != null) {
            imView.setImageDrawable(myIcon);
        }
        TextView undo = (TextView) mCustomMenu.findViewById(R.id.action_bar_undo);

        String undoText = mContext.getResources().getString(R.string.undo);
        undo.setText(undoText);
        TextView redo = (TextView) mCustomMenu.findViewById(R.id.action_bar_redo);

        String redoText = mContext.getResources().getString(R.string.redo);
        redo.setText(redoText);

        TextView save = (TextView) mCustomMenu.findViewById(R.id.action_bar_save);

        String saveText = mContext.getResources().getString(R.string.save);
        save.setText(saveText);

        TextView share = (TextView) mCustomMenu.findViewById(R.id.action_bar_share);

        String shareText = mContext.getResources().getString(R.string.share);
        share.setText(shareText);

        enableUndo(false);
        enableRedo(false);
        enableSave(false);
        // By default the bar consumes every generic motion event, such as hover or scroll, so none
        // reach views behind it; desktop mode replaces this listener below.
        mCustomMenu.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent ev) {
                return true;
            }
        });
        if (Utils.isDesktopMode(mContext)) {
            initForDesktopMode();
        }

        updateLayout();
    }

    /**
     * Replaces init's catch-all listener so that only pointer scroll events are consumed and other
     * generic motion passes on. It adds the touch listener that opens undo-all and redo-all popups
     * on a secondary-button press, and registers undo and redo for context menus. It needs
     * mCustomMenu, so it only works after init.
     */
    public void initForDesktopMode() {
        mCustomMenu.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent ev) {
                if ((ev.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                    if (ev.getAction() == MotionEvent.ACTION_SCROLL) {
                        return true;
                    }
                }
                return false;
            }
        });
        
        mCustomMenu.findViewById(R.id.action_bar_undo_bg).setOnTouchListener(this);
        ((Activity) mContext).registerForContextMenu(mCustomMenu.findViewById(R.id.action_bar_undo_bg));
        mCustomMenu.findViewById(R.id.action_bar_redo_bg).setOnTouchListener(this);
        ((Activity) mContext).registerForContextMenu(mCustomMenu.findViewById(R.id.action_bar_redo_bg));
    }
    
    public void setButtonBackgrounds() {
        setButtonBackgrounds(R.id.action_bar_undo_bg, R.id.action_bar_undo);
        setButtonBackgrounds(R.id.action_bar_redo_bg, R.id.action_bar_redo);
        setButtonBackgrounds(R.id.action_bar_save_bg, R.id.action_bar_save);
        setButtonBackgrounds(R.id.action_bar_share_bg, R.id.action_bar_share);
    }

    /**
     * With button shapes turned on, the button gets a shaped background and the shape text
     * colours; otherwise only the text colour list changes. Does nothing before the custom view
     * exists.
     */
    private void setButtonBackgrounds(int btnId, int text) {
        if (mCustomMenu != null) {
            boolean shape = Utils.isButtonBackgroundShown(mContext);
            if (shape) {
                mCustomMenu.findViewById(btnId).setBackground(
                        mContext.getResources().getDrawable(
                                R.drawable.show_shape_actionbar_background));
            }
            TextView textView = (TextView) mCustomMenu.findViewById(btnId).findViewById(text);
            if (textView != null)
                textView.setTextColor(mContext.getResources().getColorStateList(
                        shape ? R.color.action_bar_shape_text_color
                                : R.drawable.actionbar_text));

        }

    }

    public void calculateActionbarItemWidth() {

        undoWidth = getWidth(R.id.action_bar_undo);
        redoWidth = getWidth(R.id.action_bar_redo);
        saveWidth = getWidth(R.id.action_bar_save);
        shareWidth = getWidth(R.id.action_bar_share);
        moreWidth = getWidth(R.id.action_bar_more);
    }

    /**
     * Under a huge font setting, each label is set to 18 dip. updateLayout calls this after
     * applying the dimension-based size, so the 18 dip value wins there.
     */
    private void controlTextSize() {
        if (Utils.checkIfHugeFont(mContext)) {
            setMaxTextSize(R.id.action_bar_undo);
            setMaxTextSize(R.id.action_bar_redo);
            setMaxTextSize(R.id.action_bar_save);
            setMaxTextSize(R.id.action_bar_share);
            setMaxTextSize(R.id.action_bar_more);
        }
    }

    /**
     * Looks the view up through the Activity, so the id must resolve once the custom view is
     * attached.
     */
    private void setMaxTextSize(int id) {
        TextView tView = (TextView) ((Activity) mContext).findViewById(id);
        tView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    }

    /**
     * Besides content descriptions, this registers click and long-click listeners on the back,
     * undo, redo, save and share views. The back button's description is the plain string when
     * TalkBack is off and the button-styled form from Utils when it is on.
     */
    private void setContentDescriptionForActionBarItems() {
        mCustomMenu.findViewById(R.id.action_bar_cancel).setContentDescription(
                Utils.getContenDescriptionButton(mContext,
                        Utils.getString(mContext, R.string.cancel)));
        mCustomMenu.findViewById(R.id.action_bar_return).setOnClickListener(this);
        if (!Utils.isTalkBackEnabled(mContext)) {
            mCustomMenu.findViewById(R.id.action_bar_return).setContentDescription(
                    Utils.getString(mContext, R.string.Navigate_up));
        } else {
            mCustomMenu.findViewById(R.id.action_bar_return).setContentDescription(
                    Utils.getContenDescriptionButton(mContext,
                            Utils.getString(mContext, R.string.Navigate_up)));
        }

        mCustomMenu.findViewById(R.id.action_bar_undo_bg).setOnClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_undo).setContentDescription(
                Utils.getContenDescriptionButton(mContext,
                        Utils.getString(mContext, R.string.undo)));
        mCustomMenu.findViewById(R.id.action_bar_redo_bg).setOnClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_redo).setContentDescription(
                Utils.getContenDescriptionButton(mContext,
                        Utils.getString(mContext, R.string.redo)));

        mCustomMenu.findViewById(R.id.action_bar_undo_bg).setOnLongClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_undo).setContentDescription(
                Utils.getContenDescriptionButton(mContext,
                        Utils.getString(mContext, R.string.undo)));
        mCustomMenu.findViewById(R.id.action_bar_redo_bg).setOnLongClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_redo).setContentDescription(
                Utils.getContenDescriptionButton(mContext,
                        Utils.getString(mContext, R.string.redo)));
        mCustomMenu.findViewById(R.id.action_bar_save_bg).setOnClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_save).setContentDescription(
                Utils.getContenDescriptionButton(mContext,
                        Utils.getString(mContext, R.string.save)));
        mCustomMenu.findViewById(R.id.action_bar_share_bg).setOnClickListener(this);
        mCustomMenu.findViewById(R.id.action_bar_share).setContentDescription(
                Utils.getContenDescriptionButton(mContext,
                        Utils.getString(mContext, R.string.share)));

    }

    /**
     * Entry point: init builds the bar, then a state recorded earlier through onStateChange or
     * setState is applied to it.
     */
    public void setMenu(Menu menu) {
        mMenu = menu;
        init();

        if (mState != -1)
            updateActionBar(mState);
    }

    public void setActionBarListener(ActionBarListener listener) {
        mListener = listener;
    }

    /**
     * Records the state even when there is no custom view yet, so setMenu can apply it later.
     * STATE_MAIN recomputes which buttons fit and shows the bar. Any other state hides the four
     * labels, but not their backgrounds, and hides the bar.
     */
    private void updateActionBar(int state) {
        mState = state;
        if (mCustomMenu != null) {
            updateActionbarLayout();

            if (state == AppState.STATE_MAIN) {
                setUndoRedoVisibility();
                mActionBar.show();
            } else {
                mCustomMenu.findViewById(R.id.action_bar_undo).setVisibility(View.GONE);
                mCustomMenu.findViewById(R.id.action_bar_redo).setVisibility(View.GONE);
                mCustomMenu.findViewById(R.id.action_bar_save).setVisibility(View.GONE);
                mCustomMenu.findViewById(R.id.action_bar_share).setVisibility(View.GONE);
                mActionBar.hide();
            }

        }
    }

    /**
     * Turns the fit level into visibility for the bar views and the matching Menu items, so each
     * action is offered in exactly one place. Level 0 keeps all of them in the bar and hides the
     * menu items. Level 1 moves undo and redo to the menu and keeps save or share in the bar.
     * Level 2 moves everything to the menu.
     */
    public void setUndoRedoVisibility() {

        if (mServiceId == -1) {
            if (checkIfActionbarFit() == 0) {

                if (mCustomMenu != null) {
                    mCustomMenu.findViewById(R.id.action_bar_undo).setVisibility(View.VISIBLE);
                    mCustomMenu.findViewById(R.id.action_bar_redo).setVisibility(View.VISIBLE);
                    mCustomMenu.findViewById(R.id.action_bar_undo_bg).setVisibility(View.VISIBLE);
                    mCustomMenu.findViewById(R.id.action_bar_redo_bg).setVisibility(View.VISIBLE);
                    if (mShowSave) {
                        mCustomMenu.findViewById(R.id.action_bar_save).setVisibility(View.VISIBLE);
                        mCustomMenu.findViewById(R.id.action_bar_share).setVisibility(View.GONE);
                        mCustomMenu.findViewById(R.id.action_bar_save_bg)
                                .setVisibility(View.VISIBLE);
                        mCustomMenu.findViewById(R.id.action_bar_share_bg).setVisibility(View.GONE);
                    } else {
                        mCustomMenu.findViewById(R.id.action_bar_share).setVisibility(View.VISIBLE);
                        mCustomMenu.findViewById(R.id.action_bar_save).setVisibility(View.GONE);
                        mCustomMenu.findViewById(R.id.action_bar_save_bg).setVisibility(View.GONE);
                        mCustomMenu.findViewById(R.id.action_bar_share_bg)
                                .setVisibility(View.VISIBLE);
                    }
                }
                if (mMenu != null) {
                    mMenu.findItem(R.id.photoeditor_menu_undo).setVisible(false);
                    mMenu.findItem(R.id.photoeditor_menu_redo).setVisible(false);
                    mMenu.findItem(R.id.photoeditor_menu_save).setVisible(false);
                    mMenu.findItem(R.id.photoeditor_menu_share).setVisible(false);
                }

            }

            else if (checkIfActionbarFit() == 1) {
                if (mCustomMenu != null) {
                    mCustomMenu.findViewById(R.id.action_bar_undo).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_redo).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_undo_bg).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_redo_bg).setVisibility(View.GONE);
                    if (mShowSave) {
                        mCustomMenu.findViewById(R.id.action_bar_save).setVisibility(View.VISIBLE);
                        mCustomMenu.findViewById(R.id.action_bar_share).setVisibility(View.GONE);
                        mCustomMenu.findViewById(R.id.action_bar_save_bg)
                        .setVisibility(View.VISIBLE);
                        mCustomMenu.findViewById(R.id.action_bar_share_bg).setVisibility(View.GONE);

                    } else {
                        mCustomMenu.findViewById(R.id.action_bar_share).setVisibility(View.VISIBLE);
                        mCustomMenu.findViewById(R.id.action_bar_save).setVisibility(View.GONE);
                        mCustomMenu.findViewById(R.id.action_bar_save_bg).setVisibility(View.GONE);
                        mCustomMenu.findViewById(R.id.action_bar_share_bg)
                                .setVisibility(View.VISIBLE);
                    }
                }
                if (mMenu != null) {
                    mMenu.findItem(R.id.photoeditor_menu_undo).setVisible(true);
                    mMenu.findItem(R.id.photoeditor_menu_redo).setVisible(true);
                    mMenu.findItem(R.id.photoeditor_menu_save).setVisible(false);
                    mMenu.findItem(R.id.photoeditor_menu_share).setVisible(false);
                }

            } else {

                if (mCustomMenu != null) {
                    mCustomMenu.findViewById(R.id.action_bar_undo).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_redo).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_save).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_share).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_undo_bg).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_redo_bg).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_save_bg).setVisibility(View.GONE);
                    mCustomMenu.findViewById(R.id.action_bar_share_bg).setVisibility(View.GONE);

                }
                // At level 2, the menu shows save or share, whichever mShowSave picks.
                if (mMenu != null) {
                    mMenu.findItem(R.id.photoeditor_menu_undo).setVisible(true);
                    mMenu.findItem(R.id.photoeditor_menu_redo).setVisible(true);
                    if (mShowSave) {
                        mMenu.findItem(R.id.photoeditor_menu_save).setVisible(true);
                        mMenu.findItem(R.id.photoeditor_menu_share).setVisible(false);
                    } else {
                        mMenu.findItem(R.id.photoeditor_menu_share).setVisible(true);
                        mMenu.findItem(R.id.photoeditor_menu_save).setVisible(false);

                    }

                }
            }

        }

    }

    /**
     * A state counts as a sub-state when its low 8 bits are non-zero, or when it is one of the
     * listed editing states; effects counts only when mServiceId is -1. When the main part changes
     * and exactly one side is a sub-state, pending handler messages are cleared, the bar is
     * updated at once and its container is made visible. Example: old 0x0200 (not sub) to new
     * 0x0301 (sub) differ in upper bits and in sub status, so the direct update path runs.
     */
    @Override
    public void onStateChange(int newState, int oldState) {
        boolean isOldSub, isNewSub, ignore;
        isOldSub = ((oldState & 0xff) != 0);
        if (isOldSub == false) {
            isOldSub = oldState == AppState.STATE_ADJUSTMENT
                    || oldState == AppState.STATE_TONE
                    || (oldState == AppState.STATE_EFFECTS && mServiceId == -1)
                    || oldState == AppState.STATE_PORTRAIT;
        }
        isNewSub = ((newState & 0xff) != 0);
        if (isNewSub == false) {
            isNewSub = newState == AppState.STATE_ADJUSTMENT
                    || newState == AppState.STATE_TONE
                    || (newState == AppState.STATE_EFFECTS && mServiceId == -1)
                    || newState == AppState.STATE_PORTRAIT;
        }
        Log.i(TAG, "isOldSub, isNewSub: " + isOldSub + "," + isNewSub);

        // Same main state (upper bits): only remember the new state
        ignore = ((oldState & ~0xff) == (newState & ~0xff));

        if (ignore == false) {
            if (isOldSub != isNewSub) {

                // Clears any pending hide or show step so a late message cannot undo this
                // immediate update.
                mHandler.removeCallbacksAndMessages(null);
                mTmpState = newState;
                updateActionBar(mTmpState);
                if (mActionBar != null)
                    show();

            } else {

                updateActionBar(newState);
            }

        } else {
            mState = newState;
        }
    }

    /**
     * The share background's enabled flag controls clicks. When button shapes are off, the label
     * is also dimmed to 0.4 alpha when disabled and 0.95 when enabled, with a 2 px outline shadow.
     * The share menu item is enabled to match.
     */
    public void enableShareVia(boolean enable) {
        if (mCustomMenu != null) {
            mCustomMenu.findViewById(R.id.action_bar_share_bg).setEnabled(enable);

            TextView share = (TextView) mCustomMenu.findViewById(R.id.action_bar_share);
            if (share != null && !Utils.isButtonBackgroundShown(mContext)) {
                share.setAlpha(enable ? 0.95F : 0.4F);
                share.setShadowLayer(2.0F, 0.0F, 0.0F, mContext.getResources().getColor(R.color.text_outside_stroke));
            } 
			
        }
        if (mMenu != null)
            mMenu.findItem(R.id.photoeditor_menu_share).setEnabled(enable);
    }

    /**
     * Mirrors enableShareVia for the save button and the save menu item.
     */
    public void enableSave(boolean enable) {
        if (mCustomMenu != null) {
            mCustomMenu.findViewById(R.id.action_bar_save_bg).setEnabled(enable);
            TextView save = (TextView) mCustomMenu.findViewById(R.id.action_bar_save);
            if (save != null && !Utils.isButtonBackgroundShown(mContext)) {
                save.setAlpha(enable ? 0.95F : 0.4F);
                save.setShadowLayer(2.0F, 0.0F, 0.0F, mContext.getResources().getColor(R.color.text_outside_stroke));
            } 
        }
        if (mMenu != null)
            mMenu.findItem(R.id.photoeditor_menu_save).setEnabled(enable);
    }

    /**
     * At fit level 2 the bar holds no save label, so only the flag changes. Otherwise the label is
     * updated directly first. The fit check uses the previous mShowSave, since the flag is
     * assigned afterwards. Re-applying a known state then lets setUndoRedoVisibility redistribute
     * the buttons in STATE_MAIN.
     */
    public void setSaveVisibility(int visible) {

        if (checkIfActionbarFit() != 2 && mCustomMenu != null) {
            mCustomMenu.findViewById(R.id.action_bar_save).setVisibility(visible);
        }

        mShowSave = (visible == View.VISIBLE);
        if (mState != -1)
            updateActionBar(mState);
    }

    /**
     * Like setSaveVisibility, the fit level here is computed with the old value of mShowSave.
     */
    public void setShareViaVisibility(int visible) {

        if (checkIfActionbarFit() != 2 && mCustomMenu != null) {
            mCustomMenu.findViewById(R.id.action_bar_share).setVisibility(visible);
        }
        // Showing share means hiding save, so mShowSave is the inverse of the requested share
        // visibility.
        mShowSave = (visible != View.VISIBLE);
        if (mState != -1)
            updateActionBar(mState);
    }

    /**
     * The menu item is updated without a null check, so setMenu must have supplied a non-null Menu
     * before any call once the custom view exists. The undo shadow uses a different colour
     * resource from save and share.
     */
    public void enableUndo(boolean enable) {
        if (mCustomMenu != null)
        {
        	mCustomMenu.findViewById(R.id.action_bar_undo_bg).setEnabled(enable);
        	mMenu.findItem(R.id.photoeditor_menu_undo).setEnabled(enable);
        	TextView undo = (TextView) mCustomMenu.findViewById(R.id.action_bar_undo);
        	if (undo != null && !Utils.isButtonBackgroundShown(mContext)) {
        		undo.setAlpha(enable ? 0.95F : 0.4F);
        		undo.setShadowLayer(2.0F, 0.0F, 0.0F, mContext.getResources().getColor(R.color.stroke_text_color));
        	}
        }
    }

    /**
     * Same rules as enableUndo, applied to redo and its menu item.
     */
    public void enableRedo(boolean enable) {
        if (mCustomMenu != null)
        {
        	mCustomMenu.findViewById(R.id.action_bar_redo_bg).setEnabled(enable);
        	mMenu.findItem(R.id.photoeditor_menu_redo).setEnabled(enable);
        	TextView redo = (TextView) mCustomMenu.findViewById(R.id.action_bar_redo);
        	if (redo != null && !Utils.isButtonBackgroundShown(mContext)) {
        		redo.setAlpha(enable ? 0.95F : 0.4F);
        		redo.setShadowLayer(2.0F, 0.0F, 0.0F, mContext.getResources().getColor(R.color.stroke_text_color));
        	}
        }
    }

    /**
     * Returning false leaves the item unconsumed, so the platform's normal menu handling still
     * runs after the listener.
     */
    @Override
    public boolean onMenuItemClick(android.view.MenuItem item) {
        if (mListener != null)
            mListener.onMenuClicked(item.getItemId());
        return false;
    }

    /**
     * Passes the clicked view's id, so the listener must handle both these bar ids and the menu
     * item ids.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null)
            mListener.onMenuClicked(v.getId());
    }

    /**
     * Requires init to have run, since mCustomMenu is used without a check; returns true only for
     * a done view that is both visible and enabled.
     */
    public boolean isDoneEnabled() {
        View done = mCustomMenu.findViewById(R.id.action_bar_done);
        return done.getVisibility() == View.VISIBLE && done.isEnabled();
    }

    /**
     * A layer of 0 hides a showing bar. A positive layer shows a hidden bar, but only if the
     * listener reports its menu as shown; reaching that check requires a listener. STATE_MAIN then
     * refreshes the buttons.
     */
    public void update(int state, int layer) {
        if (mCustomMenu != null) {
            ActionBar ab = ((Activity) mContext).getActionBar();
            if (ab.isShowing() && layer == 0)
                ab.hide();
            else if (ab.isShowing() == false && layer > 0 && mListener.isMenuShown())
                ab.show();
            if (state == AppState.STATE_MAIN)
                updateActionBar(state);
        }
    }

    /**
     * Returning true consumes the long press, so no click is delivered after it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (mListener != null)
            mListener.onMenuLongClicked(v.getId());
        return true;
    }

    /**
     * Must follow onTouch, which created popupWindow. The tag stored on the popup text says which
     * action it offered. Undo-all is forwarded as a long click on the undo button and redo-all as
     * one on the redo button, so the listener handles both the same way as a long press.
     */
    public void handlePopupClick() {
        popupWindow.dismiss();
        if (((Integer) ((TextView) (popupWindow.getContentView()).findViewById(R.id.popupTxt))
                .getTag()) == R.string.undoall) {
            if (mListener != null)
                mListener.onMenuLongClicked(R.id.action_bar_undo_bg);

        } else if (((Integer) ((TextView) (popupWindow.getContentView()).findViewById(R.id.popupTxt))
                .getTag()) == R.string.redoall) {
            if (mListener != null)
                mListener.onMenuLongClicked(R.id.action_bar_redo_bg);
        }
        popupWindow = null;
    }
    
	/**
	 * Only registered in desktop mode. A secondary-button press on undo or redo opens a focusable
	 * 70 by 30 px popup at a fixed position offered under Gravity.TOP. It stores the chosen string
	 * id as the tag that handlePopupClick reads back. Returning true consumes that press. All
	 * other events return false, so ordinary clicks and long clicks still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View popupView;
		if (v.getId() == R.id.action_bar_undo_bg && event.getButtonState() == MotionEvent.BUTTON_SECONDARY
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.screen_popup, null);
			// create the popup window
			popupWindow = new PopupWindow(popupView, 70, 30, true);
			((TextView) (popupWindow.getContentView()).findViewById(R.id.popupTxt)).setText(R.string.undoall);
			((TextView) (popupWindow.getContentView()).findViewById(R.id.popupTxt))
					.setTag(Integer.valueOf(R.string.undoall));
			// The popup is anchored to its own inflated view, only to reach that view's window
			// token when placing the popup.
			popupWindow.showAtLocation(popupView, Gravity.TOP, 755, 95);
			return true;
		} else if (v.getId() == R.id.action_bar_redo_bg && event.getButtonState() == MotionEvent.BUTTON_SECONDARY
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.screen_popup, null);
			popupWindow = new PopupWindow(popupView, 70, 30, true);
			((TextView) (popupWindow.getContentView()).findViewById(R.id.popupTxt)).setText(R.string.redoall);
			((TextView) (popupWindow.getContentView()).findViewById(R.id.popupTxt))
					.setTag(Integer.valueOf(R.string.redoall));
			popupWindow.showAtLocation(popupView, Gravity.TOP, 810, 95);
			return true;
		}
		else
			return false;
	}

    /**
     * Reloads the bar labels and menu titles in the new language and re-applies content
     * descriptions. Widths are then measured again, because translated labels can change the fit
     * level. The buttons are only redistributed in STATE_MAIN or before any state, since other
     * states keep them hidden. Requires both the custom view and the menu.
     */
    public void onLanguageChanged() {
        ((TextView) mCustomMenu.findViewById(R.id.action_bar_undo)).setText(R.string.undo);
        ((TextView) mCustomMenu.findViewById(R.id.action_bar_redo)).setText(R.string.redo);
        ((TextView) mCustomMenu.findViewById(R.id.action_bar_save)).setText(R.string.save);
        ((TextView) mCustomMenu.findViewById(R.id.action_bar_share)).setText(R.string.share);
        ((TextView) mCustomMenu.findViewById(R.id.action_bar_more)).setText(R.string.more);
        mMenu.findItem(R.id.photoeditor_menu_undo).setTitle(R.string.undo);
        mMenu.findItem(R.id.photoeditor_menu_redo).setTitle(R.string.redo);
        mMenu.findItem(R.id.photoeditor_menu_save).setTitle(R.string.save);
        mMenu.findItem(R.id.photoeditor_menu_share).setTitle(R.string.share);
        setContentDescriptionForActionBarItems();
        calculateActionbarItemWidth();
        if ((mState == AppState.STATE_MAIN) || (mState == -1)) {
            setUndoRedoVisibility();
        }
    }

    /**
     * Records the state without touching any view; the next setMenu, setSaveVisibility or
     * setShareViaVisibility applies it.
     */
    public void setState(int state) {
        mState = state;
    }

    /**
     * Re-applies the dimension-based text size in pixels and the side padding to each label. It
     * sizes the back arrow and its container as squares and pads the end of the save/share group.
     * Only afterwards does it cap huge fonts, measure the widths again, restyle the backgrounds
     * and redistribute the buttons, so that the fit level reflects the new sizes.
     */
    public void updateLayout() {
        int distance = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_text_padding);
        if (mCustomMenu != null) {
            TextView undoView = (TextView) mCustomMenu.findViewById(R.id.action_bar_undo);
            undoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_text_size));
            undoView.setPadding(distance, undoView.getPaddingTop(), distance, undoView.getPaddingBottom());
            TextView redoView = (TextView) mCustomMenu.findViewById(R.id.action_bar_redo);
            redoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_text_size));
            redoView.setPadding(distance, redoView.getPaddingTop(), distance, redoView.getPaddingBottom());
            TextView saveView = (TextView) mCustomMenu.findViewById(R.id.action_bar_save);
            saveView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_text_size));
            saveView.setPadding(distance, saveView.getPaddingTop(), distance, saveView.getPaddingBottom());
            TextView moreView = (TextView) mCustomMenu.findViewById(R.id.action_bar_more);
            moreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_text_size));
            moreView.setPadding(distance, moreView.getPaddingTop(), distance, moreView.getPaddingBottom());
            TextView shareView = (TextView) mCustomMenu.findViewById(R.id.action_bar_share);
            shareView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_text_size));
            shareView.setPadding(distance, shareView.getPaddingTop(), distance, shareView.getPaddingBottom());
            View returnArrow = mCustomMenu.findViewById(R.id.imview_return);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) returnArrow.getLayoutParams();
            params.width = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_back_width);
            params.height = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_back_width);
            mCustomMenu.findViewById(R.id.save_share_layout)
                    .setPadding(0, 0, distance, 0);

            View returnLayout = (View) mCustomMenu.findViewById(R.id.imview_return).getParent();
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)returnLayout.getLayoutParams();
            params1.width = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_return_layout_width);
            params1.height = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_return_layout_width);
        }
        controlTextSize();
        calculateActionbarItemWidth();
        setButtonBackgrounds();
        setUndoRedoVisibility();
    }

    /**
     * Makes the container of the Toolbar holding the custom view visible, instead of calling
     * ActionBar.show. The custom view's parent must be a Toolbar, or the cast throws.
     */
    public void show() {
        View customView = mActionBar.getCustomView();
        Toolbar toolBar = (Toolbar) customView.getParent();
        ((View) toolBar.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Counterpart of show: sets that same container to GONE so it takes no layout space.
     */
    public void hide() {
        View customView = mActionBar.getCustomView();
        Toolbar toolBar = (Toolbar) customView.getParent();
        ((View) toolBar.getParent()).setVisibility(View.GONE);

    }

}
