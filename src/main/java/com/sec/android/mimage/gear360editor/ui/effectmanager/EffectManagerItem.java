/*
 * Holds one effect's id, display name, on/off state and thumbnail for the effect manager list. The
 * adapter shows the name, thumbnail and state, and flips the state in place when the user toggles
 * the effect.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.graphics.Bitmap;

public class EffectManagerItem {

    private int mId;
    private String mEffectName;
    private boolean state;
    private Bitmap mThumbnail;

    public EffectManagerItem(int id, String EffectName, boolean state) {
        this.mId = id;
        this.mEffectName = EffectName;
        this.state = state;
    }

    /**
     * The name and thumbnail stay null until their setters are called.
     */
    public EffectManagerItem(int id, boolean state) {
        this.mId = id;
        this.state = state;
    }

    public int getId() {
        return this.mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getEffectName() {
        return this.mEffectName;
    }

    public void setEffectName(String EffectName) {
        this.mEffectName = EffectName;
    }

    public boolean getState() {
        return this.state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public Bitmap getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(Bitmap thumbnailBitmap) {
        this.mThumbnail = thumbnailBitmap;
    }
}
