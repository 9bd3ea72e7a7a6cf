/*
 * Extends BaseReminderBean with one integer OHM power value that defaults to 1, is stored
 * unchecked by its setter and is the only field toString prints.
 */
package com.example.blesdk.bean.function;

/**
 * 电子烟单独OHM值功率
 */

public class VaperPowerOHMBean extends BaseReminderBean {

    private int powerOHM = 1;

    @Override
    public String toString() {
        return "VaperPowerOHMBean{" +
                "powerOHM=" + powerOHM +
                '}';
    }

    public int getPowerOHM() {
        return powerOHM;
    }

    public void setPowerOHM(int powerOHM) {
        this.powerOHM = powerOHM;
    }


}
