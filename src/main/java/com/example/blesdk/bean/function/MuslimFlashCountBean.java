/*
 * Holds two flash counts: how many times the light flashes for an alarm, and how many times it
 * flashes when the goal is reached. Both start at 0.
 */
package com.example.blesdk.bean.function;

/**
 * 穆斯林闪灯带来的设置
 *
 */

public class MuslimFlashCountBean {
    private int alarmFlashCount;//穆斯林闪灯次数提醒多少次
    private int goalFlashCount;//穆斯林目标达到提醒多少次

    public int getAlarmFlashCount() {
        return alarmFlashCount;
    }

    public int getGoalFlashCount() {
        return goalFlashCount;
    }

    public void setAlarmFlashCount(int alarmFlashCount) {
        this.alarmFlashCount = alarmFlashCount;
    }

    public void setGoalFlashCount(int goalFlashCount) {
        this.goalFlashCount = goalFlashCount;
    }
}
