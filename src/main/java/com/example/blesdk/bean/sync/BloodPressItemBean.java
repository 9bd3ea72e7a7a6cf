/*
 * Holds one blood-pressure entry: a long time value, date and hour strings, and two int values, sp
 * and dp. Each is kept exactly as set, with no range check and no check of order between sp and
 * dp.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 血压数据项
 */

public class BloodPressItemBean {
    private long timeMills;
    private String date;
    private String hour;
    private int sp;
    private int dp;

    public String getDate() {
        return date;
    }


    public int getDp() {
        return dp;
    }


    public String getHour() {
        return hour;
    }


    public int getSp() {
        return sp;
    }


    public long getTimeMills() {
        return timeMills;
    }


    public void setDate(String date) {
        this.date = date;
    }

    public void setDp(int dp) {
        this.dp = dp;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    @Override
    public String toString() {
        // Prints timeMills, sp and dp only; date and hour are not part of the output.
        return "BloodPressItemBean{" +
                "timeMills=" + timeMills +
                ", sp=" + sp +
                ", dp=" + dp +
                '}';
    }
}
