/*
 * An immutable X:Y pair of floats that can travel in an Intent or Bundle as a Parcelable. The
 * parcel carries X then Y, and the Parcel constructor reads them in that order, so it and
 * writeToParcel must change together.
 */
package com.gallanor.xprint.widget.ucrop.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One crop ratio option, X:Y, handed over in an intent.
 */
public class AspectRatio implements Parcelable {

    private final float mAspectRatioX;
    private final float mAspectRatioY;

    public AspectRatio(float aspectRatioX, float aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
    }

    protected AspectRatio(Parcel in) {
        mAspectRatioX = in.readFloat();
        mAspectRatioY = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mAspectRatioX);
        dest.writeFloat(mAspectRatioY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this by the name CREATOR when unparcelling, so it has to stay public static
     * with this name.
     */
    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel in) {
            return new AspectRatio(in);
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };

    public float getAspectRatioX() {
        return mAspectRatioX;
    }

    public float getAspectRatioY() {
        return mAspectRatioY;
    }
}
