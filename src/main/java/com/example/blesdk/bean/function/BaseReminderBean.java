/*
 * Defines a daily reminder window, 9:00 to 18:00 by default, plus an open switch and an advance
 * index that subclasses share. Time setters drop out-of-range input instead of throwing.
 */
package com.example.blesdk.bean.function;

public class BaseReminderBean {
    /**
     * 时间段开关
     */
    private boolean isOpen;
    /**
     * 开始时
     */
    private int startHour = 9;
    /**
     * 开始分
     */
    private int startMin = 0;
    /**
     * 结束时
     */
    private int endHour = 18;
    /**
     * 结束分
     */
    private int endMin = 0;

    /**
     * Starts at 0, is never range-checked, and is not shown by toString.
     */
    private int advanceIndex;

    @Override
    public String toString() {
        return "BaseReminderBean{" +
                "isOpen=" + isOpen +
                ", startHour=" + startHour +
                ", startMin=" + startMin +
                ", endHour=" + endHour +
                ", endMin=" + endMin +
                '}';
    }

    public int getAdvanceIndex() {
        return advanceIndex;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMin() {
        return endMin;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setAdvanceIndex(int advanceIndex) {
        this.advanceIndex = advanceIndex;
    }

    /**
     * Only values below 24 are stored, so setEndHour(24) leaves the previous hour in place (18 by
     * default).
     */
    public void setEndHour(int endHour) {
        if (endHour < 24) {
            this.endHour = endHour;
        }
    }

    /**
     * Same rule with 60: setEndMin(75) is ignored and the old minute stays.
     */
    public void setEndMin(int endMin) {
        if (endMin < 60) {
            this.endMin = endMin;
        }
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public void setStartHour(int startHour) {
        if (startHour < 24) {
            this.startHour = startHour;
        }
    }

    public void setStartMin(int startMin) {
        if (startMin < 60) {
            this.startMin = startMin;
        }
    }
}
