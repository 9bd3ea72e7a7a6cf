/*
 * Carries one QR code entry as an app type code, a name and the content text for that name, with
 * plain accessors and a toString for logging.
 */
package com.example.blesdk.bean.function;

/**
 * QR code data
 */
public class QrCodeBean {
    /**
     * The value is -1 until setAppType is called. The content field starts as an empty string, but
     * the name field starts as null, so toString prints name='null' until a name is set.
     */
    private int appType = -1; // APP type
    private String name;
    private String content = ""; // Content text corresponding to name

    public int getAppType() {
        return appType;
    }

    public String getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "QrCodeBean{" +
                "appType=" + appType +
                ", name='" + name + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
