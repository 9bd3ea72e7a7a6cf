/*
 * Carries aerobic exercise settings as nine int fields that can be set one by one or rebuilt from
 * an Android Parcel. writeToParcel and the Parcel constructor move the same nine values in one
 * fixed order. CREATOR lets the framework call that constructor when unparceling. Setters store
 * any int unchanged; nothing here checks hours, minutes or heart-rate bounds.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 有氧运动设置
 */
public class AerobicExerciseBean implements Parcelable {

    /**
     * 小时
     */
    private int exerciseHour;
    /**
     * 分钟
     */
    private int exerciseMinute;
    /**
     * 心率下限
     */
    private int lowerHeartRate;
    /**
     * 心率上限
     */
    private int upperHeartRate;
    /**
     * 心率低于下限持续时间
     */
    private int lowerHeartRateDuration;
    /**
     * 心率低于下限震动次数
     */
    private int lowerHeartRateVibrationCount;
    /**
     * 心率上升到上限持续时间
     */
    private int upperHeartRateDuration;
    /**
     * 心率上升到上限震动次数
     */
    private int upperHeartRateVibrationCount;
    /**
     * 持续时间
     */
    private int duration;

    /**
     * Leaves every field at 0 until the setters are called.
     */
    public AerobicExerciseBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The Parcel holds only
     * untagged ints, so swapping two reads would silently put, say, the upper heart rate into the
     * lower one.
     */
    public AerobicExerciseBean(Parcel in) {
        exerciseHour = in.readInt();
        exerciseMinute = in.readInt();
        lowerHeartRate = in.readInt();
        upperHeartRate = in.readInt();
        lowerHeartRateDuration = in.readInt();
        lowerHeartRateVibrationCount = in.readInt();
        upperHeartRateDuration = in.readInt();
        upperHeartRateVibrationCount = in.readInt();
        duration = in.readInt();
    }

    /**
     * Framework hook used when unparceling: it delegates to the Parcel constructor, and newArray
     * only allocates an array of nulls of the given size.
     */
    public static final Creator<AerobicExerciseBean> CREATOR = new Creator<AerobicExerciseBean>() {
        @Override
        public AerobicExerciseBean createFromParcel(Parcel in) {
            return new AerobicExerciseBean(in);
        }

        @Override
        public AerobicExerciseBean[] newArray(int size) {
            return new AerobicExerciseBean[size];
        }
    };

    public int getDuration() {
        return duration;
    }

    public int getExerciseHour() {
        return exerciseHour;
    }

    public int getExerciseMinute() {
        return exerciseMinute;
    }

    public int getLowerHeartRate() {
        return lowerHeartRate;
    }

    public int getLowerHeartRateDuration() {
        return lowerHeartRateDuration;
    }

    public int getLowerHeartRateVibrationCount() {
        return lowerHeartRateVibrationCount;
    }

    public int getUpperHeartRate() {
        return upperHeartRate;
    }

    public int getUpperHeartRateDuration() {
        return upperHeartRateDuration;
    }

    public int getUpperHeartRateVibrationCount() {
        return upperHeartRateVibrationCount;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setExerciseHour(int exerciseHour) {
        this.exerciseHour = exerciseHour;
    }

    public void setExerciseMinute(int exerciseMinute) {
        this.exerciseMinute = exerciseMinute;
    }

    /**
     * Stored as given; no relation to upperHeartRate is enforced here.
     */
    public void setLowerHeartRate(int lowerHeartRate) {
        this.lowerHeartRate = lowerHeartRate;
    }

    public void setLowerHeartRateDuration(int lowerHeartRateDuration) {
        this.lowerHeartRateDuration = lowerHeartRateDuration;
    }

    public void setLowerHeartRateVibrationCount(int lowerHeartRateVibrationCount) {
        this.lowerHeartRateVibrationCount = lowerHeartRateVibrationCount;
    }

    public void setUpperHeartRate(int upperHeartRate) {
        this.upperHeartRate = upperHeartRate;
    }

    public void setUpperHeartRateDuration(int upperHeartRateDuration) {
        this.upperHeartRateDuration = upperHeartRateDuration;
    }

    public void setUpperHeartRateVibrationCount(int upperHeartRateVibrationCount) {
        this.upperHeartRateVibrationCount = upperHeartRateVibrationCount;
    }

    /**
     * Returns 0 because only ints are written, with no file descriptors inside.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nine ints in the fixed order the Parcel constructor reads them. A new field must be
     * added at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(exerciseHour);
        dest.writeInt(exerciseMinute);
        dest.writeInt(lowerHeartRate);
        dest.writeInt(upperHeartRate);
        dest.writeInt(lowerHeartRateDuration);
        dest.writeInt(lowerHeartRateVibrationCount);
        dest.writeInt(upperHeartRateDuration);
        dest.writeInt(upperHeartRateVibrationCount);
        dest.writeInt(duration);
    }
}
