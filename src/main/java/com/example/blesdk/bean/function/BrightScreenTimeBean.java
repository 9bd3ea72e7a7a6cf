/*
 * Holds the screen-on time setting: a duration in seconds that defaults to 15 and a start/end time
 * string, with the other reminder fields inherited from BaseReminderBean.
 */
package com.example.blesdk.bean.function;

/**
 * 亮屏时间
 *
 */

public class BrightScreenTimeBean extends BaseReminderBean {
    private int timeSecond = 15;
    private String durationNums = "";//开始结束时间如 00:00,00:00

    public String getDurationNums() {
        return durationNums;
    }

    //5,10,15,20
    public int getTimeSecond() {
        return timeSecond;
    }

    public void setDurationNums(String durationNums) {
        this.durationNums = durationNums;
    }

    public void setTimeSecond(int timeSecond) {
        this.timeSecond = timeSecond;
    }

    @Override
    public String toString() {
        // toString reports only timeSecond, so durationNums and the inherited fields do not appear
        // in logs.
        return "BrightScreenTimeBean{" +
                "timeSecond=" + timeSecond +
                '}';
    }

}
