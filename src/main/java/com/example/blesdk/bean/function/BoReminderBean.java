/*
 * Holds an on/off switch, off by default, and a reminder threshold that starts at 95 and is stored
 * unchecked by its setter.
 */
package com.example.blesdk.bean.function;

public class BoReminderBean {
    /**
     * 开关
     */
    private boolean isOpen;

    /**
     * 血氧提醒阈值
     */
    private int remindValue = 95;

    public int getRemindValue() {
        return remindValue;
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
}
