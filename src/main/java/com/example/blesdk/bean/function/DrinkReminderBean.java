/*
 * Holds a drink reminder: the interval, a start/end time string and a repeat pattern, on top of
 * the on/off switch and time fields from BaseReminderBean.
 */
package com.example.blesdk.bean.function;

import java.util.Arrays;

/**
 *喝水提醒
 */

public class DrinkReminderBean extends BaseReminderBean {
    /**
     * isOpen 是否开启
     * startHour 开始时间小时
     * startMin 开始时间分钟
     * endHour 结束时间小时
     * endMin   结束时间分钟
     * remindDuration 提醒时间间隔
     * durationNums 开始结束时间如 00:00,00:00
     * repeatModel   重复方式
     */

    private int remindDuration = 30;
    private String durationNums = "";
    private int[] repeatModel;

    public String getDurationNums() {
        return durationNums;
    }

    public int getRemindDuration() {
        return remindDuration;
    }

    public int[] getRepeatModel() {
        return repeatModel;
    }

    public void setDurationNums(String durationNums) {
        // A null argument becomes an empty string, so getDurationNums never returns null.
        if (durationNums == null)
            durationNums = "";
        this.durationNums = durationNums;
    }

    public void setRemindDuration(int remindDuration) {
        // Values of zero or below are ignored and the old interval stays; for example,
        // setRemindDuration(0) keeps the default of 30.
        if (remindDuration > 0)
            this.remindDuration = remindDuration;
    }

    public void setRepeatModel(int[] repeatModel) {
        // The array is stored by reference, so later changes to the caller's array show up here
        // too; it stays null until set.
        this.repeatModel = repeatModel;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the repeat values, or "null" when none were set.
        return "DrinkReminderBean{" +
                "isOpen="+isOpen()+
                "startHour="+getStartHour()+
                "startMin="+getStartMin()+
                "endHour="+getEndHour()+
                "endMin="+getEndMin()+
                "remindDuration=" + remindDuration +
                ", durationNums='" + durationNums + '\'' +
                ", repeatModel=" + Arrays.toString(repeatModel) +
                '}';
    }
}
