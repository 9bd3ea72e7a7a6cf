/*
 * Holds the targets and switches for a workout: target time in minutes, calories, distance, and
 * three on/off settings stored as ints. A fresh instance starts at 10 minutes, 100 calories and
 * distance 1, with every switch set to 1. It is Parcelable, and six ints are written and read in
 * the same order: time, calorie, distance, vibration, screen-on, then auto-pause.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

public class SportTargetBean implements Parcelable{
    /**目标时间：分钟*/
    private int time = 10;
    /**目标卡路里：卡路里*/
    private int calorie = 100;
    /**目标里程：公里/英里*/
    private int distance = 1;
    /**是否开启震动*/
    private int isVibrator = 1;
    /**是否开启屏幕常亮*/
    private int isScreenLight = 1;
    /**是否开启自动暂停*/
    private int isAutoPause = 1;

    public SportTargetBean() {
    }

    /**
     * The reads follow the order of writeToParcel. Because all six values are ints, a swap would
     * not fail; it would silently move values between fields.
     */
    public SportTargetBean(Parcel in) {
        time = in.readInt();
        calorie = in.readInt();
        distance = in.readInt();
        isVibrator = in.readInt();
        isScreenLight = in.readInt();
        isAutoPause = in.readInt();
    }

    /**
     * Android looks this field up by its name to rebuild a SportTargetBean from a parcel.
     */
    public static final Creator<SportTargetBean> CREATOR = new Creator<SportTargetBean>() {
        @Override
        public SportTargetBean createFromParcel(Parcel in) {
            return new SportTargetBean(in);
        }

        @Override
        public SportTargetBean[] newArray(int size) {
            return new SportTargetBean[size];
        }
    };

    /**
     * Returns the stored int rather than a boolean. setAutoPause accepts any int, so a value other
     * than 0 or 1 comes back unchanged.
     */
    public int isAutoPause() {
        return isAutoPause;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getDistance() {
        return distance;
    }

    public int getTime() {
        return time;
    }

    /**
     * Returns the raw int switch as stored; no value is mapped to true or false here.
     */
    public int isScreenLight() {
        return isScreenLight;
    }

    /**
     * The vibration switch comes back as its stored int, following the same 0/1 convention as the
     * other switches.
     */
    public int isVibrator() {
        return isVibrator;
    }

    /**
     * 0:关闭 1:开启
     */
    public void setAutoPause(int autoPause) {
        isAutoPause = autoPause;

    }

    /**
     * @param calorie 单位卡路里
     */
    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    /**
     * @param distance 单位公里或英里
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * 0:关闭 1:开启
     */
    public void setScreenLight(int screenLight) {
        isScreenLight = screenLight;

    }

    /**
     * @param time 单位分钟
     */
    public void setTime(int time) {
        this.time = time;
    }

    /**
     * 0:关闭 1:开启
     */
    public void setVibrator(int vibrator) {
        isVibrator = vibrator;

    }

    @Override
    public String toString() {
        return "SportTargetBean{" +
                "time=" + time +
                ", calorie=" + calorie +
                ", distance=" + distance +
                ", isVibrator=" + isVibrator +
                ", isScreenLight=" + isScreenLight +
                ", isAutoPause=" + isAutoPause +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the six ints in the order the Parcel constructor reads them, with time first and
        // isAutoPause last.
        dest.writeInt(time);
        dest.writeInt(calorie);
        dest.writeInt(distance);
        dest.writeInt(isVibrator);
        dest.writeInt(isScreenLight);
        dest.writeInt(isAutoPause);
    }
}
