/*
 * Carries a vibration setting as two plain int fields, level and count, each starting at 1.
 */
package com.example.blesdk.bean.function;

/**
 * 震动
 */

public class BrightVibrationBean {
    /**
     * 1、2、3 档位
     */
    private int level = 1;//震动幅度,byte类型
    private int count = 1;//震动次数,byte

    public int getCount() {
        return count;
    }

    public int getLevel() {
        return level;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public String toString() {
        // toString prints only level, so count has to be read through getCount.
        return "BrightVibrationBean{" +
                "level=" + level +
                '}';
    }
}
