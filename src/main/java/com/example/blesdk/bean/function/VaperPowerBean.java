/*
 * Extends BaseReminderBean with a selected power level and a description of the levels on offer: a
 * type code, a level count and an int array of level values. powerLevel starts at 1, the two ints
 * at zero and the array at null. The count and the array are set separately, and no code here ties
 * the array length to the count or the selected level to either, so callers keep them consistent.
 */
package com.example.blesdk.bean.function;

/**
 * 电子烟功率
 */

public class VaperPowerBean extends BaseReminderBean {

    //功率等级
    private int powerLevel = 1;

    //功率设置类型
    private int vaperPowerType;
    //功率等级个数
    private int vaperPowerLevelNum;
    //功率等级值
    private int[] vaperPowerLevel;

    public int getPowerLevel() {
        return powerLevel;
    }

    public int[] getVaperPowerLevel() {
        return vaperPowerLevel;
    }

    public int getVaperPowerLevelNum() {
        return vaperPowerLevelNum;
    }

    public int getVaperPowerType() {
        return vaperPowerType;
    }

    public void setPowerLevel(int powerLevel) {
        this.powerLevel = powerLevel;
    }

    public void setVaperPowerLevel(int[] vaperPowerLevel) {
        this.vaperPowerLevel = vaperPowerLevel;
    }

    public void setVaperPowerLevelNum(int vaperPowerLevelNum) {
        this.vaperPowerLevelNum = vaperPowerLevelNum;
    }

    public void setVaperPowerType(int vaperPowerType) {
        this.vaperPowerType = vaperPowerType;
    }

    /**
     * Concatenating the int array yields its type-and-hash identity string, not its elements, so
     * use Arrays.toString on getVaperPowerLevel to log the values. The fields here are separated
     * by spaces rather than commas.
     */
    @Override
    public String toString() {
        return "VaperPowerBean{" +
                "powerLevel=" + powerLevel +
                " vaperPowerType=" + vaperPowerType +
                " vaperPowerLevelNum=" + vaperPowerLevelNum +
                " vaperPowerLevel=" + vaperPowerLevel +
                "}";
    }
}
