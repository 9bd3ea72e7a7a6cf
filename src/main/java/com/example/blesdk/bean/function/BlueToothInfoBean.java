/*
 * Pairs the device's BLE name with its classic Bluetooth name. Both are plain strings that may be
 * null, and toString prints a null one as null inside the quotes.
 */
package com.example.blesdk.bean.function;

public class BlueToothInfoBean {
    /**
     * 设备蓝牙名称
     */
    private String bleName;

    /**
     * 经典蓝牙名称
     */
    private String btName;

    public String getBleName() {
        return bleName;
    }

    public String getBtName() {
        return btName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    @Override
    public String toString() {
        return "BlueToothInfoBean{" +
                "bleName='" + bleName + '\'' +
                ", btName='" + btName + '\'' +
                '}';
    }
}
