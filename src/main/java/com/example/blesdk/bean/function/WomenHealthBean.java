/*
 * Holds cycle-tracking settings and four reminder switches, and implements Parcelable so an
 * instance can travel in an Android Parcel. writeToParcel and the Parcel constructor must handle
 * the eleven fields in the same order and with the same widths; CREATOR rebuilds an instance
 * through that constructor. The setters for cycle days, period days, reminder hour and reminder
 * minute return early on a rejected value, keeping the previous one and reporting nothing.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

public class WomenHealthBean implements Parcelable {
    private int type = 0;
    private boolean isOpen = false;  //是否开启此功能
    private int rangeDays = 25;  //月经周期天数范围：15~60
    private int mensDays = 5;  //月经持续天数 3~15
    /**
     * Stored and parcelled as a long with no check or conversion, so its unit is whatever the
     * caller supplies; it starts at 0.
     */
    private long lastDays; //上次月经来潮开始日期
    //共用提醒
    private boolean mensOpen = true;
    private boolean ovulOpen = true;
    private boolean ovulHighOpen = true;
    private boolean ovulOverOpen = true;
    //请结合以下两个字段设置好具体提醒时间
    private int remindHour = 9;  //提醒时间hour
    private int remindMin = 0;  //提醒时间min

    @Override
    public String toString() {
        return "WomenHealthBean{" +
                "type=" + type +
                ", isOpen=" + isOpen +
                ", rangeDays=" + rangeDays +
                ", mensDays=" + mensDays +
                ", lastDays=" + lastDays +
                ", mensOpen=" + mensOpen +
                ", ovulOpen=" + ovulOpen +
                ", ovulHighOpen=" + ovulHighOpen +
                ", ovulOverOpen=" + ovulOverOpen +
                ", remindHour=" + remindHour +
                ", remindMin=" + remindMin +
                '}';
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    public WomenHealthBean() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and any nonzero byte counts
     * as true. Values are assigned directly, bypassing the setter range checks. A new field must
     * go at the same position in both methods, or every later field is read from the wrong offset.
     */
    public WomenHealthBean(Parcel in) {
        type = in.readInt();
        isOpen = in.readByte() != 0;
        rangeDays = in.readInt();
        mensDays = in.readInt();
        lastDays = in.readLong();
        mensOpen = in.readByte() != 0;
        ovulOpen = in.readByte() != 0;
        ovulHighOpen = in.readByte() != 0;
        ovulOverOpen = in.readByte() != 0;
        remindHour = in.readInt();
        remindMin = in.readInt();
    }

    /**
     * Parcelable requires this creator; newArray only allocates an array of nulls.
     */
    public static final Creator<WomenHealthBean> CREATOR = new Creator<WomenHealthBean>() {
        @Override
        public WomenHealthBean createFromParcel(Parcel in) {
            return new WomenHealthBean(in);
        }

        @Override
        public WomenHealthBean[] newArray(int size) {
            return new WomenHealthBean[size];
        }
    };

    public long getLastDays() {
        return lastDays;
    }

    public int getMensDays() {
        return mensDays;
    }

    public int getRangeDays() {
        return rangeDays;
    }

    public int getRemindHour() {
        return remindHour;
    }

    public int getRemindMin() {
        return remindMin;
    }

    public int getType() {
        return type;
    }

    public boolean isMensOpen() {
        return mensOpen;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isOvulHighOpen() {
        return ovulHighOpen;
    }

    public boolean isOvulOpen() {
        return ovulOpen;
    }

    public boolean isOvulOverOpen() {
        return ovulOverOpen;
    }

    public void setLastDays(long lastDays) {
        this.lastDays = lastDays;
    }

    public void setMensDays(int mensDays) {
        // Accepts 3 to 15 inclusive. For example, 2 or 16 returns early and mensDays keeps its
        // previous value, 5 on a new instance.
        if (mensDays < 3 || mensDays > 15) return;
        this.mensDays = mensDays;
    }

    public void setMensOpen(boolean mensOpen) {
        this.mensOpen = mensOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public void setOvulHighOpen(boolean ovulHighOpen) {
        this.ovulHighOpen = ovulHighOpen;
    }

    public void setOvulOpen(boolean ovulOpen) {
        this.ovulOpen = ovulOpen;
    }

    public void setOvulOverOpen(boolean ovulOverOpen) {
        this.ovulOverOpen = ovulOverOpen;
    }

    public void setRangeDays(int rangeDays) {
        // Accepts 15 to 60 inclusive; 61 is dropped and the old value, 25 by default, stays.
        if (rangeDays > 60 || rangeDays < 15) return;
        this.rangeDays = rangeDays;
    }

    public void setRemindHour(int remindHour) {
        // Values above 23 are ignored, and the previous hour, 9 by default, is kept.
        if (remindHour > 23) return;
        this.remindHour = remindHour;
    }

    public void setRemindMin(int remindMin) {
        // Values above 59 are ignored, keeping the previous minute, 0 by default.
        if (remindMin > 59) return;
        this.remindMin = remindMin;
    }

    public void setType(int type) {
        this.type = type;
    }


    /**
     * This write order defines the parcel layout: int, byte, int, int, long, four bytes, int, int.
     * Booleans are written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeByte((byte) (isOpen ? 1 : 0));
        dest.writeInt(rangeDays);
        dest.writeInt(mensDays);
        dest.writeLong(lastDays);
        dest.writeByte((byte) (mensOpen ? 1 : 0));
        dest.writeByte((byte) (ovulOpen ? 1 : 0));
        dest.writeByte((byte) (ovulHighOpen ? 1 : 0));
        dest.writeByte((byte) (ovulOverOpen ? 1 : 0));
        dest.writeInt(remindHour);
        dest.writeInt(remindMin);
    }
}
