/*
 * Holds the device mode, 0 for band mode and 1 for Muslim mode, and a goal value; both default to
 * 0 and are stored unchecked.
 */
package com.example.blesdk.bean.function;

/**
 * 穆斯林模式设置
 *
 * muslimGoal 模式：0 拒绝，1接受
 */

public class MuslimGoalModeBean {
    private int muslimMode;//设备模式 0手环模式，1穆斯林模式
    private int muslimGoal;//目标值

    public int getMuslimGoal() {
        return muslimGoal;
    }

    public int getMuslimMode() {
        return muslimMode;
    }

    public void setMuslimGoal(int muslimGoal) {
        this.muslimGoal = muslimGoal;
    }

    public void setMuslimMode(int muslimMode) {
        this.muslimMode = muslimMode;
    }
}
