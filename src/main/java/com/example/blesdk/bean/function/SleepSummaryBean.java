/*
 * Holds a sleep summary as three minute counts, for total, deep and light sleep, and makes it
 * Parcelable. writeToParcel and the Parcel constructor use the same order: total, then deep, then
 * shallow. The only constructor reads from a Parcel, which is how CREATOR rebuilds an instance.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 睡眠概要数据
 * 包含睡眠的基本统计信息，如总时长、深睡时长、浅睡时长等
 */
public class SleepSummaryBean implements Parcelable {
    /**总睡眠时间，单位分钟*/
    private int totalDuration;
    /**深度睡眠时间，单位分钟*/
    private int deepSleepDuration;
    /**浅度睡眠时间，单位分钟*/
    private int shallowSleepDuration;


    /**
     * Each readInt has to match the position of the matching writeInt in writeToParcel. Swapping
     * the deep and shallow reads, for example, would quietly exchange those two durations.
     */
    public SleepSummaryBean(Parcel in) {
        totalDuration = in.readInt();
        deepSleepDuration = in.readInt();
        shallowSleepDuration = in.readInt();
    }

    public int getDeepSleepDuration() {
        return deepSleepDuration;
    }

    public int getShallowSleepDuration() {
        return shallowSleepDuration;
    }

    /**
     * The three durations are stored independently, and the total is not computed from the other
     * two. With 120 minutes deep and 240 minutes shallow, the total is whatever setTotalDuration
     * last received, not necessarily 360.
     */
    public int getTotalDuration() {
        return totalDuration;
    }

    public void setDeepSleepDuration(int deepSleepDuration) {
        this.deepSleepDuration = deepSleepDuration;
    }

    public void setShallowSleepDuration(int shallowSleepDuration) {
        this.shallowSleepDuration = shallowSleepDuration;
    }

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }

    /**
     * Android looks up this field by its name to rebuild a SleepSummaryBean from a parcel.
     */
    public static final Creator<SleepSummaryBean> CREATOR = new Creator<SleepSummaryBean>() {
        @Override
        public SleepSummaryBean createFromParcel(Parcel in) {
            return new SleepSummaryBean(in);
        }

        @Override
        public SleepSummaryBean[] newArray(int size) {
            return new SleepSummaryBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalDuration);
        dest.writeInt(deepSleepDuration);
        dest.writeInt(shallowSleepDuration);
    }
}
