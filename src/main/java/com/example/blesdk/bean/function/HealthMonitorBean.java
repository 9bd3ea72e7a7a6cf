package com.example.blesdk.bean.function;

/**
 * 健康检测(自动检测)
 *
 */

public class HealthMonitorBean extends DrinkReminderBean {
    /**
     * isOpen 是否开启
     * startHour 开始时间小时
     * startMin 开始时间分钟
     * endHour 结束时间小时
     * endMin   结束时间分钟
     * remindDuration 检测时间间隔
     * durationNums 开始结束时间如 00:00,00:00
     * repeatModel   重复方式
     */
}
