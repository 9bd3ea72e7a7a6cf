/*
 * Holds one real-time alert threshold: type selects heart rate (0), blood oxygen (1) or blood
 * pressure (2), and remindValue is the limit.
 */
package com.example.blesdk.bean.function;

/**
 * 血氧心率实时阈值
 *
 */

public class HrBoActualReminderBean {
    /**
     * type
     * 0 心率实时阈值
     * 1 血氧实时阈值
     * 2 血压实时阈值
     */
    private int type;
    /**
     * Meant to fit in a byte, but the setter does no range check.
     */
    private int remindValue;//byte

    public int getRemindValue() {
        return remindValue;
    }

    public int getType() {
        return type;
    }

    public void setRemindValue(int remindValue) {
        this.remindValue = remindValue;
    }

    public void setType(int type) {
        this.type = type;
    }
}
