/*
 * Holds one sport record converted from Bluetooth data for the app: step sequence and count,
 * distance, duration, calories, two pace values, a start time, and flags for finished and map. It
 * has only getters and setters, so each value stays exactly as the converting code set it.
 */
package com.example.blesdk.bean.function;

/**
 * 蓝牙返回数据转换成app能识别数据
 */

public class ExchangeSportDataBean {
    private int stepSeq;//步伐序列
    private int step;//步伐数
    private int distance;
    private int timeLen;
    /**
     * Calories, both paces and startTime use long, which gives them a wider range than the int
     * fields.
     */
    private long cal;
    /**
     * Both flags default to false, so a record reads as unfinished and without a map until the
     * setters say otherwise.
     */
    private boolean isFinish;
    private boolean isHasMap;
    private long paceImp;
    private long paceKm;
    private long startTime;

    public long getCal() {
        return cal;
    }

    public int getDistance() {
        return distance;
    }

    public long getPaceImp() {
        return paceImp;
    }

    public long getPaceKm() {
        return paceKm;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStep() {
        return step;
    }

    public int getStepSeq() {
        return stepSeq;
    }

    public int getTimeLen() {
        return timeLen;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public boolean isHasMap() {
        return isHasMap;
    }

    public void setCal(long cal) {
        this.cal = cal;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setFinish(boolean finish) {
        isFinish = finish;
    }

    public void setHasMap(boolean hasMap) {
        isHasMap = hasMap;
    }

    public void setPaceImp(long paceImp) {
        this.paceImp = paceImp;
    }

    public void setPaceKm(long paceKm) {
        this.paceKm = paceKm;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setStepSeq(int stepSeq) {
        this.stepSeq = stepSeq;
    }

    public void setTimeLen(int timeLen) {
        this.timeLen = timeLen;
    }
}
