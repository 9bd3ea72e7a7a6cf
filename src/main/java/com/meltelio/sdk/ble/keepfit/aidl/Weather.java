/*
 * An immutable holder for ten ints. The constructor copies them into final fields in parameter
 * order, and each getter returns its field unchanged with no range check, so negative or zero
 * values pass straight through to the caller.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

/** One day of weather the keepfit service sends to the watch. */
public class Weather {
    /**
     * Held as an int rather than a long, so a caller with a wider value must narrow it before
     * construction.
     */
    private final int timestamp;
    private final int daytimeWeather;
    private final int eveningweather;
    private final int lowestT;
    private final int hightestT;
    private final int airQuality;
    private final int PM25;
    private final int UV;
    private final int AQI;
    private final int curT;

    /**
     * All ten parameters share one type, so a call that swaps two of them, such as lowestT and
     * hightestT, still compiles.
     */
    public Weather(int timestamp, int daytimeWeather, int eveningweather, int lowestT, int hightestT, int airQuality, int PM25, int UV, int AQI, int curT) {
        this.timestamp = timestamp;
        this.daytimeWeather = daytimeWeather;
        this.eveningweather = eveningweather;
        this.lowestT = lowestT;
        this.hightestT = hightestT;
        this.airQuality = airQuality;
        this.PM25 = PM25;
        this.UV = UV;
        this.AQI = AQI;
        this.curT = curT;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getDaytimeWeather() {
        return daytimeWeather;
    }

    public int getEveningweather() {
        return eveningweather;
    }

    public int getLowestT() {
        return lowestT;
    }

    public int getHightestT() {
        return hightestT;
    }

    public int getAirQuality() {
        return airQuality;
    }

    public int getPM25() {
        return PM25;
    }

    public int getUV() {
        return UV;
    }

    public int getAQI() {
        return AQI;
    }

    public int getCurT() {
        return curT;
    }
}
