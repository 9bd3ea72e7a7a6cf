/*
 * Holds four integer settings, a language code, a measurement unit, a temperature unit and a time
 * font, each with a plain getter and setter that store any int unchanged. No constructor or
 * initializer sets them, so all four start at zero, and toString prints them in declaration order.
 */
package com.example.blesdk.bean.function;

public class UnitBean {
    private int lang;//语言
    private int measureUnit;
    private int tempUnit;
    private int timeFont;

    @Override
    public String toString() {
        return "UnitBean{" +
                "lang=" + lang +
                ", measureUnit=" + measureUnit +
                ", tempUnit=" + tempUnit +
                ", timeFont=" + timeFont +
                '}';
    }

    public int getLang() {
        return lang;
    }

    public int getMeasureUnit() {
        return measureUnit;
    }

    public int getTempUnit() {
        return tempUnit;
    }

    public int getTimeFont() {
        return timeFont;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setMeasureUnit(int measureUnit) {
        this.measureUnit = measureUnit;
    }

    public void setTempUnit(int tempUnit) {
        this.tempUnit = tempUnit;
    }

    public void setTimeFont(int timeFont) {
        this.timeFont = timeFont;
    }
}
