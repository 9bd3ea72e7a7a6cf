/*
 * Holds a Bluetooth device name and a separate length value; the setters store each as given and
 * never derive nameLen from btName.
 */
package com.example.blesdk.bean.function;

/**
 * 设置设备名称
 */

public class BtNameBean {
    private String btName = "";//蓝牙设备名字不得超16个ASCii
    private int nameLen;

    public String getBtName() {
        return btName;
    }

    public int getNameLen() {
        return nameLen;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public void setNameLen(int nameLen) {
        this.nameLen = nameLen;
    }
}
