/*
 * Adds a brightness level to the inherited reminder window; the level starts at 1 and is stored
 * unchecked. toString prints only that level.
 */
package com.example.blesdk.bean.function;

public class BrightScreenLedBean extends BaseReminderBean {

    /**
     * 屏幕亮度、跑步灯亮度
     */
    private int lcdLevel = 1;

    @Override
    public String toString() {
        return "BrightScreenLedBean{" +
                "lcdLevel=" + lcdLevel +
                '}';
    }

    public int getLcdLevel() {
        return lcdLevel;
    }

    public void setLcdLevel(int lcdLevel) {
        this.lcdLevel = lcdLevel;
    }
}
