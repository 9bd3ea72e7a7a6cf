/*
 * Holds women's health settings: the reminder switch and time, period and ovulation day counts,
 * the last period date, period length, cycle length, and a days-until-next-period value. It is a
 * Parcelable, so writeToParcel and the Parcel constructor must handle the eleven fields in the
 * same order and with the same types. The bean only stores values, and nothing here computes
 * lastDays.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

public class JLWomenHealthBean implements Parcelable {
    private boolean isOpen = false;
    /**
     * The reminder defaults to 09:00 and stays off until setOpen(true) is called.
     */
    private int remindHour = 9;
    private int remindMin = 0;
    private int periodDays = 0;//备还要跟月经周期一起发送到设备
    private int ovulateDays = 0;//备还要跟月经周期一起发送到设备
    /**
     * The last period date is kept as separate year, month and day ints with no calendar check, so
     * a day of 31 in a 30-day month is accepted.
     */
    private int lastPeriodY;//上次月经年
    private int lastPeriodM;//上次月经月
    private int lastPeriodD;//上次月经日
    private int periodDuration;//月经持续时长
    private int rangeDuration;//月经周期
    /**
     * lastDays is a long, so it is written with writeLong and read with readLong, unlike the int
     * fields.
     */
    private long lastDays;//自动计算表示距离下次月经日期

    public JLWomenHealthBean() {
    }

    public JLWomenHealthBean(Parcel in) {
        // isOpen travels as one byte, 1 for true and 0 for false; on reading, any nonzero byte
        // counts as true.
        isOpen = in.readByte() != 0;
        remindHour = in.readInt();
        remindMin = in.readInt();
        periodDays = in.readInt();
        ovulateDays = in.readInt();
        lastPeriodY = in.readInt();
        lastPeriodM = in.readInt();
        lastPeriodD = in.readInt();
        periodDuration = in.readInt();
        rangeDuration = in.readInt();
        lastDays = in.readLong();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getLastDays() {
        return lastDays;
    }

    public int getLastPeriodD() {
        return lastPeriodD;
    }

    public int getLastPeriodM() {
        return lastPeriodM;
    }

    public int getLastPeriodY() {
        return lastPeriodY;
    }

    public int getOvulateDays() {
        return ovulateDays;
    }

    public int getPeriodDays() {
        return periodDays;
    }

    public int getPeriodDuration() {
        return periodDuration;
    }

    public int getRangeDuration() {
        return rangeDuration;
    }

    public int getRemindHour() {
        return remindHour;
    }

    public int getRemindMin() {
        return remindMin;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setLastDays(long lastDays) {
        this.lastDays = lastDays;
    }

    public void setLastPeriodD(int lastPeriodD) {
        this.lastPeriodD = lastPeriodD;
    }

    public void setLastPeriodM(int lastPeriodM) {
        this.lastPeriodM = lastPeriodM;
    }

    public void setLastPeriodY(int lastPeriodY) {
        this.lastPeriodY = lastPeriodY;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public void setOvulateDays(int ovulateDays) {
        this.ovulateDays = ovulateDays;
    }

    public void setPeriodDays(int periodDays) {
        this.periodDays = periodDays;
    }

    public void setPeriodDuration(int periodDuration) {
        this.periodDuration = periodDuration;
    }

    public void setRangeDuration(int rangeDuration) {
        this.rangeDuration = rangeDuration;
    }

    public void setRemindHour(int remindHour) {
        this.remindHour = remindHour;
    }

    public void setRemindMin(int remindMin) {
        this.remindMin = remindMin;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract with the Parcel constructor, so a new field must be
        // added at the same position in both.
        dest.writeByte((byte) (isOpen ? 1 : 0));
        dest.writeInt(remindHour);
        dest.writeInt(remindMin);
        dest.writeInt(periodDays);
        dest.writeInt(ovulateDays);
        dest.writeInt(lastPeriodY);
        dest.writeInt(lastPeriodM);
        dest.writeInt(lastPeriodD);
        dest.writeInt(periodDuration);
        dest.writeInt(rangeDuration);
        dest.writeLong(lastDays);
    }

    /**
     * CREATOR lets Android rebuild the bean from a Parcel by calling the Parcel constructor.
     */
    public static final Creator<JLWomenHealthBean> CREATOR = new Creator<JLWomenHealthBean>() {
        @Override
        public JLWomenHealthBean createFromParcel(Parcel in) {
            return new JLWomenHealthBean(in);
        }

        @Override
        public JLWomenHealthBean[] newArray(int size) {
            return new JLWomenHealthBean[size];
        }
    };
}
