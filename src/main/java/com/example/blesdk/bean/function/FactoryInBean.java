/*
 * Holds one int that asks the device to enter (1) or leave (0) factory mode.
 */
package com.example.blesdk.bean.function;

/**
 * 进入工厂模式
 */

public class FactoryInBean {
    private int isOpen;//0退出 1进入

    public int isOpen() {
        return isOpen;
    }

    public void setOpen(int open) {
        isOpen = open;
    }
}
