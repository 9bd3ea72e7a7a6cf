package com.meltelio.sdk.ble.keepfit.aidl;

import java.util.ArrayList;
import java.util.List;

/** The quick SMS replies the keepfit service sends to the watch. */
public class SmsRspInfo {
    private final List<SmsRspInfoItem> items;

    public SmsRspInfo(List<SmsRspInfoItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    public List<SmsRspInfoItem> getItems() {
        return items;
    }
}
