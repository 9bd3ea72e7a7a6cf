/*
 * Carries one heart-rate value and its time to a service as a Parcelable. writeToParcel writes
 * time as a long and then hr as an int, and the Parcel constructor, reached through CREATOR, reads
 * them back in that order.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 传给Service的心率值
 */

public class HeartRateTransferBean implements Parcelable {
    public static final Creator<HeartRateTransferBean> CREATOR = new Creator<HeartRateTransferBean>() {
        @Override
        public HeartRateTransferBean createFromParcel(Parcel in) {
            return new HeartRateTransferBean(in);
        }

        @Override
        public HeartRateTransferBean[] newArray(int size) {
            return new HeartRateTransferBean[size];
        }
    };
    private long time;
    private int hr;

    public HeartRateTransferBean() {
    }

    /**
     * Reading hr before time would misalign the long and the int and yield wrong values for both.
     */
    public HeartRateTransferBean(Parcel in) {
        time = in.readLong();
        hr = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getHr() {
        return hr;
    }

    public long getTime() {
        return time;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(hr);
    }
}
