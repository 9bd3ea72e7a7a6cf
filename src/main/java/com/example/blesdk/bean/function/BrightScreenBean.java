/*
 * Adds the hasData flag to the fields inherited from BaseReminderBean; the flag is false until
 * set.
 */
package com.example.blesdk.bean.function;

/**
 * 抬腕亮屏：开关与时间段，hasData 表示设备是否返回了时间段
 */
public class BrightScreenBean extends BaseReminderBean {

    private boolean hasData;

    public boolean isHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }
}
