package com.meltelio.sdk.ble.keepfit.service.bean;

/** A phone notification forwarded to the watch, kept so the next one gets the following uid. */
public class AncsItem {
    private final String ancsUid;
    private final int cmd;
    private final int flag;
    private final String appName;
    private final String title;
    private final String content;

    public AncsItem(String ancsUid, int cmd, int flag, String appName, String title, String content) {
        this.ancsUid = ancsUid;
        this.cmd = cmd;
        this.flag = flag;
        this.appName = appName;
        this.title = title;
        this.content = content;
    }

    public String getAncsUid() {
        return ancsUid;
    }
}
