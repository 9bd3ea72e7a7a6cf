/*
 * Keeps a deep-breathing reminder switch, a count and a list of times. The getter guarantees at
 * least five TimeItem entries by padding the stored list, while toString leaves the times out.
 */
package com.example.blesdk.bean.function;

import java.util.ArrayList;
import java.util.List;

/**
 * 深呼吸提醒设置
 */
public class BreatheBean {

    /**
     * 是否开启深呼吸提醒
     */
    private boolean isOpen;
    /**
     * 深呼吸次数
     */
    private int times;
    /**
     * 深呼吸时间点
     */
    List<TimeItem> breatheTime;


    @Override
    public String toString() {
        return "BreatheBean{" +
                "isOpen=" + isOpen +
                ", times=" + times +
                '}';
    }

    /**
     * Pads in place: a null list becomes a new list, and a list of 2 gets 3 default 0:00 items
     * appended, so the list given to setBreatheTime is changed too. Lists of 5 or more come back
     * untouched.
     */
    public List<TimeItem> getBreatheTime() {
        if (breatheTime == null || breatheTime.size() < 5) {
            if (breatheTime == null) {
                // Capacity 1 only sets the starting size; the loop below grows the list to five
                // entries.
                breatheTime = new ArrayList<>(1);
            }
            // 补齐到 5 个时间点
            while (breatheTime.size() < 5) {
                breatheTime.add(new TimeItem());
            }
        }
        return breatheTime;
    }

    public int getTimes() {
        return times;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setBreatheTime(List<TimeItem> breatheTime) {
        this.breatheTime = breatheTime;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public void setTimes(int times) {
        this.times = times;
    }


    /**
     * One hour-and-minute pair starting at 0:00. Its setters drop out-of-range values instead of
     * throwing.
     */
    public static class TimeItem {
        /**
         * 开始时
         */
        private int hour = 00;
        /**
         * 开始分
         */
        private int min = 00;


        @Override
        public String toString() {
            return "TimeItem{" +
                    "hour=" + hour +
                    ", min=" + min +
                    '}';
        }

        public int getHour() {
            return hour;
        }

        public int getMin() {
            return min;
        }

        public void setHour(int hour) {
            if (hour < 24) {
                this.hour = hour;
            }
        }

        /**
         * setMin(60) is ignored and leaves the previous minute.
         */
        public void setMin(int min) {
            if (min < 60) {
                this.min = min;
            }
        }
    }
}
