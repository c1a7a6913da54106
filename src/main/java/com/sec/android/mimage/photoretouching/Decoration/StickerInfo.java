/*
 * Holds one sticker's placement (rotation angle, center, size), whether it is a GIF and its frame
 * count, its bitmap size, a type code, extra strings, a perspective flag and a point array, and
 * carries them through Android Parcels. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so both must change together. CREATOR is the entry point Android uses
 * to rebuild instances.
 */
package com.sec.android.mimage.photoretouching.Decoration;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StickerInfo implements Parcelable {

    private float mAngle;
    private float mCenterX;
    private float mCenterY;
    private float mWidth;
    private float mHeight;
    private float[] mPointArray;

    /**
     * Stored as 1 or 0 rather than boolean so it can be written with writeInt; isGif() maps it
     * back.
     */
    private int isGif;
    private int noOfFrames;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private int mType;
    private ArrayList<String> mExtras;

    private int isPerspectiveApplied;

    /**
     * extraList and pointArray must be non-null because both are iterated or measured. Both are
     * copied, so later changes to the caller's list or array do not reach this object.
     */
    public StickerInfo(float angle, float centerX, float centerY, float width, float height, boolean isGif, int noOfFrames, int bitmapWidth, int bitmapHeight, int type, ArrayList<String> extraList, boolean perspectiveApplied, float[] pointArray) {
        mAngle = angle;
        mCenterX = centerX;
        mCenterY = centerY;
        mWidth = width;
        mHeight = height;
        if (isGif) {
            this.isGif = 1;
        } else {
            this.isGif = 0;
        }
        this.noOfFrames = noOfFrames;
        mBitmapWidth = bitmapWidth;
        mBitmapHeight = bitmapHeight;
        mType = type;
        mExtras = new ArrayList<String>();
        for (String string : extraList) {
            mExtras.add(string);
        }
        isPerspectiveApplied = 0;
        if (perspectiveApplied) {
            isPerspectiveApplied = 1;
        }
        this.mPointArray = new float[pointArray.length];
        System.arraycopy(pointArray, 0, this.mPointArray, 0, pointArray.length);
    }

    protected StickerInfo(Parcel in) {
        mAngle = in.readFloat();
        mCenterX = in.readFloat();
        mCenterY = in.readFloat();
        mWidth = in.readFloat();
        mHeight = in.readFloat();
        isGif = in.readInt();
        noOfFrames = in.readInt();
        mBitmapWidth = in.readInt();
        mBitmapHeight = in.readInt();
        mType = in.readInt();
        mExtras = new ArrayList<String>();
        // Parcel.readFloatArray needs the destination length to equal the written length, so this
        // reader expects exactly 14 point values.
        mPointArray = new float[14];
        in.readStringList(mExtras);
        in.readFloatArray(mPointArray);
        isPerspectiveApplied = in.readInt();
    }

    /**
     * Returns a new two-element array on each call, so callers may modify it freely.
     */
    public float[] getCenter() {
        return new float[]{mCenterX, mCenterY};
    }

    public float[] getSize() {
        return new float[]{mWidth, mHeight};
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean isGif() {
        return isGif == 1;
    }

    public boolean isPerspectiveApplied() {
        return isPerspectiveApplied == 1;
    }
    public int getNoOfFrames() {
        return noOfFrames;
    }

    public int getBitmapWidth() {
        return mBitmapWidth;
    }

    public int getBitmapHeight() {
        return mBitmapHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return mType;
    }

    /**
     * Returns the internal list itself, unlike getCenter and getSize, so changes made by the
     * caller alter this object.
     */
    public ArrayList<String> getExtras() {
        return mExtras;
    }

    /**
     * Returns the internal array directly, so writes to it change what writeToParcel sends.
     */
    public float[] getPointArray() {
        return mPointArray;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mAngle);
        dest.writeFloat(mCenterX);
        dest.writeFloat(mCenterY);
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
        dest.writeInt(isGif);
        dest.writeInt(noOfFrames);
        dest.writeInt(mBitmapWidth);
        dest.writeInt(mBitmapHeight);
        dest.writeInt(mType);
        dest.writeStringList(mExtras);
        dest.writeFloatArray(mPointArray);
        dest.writeInt(isPerspectiveApplied);
    }

    public static final Creator<StickerInfo> CREATOR = new Creator<StickerInfo>() {
        @Override
        public StickerInfo createFromParcel(Parcel in) {
            return new StickerInfo(in);
        }

        @Override
        public StickerInfo[] newArray(int size) {
            return new StickerInfo[size];
        }
    };
}
