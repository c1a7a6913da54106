package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.states.effects.Effects;
import com.sec.android.mimage.gear360editor.states.effects.EffectsDBHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lets the user re-order the effects by dragging and switch each one on or off. It shows the list
 * EffectsDBHelper keeps in its preferences, in that order, with thumbnails drawn from the image
 * open in the editor. Done stores the new order and flags there and returns RESULT_OK; Cancel and
 * Back return RESULT_CANCELED.
 */
public class EffectManagerActivity extends Activity {
    private static final String ACTION_RELOAD = "request_reload_effects_manager";
    private static final String ACTION_CANCEL = "request_cancel_effects_manager";

    private ButtonControlManager mButtonControlManager;
    private View mDoneBtn;

    /**
     * The editor asks this screen to reload when the effect list changes under it, and to close
     * when effects are turned off by ultra power saving. The editor's reload after this screen's
     * own Done can arrive while it is finishing; that one is ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }
            if (ACTION_RELOAD.equals(intent.getAction())) {
                recreate();
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effect_manager_layout);
        initActionBar();
        mButtonControlManager = new ButtonControlManager(this);
        mButtonControlManager.init(mDoneBtn);
        // The grid is placed again when its frame changes, unless a button is being dragged.
        ((ButtonControlLayout) findViewById(R.id.button_control_layout)).init(new ButtonControlLayout.LayoutCallback() {
            @Override
            public void onLayoutChange(int left, int top, int right, int bottom) {
                if (mButtonControlManager.getNullBtn() == null) {
                    mButtonControlManager.setButtonsPos();
                }
            }
        });
        loadButtons();
        IntentFilter filter = new IntentFilter(ACTION_RELOAD);
        filter.addAction(ACTION_CANCEL);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mButtonControlManager.destroy();
        super.onDestroy();
    }

    /**
     * Cancel and Done sit at the end of the action bar. Done stays disabled until a button is moved
     * or switched; the buttons enable it themselves.
     */
    private void initActionBar() {
        LinearLayout bar = new LinearLayout(this);
        Button cancel = new Button(this, null, android.R.attr.borderlessButtonStyle);
        cancel.setId(R.id.cancel);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button done = new Button(this, null, android.R.attr.borderlessButtonStyle);
        done.setId(R.id.done);
        done.setText(R.string.done);
        done.setEnabled(false);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        bar.addView(cancel);
        bar.addView(done);
        mDoneBtn = done;
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.effect_manager);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(bar, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * Adds one button per stored effect, leaving out id 6 as EffectsDBHelper does. Thumbnails and
     * names come from the editor's effects screen, which started this one; without it the buttons
     * show the effects' English names and no picture.
     */
    private void loadButtons() {
        AppManager appManager = PE360.getAppManager();
        Effects effects = appManager != null && !appManager.isExiting()
                && appManager.getCurrentState() instanceof Effects ? (Effects) appManager.getCurrentState() : null;
        Bitmap thumb = effects != null ? appManager.getImageData().getThumbnail() : null;
        int width = thumb != null ? thumb.getWidth() : 0;
        int height = thumb != null ? thumb.getHeight() : 0;
        int[] pixels = new int[width * height];
        if (thumb != null) {
            thumb.getPixels(pixels, 0, width, 0, 0, width, height);
        }
        try {
            JSONArray items = new JSONArray(getSharedPreferences(EffectsDBHelper.PREF, 0)
                    .getString(EffectsDBHelper.EFFECTS_INFO, "[]"));
            for (int i = 0; i < items.length(); i++) {
                int id = items.getJSONArray(i).getInt(0);
                if (id == 6) {
                    continue;
                }
                Bitmap icon = null;
                // GPU filters (ids up to 4097) need the platform filter engine, so they show the
                // image itself.
                if (thumb != null) {
                    icon = Bitmap.createBitmap(id <= 4097 ? pixels : effects.getThumbnail(id, pixels, width, height),
                            width, height, Bitmap.Config.ARGB_8888);
                }
                String name = effects != null ? effects.getEffectName(id) : Effects.getStringForLoggingApi(id);
                mButtonControlManager.addButton(id, i, icon, name, items.getJSONArray(i).getBoolean(1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (MyButtonInterface button : mButtonControlManager.getButtonList()) {
            ((MyButton) button).updateLayout();
        }
        mButtonControlManager.setButtonsPos();
    }

    /**
     * Writes the buttons' order and flags back as EffectsDBHelper reads them: [[id, enabled], ...].
     */
    private void save() {
        JSONArray items = new JSONArray();
        for (MyButtonInterface button : mButtonControlManager.getButtonList()) {
            if (button instanceof MyButton) {
                items.put(new JSONArray().put(((MyButton) button).getButtonId()).put(((MyButton) button).isChecked()));
            }
        }
        getSharedPreferences(EffectsDBHelper.PREF, 0).edit()
                .putString(EffectsDBHelper.EFFECTS_INFO, items.toString()).commit();
        setResult(RESULT_OK);
        finish();
    }
}
