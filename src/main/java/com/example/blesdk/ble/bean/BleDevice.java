/*
 * Plain mutable holder for one Bluetooth LE device's name, signal, MAC, connection and bind state,
 * and several identifying numbers and flags. It has no logic beyond getters, setters and a text
 * dump, and every setter stores its value unchecked. It is not synchronized, so callers must
 * coordinate any sharing across threads.
 */
package com.example.blesdk.ble.bean;

public class BleDevice {
    /**
     * The three connection states below are the only values the code gives status; a fresh object
     * reads STATUS_DISCONNECT because int fields start at 0.
     */
    public static final int STATUS_DISCONNECT = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_CONNECTING = 2;

    private String bleName;//蓝牙设备名称
    private int bleRssi; //信号
    private String bleMac;
    private int status;
    private int bindStatus;//绑定状态
    private String bleDeviceId;
    private String rawDataFlag;
    private int ffProtocolVersion;
    /**
     * Both start at -1 rather than 0, so -1 means never set while 0 remains a real value.
     */
    private int chipPlatform = -1;
    private int customerCode = -1;
    private int pidType;

    @Override
    public String toString() {
        // Leaves out bleDeviceId and pidType; name and MAC are quoted while rawDataFlag is not,
        // and a null field prints as null, e.g. bleName='null'.
        final StringBuilder sb = new StringBuilder("BleDevice{");
        sb.append("bleName='").append(bleName).append('\'');
        sb.append(", bleRssi=").append(bleRssi);
        sb.append(", bleMac='").append(bleMac).append('\'');
        sb.append(", status=").append(status);
        sb.append(", bindStatus=").append(bindStatus);
        sb.append(", rawDataFlag=").append(rawDataFlag);
        sb.append(", ffProtocolVersion=").append(ffProtocolVersion);
        sb.append(", chipPlatform=").append(chipPlatform);
        sb.append(", customerCode=").append(customerCode);
        sb.append('}');
        return sb.toString();
    }

    public int getBindStatus() {
        return bindStatus;
    }

    public String getBleDeviceId() {
        return bleDeviceId;
    }

    public String getBleMac() {
        return bleMac;
    }

    public String getBleName() {
        return bleName;
    }

    public int getBleRssi() {
        return bleRssi;
    }

    public int getChipPlatform() {
        return chipPlatform;
    }

    public int getCustomerCode() {
        return customerCode;
    }

    public int getFfProtocolVersion() {
        return ffProtocolVersion;
    }

    public int getPidType() {
        return pidType;
    }

    public String getRawDataFlag() {
        return rawDataFlag;
    }

    public int getStatus() {
        return status;
    }

    public void setBindStatus(int bindStatus) {
        this.bindStatus = bindStatus;
    }

    public void setBleDeviceId(String bleDeviceId) {
        this.bleDeviceId = bleDeviceId;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public void setBleRssi(int bleRssi) {
        this.bleRssi = bleRssi;
    }

    public void setChipPlatform(int chipPlatform) {
        this.chipPlatform = chipPlatform;
    }

    public void setCustomerCode(int customerCode) {
        this.customerCode = customerCode;
    }

    public void setFfProtocolVersion(int ffProtocolVersion) {
        this.ffProtocolVersion = ffProtocolVersion;
    }

    public void setPidType(int pidType) {
        this.pidType = pidType;
    }

    public void setRawDataFlag(String rawDataFlag) {
        this.rawDataFlag = rawDataFlag;
    }

    /**
     * Accepts any int, not only the STATUS_ constants above.
     */
    public void setStatus(int status) {
        this.status = status;
    }


}
