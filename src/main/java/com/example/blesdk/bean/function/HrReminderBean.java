/*
 * Holds the heart-rate alert switch with upper and lower thresholds. It starts switched off with
 * remindValue 160 and underValue 255, and the setters store any int unchecked.
 */
package com.example.blesdk.bean.function;

/**
 * 心率阈值提醒
 */

public class HrReminderBean {
    private boolean isOpen;
    private int remindValue = 160;//提醒阈值 byte
    private int underValue = 255;//低保阈值

    public int getRemindValue() {
        return remindValue;
    }

    public int getUnderValue() {
        return underValue;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public void setRemindValue(int remindValue) {
        this.remindValue = remindValue;
    }

    public void setUnderValue(int underValue) {
        this.underValue = underValue;
    }
}
