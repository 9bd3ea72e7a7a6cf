/*
 * Records one weather report: a weather type code, four temperature fields, wind speed, humidity,
 * visibility, UV intensity, rainfall, a year-to-second timestamp, and sunrise and sunset times
 * split into hour, minute and second. Every field is a plain int that starts at zero and is stored
 * by its setter without range checks. Units and valid ranges are therefore whatever the code
 * filling and reading the bean agrees on. toString covers only the nine measurements from
 * weatherType to rainfall.
 */
package com.example.blesdk.bean.function;

public class WeatherBean {
    /**
     * Because the measurements are ints, a fractional reading must be rounded or scaled by the
     * caller before it is set. Negative values such as sub-zero temperatures are accepted as
     * given.
     */
    private int weatherType;    //天气现象
    private int maxTemp;        //最高温度
    private int minTemp;        //最低温度
    private int currentTemp;    //当前温度
    private int windSpeed;      //风速
    private int humidity;       //湿度
    private int visibility;     //能见度
    private int UVIntensity;    //紫外线强度
    private int rainfall;       //降雨量
    /**
     * The timestamp is kept as six separate components rather than one time value. Nothing checks
     * that they form a real date, so a day of 31 set together with a month of 4 is stored as
     * given.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    /**
     * Each sunrise and sunset component has its own setter. A caller that sets only the hour
     * leaves the minute and second at zero: setting jlSunriseHour to 6 and nothing else reads back
     * as 6, 0, 0.
     */
    private int jlSunriseHour;
    private int jlSunriseMin;
    private int jlSunriseSec;
    private int jlSunsetHour;
    private int jlSunsetMin;
    private int jlSunsetSec;

    /**
     * Getters and setters are sorted alphabetically rather than in declaration order, and each
     * touches only its own field.
     */
    public int getCurrentTemp() {
        return currentTemp;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getHumidity() {
        return humidity;
    }

    public int getJlSunriseHour() {
        return jlSunriseHour;
    }

    public int getJlSunriseMin() {
        return jlSunriseMin;
    }

    public int getJlSunriseSec() {
        return jlSunriseSec;
    }

    public int getJlSunsetHour() {
        return jlSunsetHour;
    }

    public int getJlSunsetMin() {
        return jlSunsetMin;
    }

    public int getJlSunsetSec() {
        return jlSunsetSec;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public int getMinute() {
        return minute;
    }

    public int getMonth() {
        return month;
    }

    public int getRainfall() {
        return rainfall;
    }

    public int getSecond() {
        return second;
    }

    public int getUVIntensity() {
        return UVIntensity;
    }

    public int getVisibility() {
        return visibility;
    }

    public int getWeatherType() {
        return weatherType;
    }

    public int getWindSpeed() {
        return windSpeed;
    }

    public int getYear() {
        return year;
    }

    public void setCurrentTemp(int currentTemp) {
        this.currentTemp = currentTemp;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public void setJlSunriseHour(int jlSunriseHour) {
        this.jlSunriseHour = jlSunriseHour;
    }

    public void setJlSunriseMin(int jlSunriseMin) {
        this.jlSunriseMin = jlSunriseMin;
    }

    public void setJlSunriseSec(int jlSunriseSec) {
        this.jlSunriseSec = jlSunriseSec;
    }

    public void setJlSunsetHour(int jlSunsetHour) {
        this.jlSunsetHour = jlSunsetHour;
    }

    public void setJlSunsetMin(int jlSunsetMin) {
        this.jlSunsetMin = jlSunsetMin;
    }

    public void setJlSunsetSec(int jlSunsetSec) {
        this.jlSunsetSec = jlSunsetSec;
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    public void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setRainfall(int rainfall) {
        this.rainfall = rainfall;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public void setUVIntensity(int UVIntensity) {
        this.UVIntensity = UVIntensity;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setWeatherType(int weatherType) {
        this.weatherType = weatherType;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setYear(int year) {
        this.year = year;
    }


    /**
     * The log line stops at rainfall. The date, time, sunrise and sunset fields are not printed
     * and have to be inspected through their getters.
     */
    @Override
    public String toString() {
        return "WeatherBean{" +
                "weatherType=" + weatherType +
                ", maxTemp=" + maxTemp +
                ", minTemp=" + minTemp +
                ", currentTemp=" + currentTemp +
                ", windSpeed=" + windSpeed +
                ", humidity=" + humidity +
                ", visibility=" + visibility +
                ", UVIntensity=" + UVIntensity +
                ", rainfall=" + rainfall +
                '}';
    }
}
