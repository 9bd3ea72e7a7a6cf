/*
 * Carries one snapshot of workout data and makes it Parcelable. The snapshot holds the elapsed
 * time as a long, plus steps, distance, calories, altitude, pressure, workout mode and current
 * pace as ints. This class fixes no units, and values are stored exactly as set. The Parcel
 * constructor reads the eight fields in the order writeToParcel writes them: first totalTime as a
 * long, then seven ints ending with currentPace.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

public class SportDataBean implements Parcelable {
    private long totalTime;
    private int step;
    private int distance;
    private int calorie;
    private int altitude;
    private int pressure;
    private int workMode; // 运动模式
    /***当前配速，也就是平常的跑步机中的配速*/
    private int currentPace;

    public SportDataBean() {
    }

    public SportDataBean(Parcel in) {
        // totalTime is the only long in the layout, so it has to be read first with readLong.
        // Reading it as an int would shift every field after it.
        totalTime = in.readLong();
        step = in.readInt();
        distance = in.readInt();
        calorie = in.readInt();
        altitude = in.readInt();
        pressure = in.readInt();
        workMode = in.readInt();
        // currentPace is read last, matching its position at the end of writeToParcel.
        currentPace = in.readInt();
    }

    /**
     * Android uses this field by its name to rebuild a SportDataBean through the Parcel
     * constructor.
     */
    public static final Creator<SportDataBean> CREATOR = new Creator<SportDataBean>() {
        @Override
        public SportDataBean createFromParcel(Parcel in) {
            return new SportDataBean(in);
        }

        @Override
        public SportDataBean[] newArray(int size) {
            return new SportDataBean[size];
        }
    };

    public int getAltitude() {
        return altitude;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getCurrentPace() {
        return currentPace;
    }

    public int getDistance() {
        return distance;
    }

    public int getPressure() {
        return pressure;
    }

    public int getStep() {
        return step;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public void setCurrentPace(int currentPace) {
        this.currentPace = currentPace;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    @Override
    public String toString() {
        return "SportDataBean{" +
                "totalTime=" + totalTime +
                ", step=" + step +
                ", distance=" + distance +
                ", calorie=" + calorie +
                ", altitude=" + altitude +
                ", pressure=" + pressure +
                ", workMode=" + workMode +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout. A new field must be appended both here and
        // at the end of the Parcel constructor, together.
        dest.writeLong(totalTime);
        dest.writeInt(step);
        dest.writeInt(distance);
        dest.writeInt(calorie);
        dest.writeInt(altitude);
        dest.writeInt(pressure);
        dest.writeInt(workMode);
        dest.writeInt(currentPace);
    }
}
