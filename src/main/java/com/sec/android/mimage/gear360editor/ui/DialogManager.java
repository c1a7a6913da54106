/*
 * Shows one modal alert dialog at a time, chosen by an integer id, and passes its button presses
 * to a DialogListener supplied by the caller. show() stores the id and listener, then showDialog()
 * builds the AlertDialog for that id, keeps it in mCurrDialog and shows it. onLanguageChanged()
 * and dismiss() act on that stored dialog. Three shared click listeners turn button presses into
 * onOk, onCancel or onOther(DIALOG_ACTION_NO), while the save-as dialog sends the typed file name
 * to onOther. After a dialog is built, its button colors and, on some devices, its message size
 * are adjusted.
 */
package com.sec.android.mimage.gear360editor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.util.Utils;

import java.util.ArrayList;

public class DialogManager {

    /**
     * Ids accepted by show(); an id with no case in showDialog() builds no new dialog.
     */
    public static final int DIALOG_ID_EXIT_CONFIRMATION = 1;
    public static final int DIALOG_ID_SAVE_AS = 6;
    public static final int DIALOG_ID_UNDO_ALL = 7;
    public static final int DIALOG_ID_REDO_ALL = 8;
    public static final int DIALOG_ID_SAVE_DISCARD_EXIT = 10;
    public static final int DIALOG_ID_SAVE_DISCARD_EXIT_ON_LAUNCH_MODE = 11;

    /**
     * Payload the 'no' or discard buttons pass to onOther; it is an Integer, while the save-as
     * file name arrives through onOther as a String.
     */
    public static final int DIALOG_ACTION_NO = 1;

    private Context mContext;
    /**
     * Id from the last show(), kept so onLanguageChanged() can rebuild the same dialog.
     */
    private int mCurrDialogId;
    /**
     * Emptied at the start of every show(); public, so other classes can reach it directly.
     */
    public ArrayList<Object> mDialogInputs = new ArrayList<Object>();
    /**
     * Read only when a button is pressed, not when the dialog is built, so each press goes to the
     * listener from the most recent show().
     */
    private DialogListener mDialogListener;
    /**
     * Last dialog built by showDialog(); dismiss() and onLanguageChanged() act on it only while it
     * is showing.
     */
    private Dialog mCurrDialog;

