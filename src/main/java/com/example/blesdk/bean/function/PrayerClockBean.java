/*
 * Describes a group of prayer alarms as a count plus a list of PrayerClockData entries. Each entry
 * has a type code, an on/off switch and an hour and minute. The count and the list are set
 * separately, and nothing here derives one from the other, so callers decide how the count relates
 * to the list size.
 */
package com.example.blesdk.bean.function;

import java.util.List;

/**
 * 祈祷闹钟数据
 */
public class PrayerClockBean {
    private int count;
    private List<PrayerClockData> list; // 闹钟列表


    public int getCount() {
        return count;
    }

    public List<PrayerClockData> getList() {
        return list;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setList(List<PrayerClockData> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        // list may be unset when calling toString; a null list is printed as
        // "null" here.
        return "PrayerClockBean{" +
                "count=" + count +
                ", list=" + list +
                '}';
    }

    /**
     * 祈祷闹钟数据
     */
    public static class PrayerClockData {
        private int clockType; // 闹钟类型
        private boolean isSwitch; // 闹钟开关
        /**
         * Both fields start at 0. An entry whose time is never set, or whose setters reject every
         * value offered, reads as 00:00.
         */
        private int hour=0; // 闹钟小时
        private int minute=0; // 闹钟分钟

        public int getClockType() {
            return clockType;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public boolean isSwitch() {
            return isSwitch;
        }

        public void setClockType(int clockType) {
            this.clockType = clockType;
        }

        public void setHour(int hour) {
            // An hour of 24 or more is ignored without error and the previous hour is kept; for
            // example, setHour(25) after setHour(7) leaves 7. Negative values are not checked and
            // are stored as given.
            if (hour >=24){
                return;
            }
            this.hour = hour;
        }

        public void setMinute(int minute) {
            // Minutes follow the same rule: a value of 60 or more is dropped and the earlier value
            // stays, while negative values pass through unchanged.
            if (minute>=60){
                return;
            }
            this.minute = minute;
        }

        public void setSwitch(boolean aSwitch) {
            isSwitch = aSwitch;
        }

        @Override
        public String toString() {
            return "PrayerClockData{" +
                    "clockType=" + clockType +
                    ", isSwitch=" + isSwitch +
                    ", hour=" + hour +
                    ", minute=" + minute +
                    '}';
        }
    }
}
