/*
 * Carries a dial's type and pixel size and can be passed between Android components as a
 * Parcelable. writeToParcel writes dialType, width and height as three ints, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 表盘信息
 */

public class DialInfoBean implements Parcelable {
    /**
     * CREATOR is the static field that the Android Parcelable mechanism looks up to rebuild
     * instances.
     */
    public static final Creator<DialInfoBean> CREATOR = new Creator<DialInfoBean>() {
        @Override
        public DialInfoBean createFromParcel(Parcel in) {
            return new DialInfoBean(in);
        }

        @Override
        public DialInfoBean[] newArray(int size) {
            return new DialInfoBean[size];
        }
    };

    private int dialType = 0;
    /**
     * A new bean starts at 460 by 460 pixels with dialType 0.
     */
    private int width = 460;
    private int height = 460;

    public DialInfoBean() {
    }

    /**
     * The read order must match writeToParcel exactly, because swapping two reads would silently
     * exchange width and height.
     */
    public DialInfoBean(Parcel in) {
        dialType = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the bean holds no file descriptors.
        return 0;
    }

    public int getDialType() {
        return dialType;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }


    public void setDialType(int dialType) {
        this.dialType = dialType;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dialType);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public String toString() {
        return "DialInfoBean{" +
                "dialType=" + dialType +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
