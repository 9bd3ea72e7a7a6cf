/*
 * Reports factory test results as three ints: heart and G-sensor status, where 0 is normal and 1
 * abnormal, and wear support. The getters with an "is" prefix return int, not boolean.
 */
package com.example.blesdk.bean.function;

/**
 * 工厂模式
 *
 */

public class FactoryStateBean {
    private int isHeartState;//0正常 1 异常
    private int isGsensorState;//0正常 1 异常
    private int isWearState;//1span支持 0不支持

    public int isGsensorState() {
        return isGsensorState;
    }

    public int isHeartState() {
        return isHeartState;
    }

    public int isWearState() {
        return isWearState;
    }

    public void setGsensorState(int gsensorState) {
        isGsensorState = gsensorState;
    }

    public void setHeartState(int heartState) {
        isHeartState = heartState;
    }

    public void setWearState(int wearState) {
        isWearState = wearState;
    }
}
