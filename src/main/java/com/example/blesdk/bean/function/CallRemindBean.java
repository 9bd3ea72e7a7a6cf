/*
 * Describes a call reminder event: a numeric remind type, the caller's name and number, and a time
 * value held in a long. The setters store values unchanged, so the name and number stay null until
 * set.
 */
package com.example.blesdk.bean.function;

/**
 * 来电提醒
 */

public class CallRemindBean {
    /**
     * CALL_STATE_IN_CALL 1
     * CALL_STATE_OUTGOING 2
     * CALL_STATE_INCOMING 3
     * CALL_STATE_END 4
     * CALL_STATR_IDLE 5
     * NUMBER_NULL 6
     * NOT_FOR_READ 7
     * CALL_STATR_SMS   8
     */
    private int remindType;
    private String phoneName;
    private String phoneNum;
    /**
     * timeMill is neither checked nor converted here, so its unit is whatever the code that sets
     * it uses.
     */
    private long timeMill;

    public String getPhoneName() {
        return phoneName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public int getRemindType() {
        return remindType;
    }

    public long getTimeMill() {
        return timeMill;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }

    public void setTimeMill(long timeMill) {
        this.timeMill = timeMill;
    }

    @Override
    public String toString() {
        // toString wraps phoneNum, phoneName and timeMill in quotes, so an unset string prints as
        // 'null'.
        return "CallRemindBean{" +
                "remindType=" + remindType +
                ", phoneNum='" + phoneNum + '\'' +
                ", phoneName='" + phoneName + '\'' +
                ", timeMill='" + timeMill + '\'' +
                '}';
    }
}
