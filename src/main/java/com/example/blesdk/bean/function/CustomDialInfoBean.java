/*
 * Holds the layout of a custom watch face: a position index, the type of the upper element, a font
 * style and a colour string. The defaults are position 0, upper type 1, font style 8 and colour
 * "#000000", and nothing checks values set later.
 */
package com.example.blesdk.bean.function;

/**
 *自定义表盘信息
 */

public class CustomDialInfoBean {
    private int timePosition;//位置
    private int timeUpType = 1;//上构件类型
    private int timeDownType = 8;//字体样式
    private String color = "#000000";

    public String getColor() {
        return color;
    }

    public int getTimeDownType() {
        return timeDownType;
    }

    public int getTimePosition() {
        return timePosition;
    }

    public int getTimeUpType() {
        return timeUpType;
    }

    /**
     * The colour is kept as text, for example "#000000", with no format check.
     */
    public void setColor(String color) {
        this.color = color;
    }

    public void setTimeDownType(int timeDownType) {
        this.timeDownType = timeDownType;
    }

    public void setTimePosition(int timePosition) {
        this.timePosition = timePosition;
    }

    public void setTimeUpType(int timeUpType) {
        this.timeUpType = timeUpType;
    }

    @Override
    public String toString() {
        return "CustomDialInfoBean{" +
                "timePosition=" + timePosition +
                ", timeUpType=" + timeUpType +
                ", timeDownType=" + timeDownType +
                ", color=" + color +
                '}';
    }
}
