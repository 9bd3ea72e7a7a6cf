package com.meltelio.sdk.ble.keepfit.aidl;

/** A quick SMS reply the keepfit service sends to the watch. */
public class SmsRspInfoItem {
    private final int smsRspId;
    private final String content;

    public SmsRspInfoItem(int smsRspId, String content) {
        this.smsRspId = smsRspId;
        this.content = content;
    }

    public int getSmsRspId() {
        return smsRspId;
    }

    public String getContent() {
        return content;
    }
}