    /**
     * Positive button of every dialog except save-as; reports onOk.
     */
    private DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            if (mDialogListener != null) {
                mDialogListener.onOk();
            }
        }
    };

    /**
     * Used by the exit dialog's negative button and by the neutral Cancel buttons; reports
     * onCancel.
     */
    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            if (mDialogListener != null) {
                mDialogListener.onCancel();
            }
        }
    };

    /**
     * Negative button of the undo-all, redo-all and both save/discard dialogs; it reports
     * onOther(DIALOG_ACTION_NO) rather than onCancel, even where the button is labelled Cancel, as
     * in undo-all and redo-all.
     */
    private DialogInterface.OnClickListener mNoListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            if (mDialogListener != null) {
                mDialogListener.onOther(DIALOG_ACTION_NO);
            }
        }
    };

    /**
     * The context styles every dialog; for DIALOG_ID_SAVE_DISCARD_EXIT it must be an Activity,
     * because that case casts it to check isFinishing().
     */
    public DialogManager(Context context) {
        mContext = context;
    }

    /**
     * The id and listener must be stored before showDialog() runs, because it reads both fields.
     */
    public void show(int dialogId, DialogListener dialogListener) {
        mDialogInputs.clear();
        mDialogListener = dialogListener;

        mCurrDialogId = dialogId;

        showDialog();
    }

    public void onLanguageChanged() {
        // Dismiss and recreate the dialog so its texts follow the new locale
        if (mCurrDialog != null && mCurrDialog.isShowing()) {
            mCurrDialog.dismiss();
            // Rebuilds from mCurrDialogId; the listener stays the one given to the last show().
            showDialog();
        }
    }

    public void dismiss() {
        if (mCurrDialog != null && mCurrDialog.isShowing()) {
            mCurrDialog.dismiss();
        }
    }

    /**
     * Builds the dialog for mCurrDialogId, replaces mCurrDialog with it and shows it, then
     * restyles the buttons of the result.
     */
    private void showDialog() {
        switch (mCurrDialogId) {
            case DIALOG_ID_EXIT_CONFIRMATION:
                AlertDialog.Builder builder_exit_cfm = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.app_name)
                        .setMessage("Are you sure you want to exit ?")
                        .setPositiveButton(R.string.ok, mOkListener)
                        .setNegativeButton(R.string.cancel, mCancelListener);
                mCurrDialog = builder_exit_cfm.create();
                mCurrDialog.show();
                break;

            case DIALOG_ID_SAVE_AS:
                // Placed in the dialog through setView; final so the OK handler can read the text
                // when the button is pressed.
                final EditText ed = new EditText(mContext);
                AlertDialog.Builder builder_save_as = new AlertDialog.Builder(mContext,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).setTitle("Save As")
                        .setMessage("Enter File Name")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The text is read when OK is pressed and reaches the listener as
                                // a String through onOther.
                                mDialogListener.onOther(ed.getText().toString());
                            }
                        });
                builder_save_as.setView(ed);
                mCurrDialog = builder_save_as.create();
                mCurrDialog.show();
                break;

            case DIALOG_ID_UNDO_ALL:
                AlertDialog.Builder builder_undoall = new AlertDialog.Builder(mContext,
                        R.style.PE360DialogTheme)
                        .setMessage(R.string.clear_all_changes)
                        .setPositiveButton(R.string.undoall, mOkListener)
                        .setNegativeButton(R.string.cancel, mNoListener);
                mCurrDialog = builder_undoall.create();
                mCurrDialog.show();
                break;

            case DIALOG_ID_REDO_ALL:
                AlertDialog.Builder builder_redoall = new AlertDialog.Builder(mContext,
                        R.style.PE360DialogTheme)
                        .setMessage(R.string.redo_all_changes)
                        .setPositiveButton(R.string.redoall, mOkListener)
                        .setNegativeButton(R.string.cancel, mNoListener);
                mCurrDialog = builder_redoall.create();
                mCurrDialog.show();
                break;

            case DIALOG_ID_SAVE_DISCARD_EXIT:
                AlertDialog.Builder builder_save_discard =
                        new AlertDialog.Builder(mContext, R.style.PE360DialogTheme)
                        .setMessage(R.string.save_your_changes_or_discard_them)
                        .setPositiveButton(R.string.save, mOkListener)
                        .setNegativeButton(R.string.discard, mNoListener)
                        .setNeutralButton(R.string.cancel, mCancelListener);
                mCurrDialog = builder_save_discard.create();
                // The dialog is still created and stored when the Activity is finishing, but it is
                // not shown, so a later dismiss() leaves it alone.
                if(!((Activity) mContext).isFinishing()) {
                    mCurrDialog.show();
                }
                break;

            case DIALOG_ID_SAVE_DISCARD_EXIT_ON_LAUNCH_MODE:
                AlertDialog.Builder builder_save_discard_launch =
                    new AlertDialog.Builder(mContext,
                                            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setMessage(R.string.alert_dialog_want_to_save_before_open)
                    .setPositiveButton(R.string.yes, mOkListener)
                    .setNegativeButton(R.string.no, mNoListener)
                    .setNeutralButton(R.string.cancel, mCancelListener);
                mCurrDialog = builder_save_discard_launch.create();
                mCurrDialog.show();
                break;
        }

        // Without an installed theme, or on A9 devices, the button text colors are set explicitly.
        if (!Utils.isThemeInstalled(mContext) || Utils.isA9Device()) {
            if (Utils.isA9Device()) {
                TextView message = (TextView) mCurrDialog.findViewById(android.R.id.message);
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            }
            // getButton returns null for a button the dialog lacks; save-as has only a positive
            // button and the exit and undo/redo dialogs have no neutral one, hence each null
            // check.
            Button b_pos = ((AlertDialog) mCurrDialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (b_pos != null) {
                b_pos.setTextColor(mContext.getResources().getColor(
                        R.color.winset_button_text_color_orange));
            }
            Button b_neu = ((AlertDialog) mCurrDialog).getButton(DialogInterface.BUTTON_NEUTRAL);
            if (b_neu != null) {
                b_neu.setTextColor(mContext.getResources().getColor(
                        R.color.winset_button_text_color_orange));
            }
            Button b_neg = ((AlertDialog) mCurrDialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            if (b_neg != null) {
                b_neg.setTextColor(mContext.getResources().getColor(
                        R.color.winset_button_text_color_orange));
            }
        }
    }

    /**
     * Callback contract for the buttons: onOk for the confirming button, onCancel for cancel, and
     * onOther for all else, with DIALOG_ACTION_NO or the save-as file name as payload.
     */
    public interface DialogListener {
        public void onOk();

        public void onCancel();

        public void onOther(Object obj);
    }
}
