/*
 * Holds an immutable pair of integer codes, a key type and a touch type, fixed by the constructor
 * and read through getters without any range check.
 */
package com.example.blesdk.bean.function;

/**
 * TouchEventBean
 */
public class TouchEventBean {
    private final int keyType;
    private final int touchType;

    public TouchEventBean(int keyType, int touchType) {
        this.keyType = keyType;
        this.touchType = touchType;
    }

    public int getKeyType() {
        return keyType;
    }

    public int getTouchType() {
        return touchType;
    }

}
