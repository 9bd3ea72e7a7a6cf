/*
 * Holds one alarm as thirteen values that the constructor fixes and only getters expose, so
 * changing an alarm means building a new item. BleClientOption carries a list of these.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

/** The watch alarm the app hands the keepfit service. */
public class AlarmInfoItem {
    private final int alarm_id;
    private final String content;
    private final int hour;
    private final int minute;
    /**
     * enableType and the seven weekday fields are ints rather than booleans; the class stores
     * whatever is passed, with no range check on them or on hour and minute.
     */
    private final int enableType;
    private final int enableMonday;
    private final int enableTuesday;
    private final int enableWednesday;
    private final int enableThursday;
    private final int enableFriday;
    private final int enableSaturday;
    private final int enableSunday;
    private final boolean single;

    /**
     * Eleven of the thirteen parameters are ints and all are positional, so swapping two weekday
     * arguments still compiles; keep the Monday-to-Sunday order. content is not checked for null.
     */
    public AlarmInfoItem(int alarm_id, String content, int hour, int minute, int enableType, int enableMonday, int enableTuesday, int enableWednesday, int enableThursday, int enableFriday, int enableSaturday, int enableSunday, boolean single) {
        this.alarm_id = alarm_id;
        this.content = content;
        this.hour = hour;
        this.minute = minute;
        this.enableType = enableType;
        this.enableMonday = enableMonday;
        this.enableTuesday = enableTuesday;
        this.enableWednesday = enableWednesday;
        this.enableThursday = enableThursday;
        this.enableFriday = enableFriday;
        this.enableSaturday = enableSaturday;
        this.enableSunday = enableSunday;
        this.single = single;
    }

    public int getAlarm_id() {
        return alarm_id;
    }

    public String getContent() {
        return content;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getEnableType() {
        return enableType;
    }

    public int getEnableMonday() {
        return enableMonday;
    }

    public int getEnableTuesday() {
        return enableTuesday;
    }

    public int getEnableWednesday() {
        return enableWednesday;
    }

    public int getEnableThursday() {
        return enableThursday;
    }

    public int getEnableFriday() {
        return enableFriday;
    }

    public int getEnableSaturday() {
        return enableSaturday;
    }

    public int getEnableSunday() {
        return enableSunday;
    }

    public boolean isSingle() {
        return single;
    }
}
