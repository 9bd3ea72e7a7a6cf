/*
 * Holds firmware details read from the device: project code, version string, UI version, and
 * screen shape and size in pixels. deviceClazz starts empty and deviceNo starts at "1.0.0", so
 * both getters return text before any setter runs, while uiVersion stays null.
 */
package com.example.blesdk.bean.function;

/**
 * 固件版本信息
 */

public class FirmVersionBean {
    private String deviceClazz = "";//项目CODE（type + hw_version）

    /**
     * deviceNo is a dotted version string, and nothing here parses or checks its parts.
     */
    private String deviceNo = "1.0.0";//固件版本号（mainVerion.subVerion.patchVersion.ui_version）
    private String uiVersion;//屏幕样式
    private int screenType;//屏幕形状
    private int screenWidth;//屏幕宽度，单位px
    private int screenHeight;//屏幕高度，单位px

    public String getDeviceClazz() {
        return deviceClazz;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenType() {
        return screenType;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public String getUiVersion() {
        return uiVersion;
    }

    public void setDeviceClazz(String deviceClazz) {
        this.deviceClazz = deviceClazz;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setUiVersion(String uiVersion) {
        this.uiVersion = uiVersion;
    }

    @Override
    public String toString() {
        // toString shows only deviceClazz and deviceNo, not the UI version or the screen fields.
        return "FirmVersionBean{" +
                "deviceClazz='" + deviceClazz + '\'' +
                ", deviceNo='" + deviceNo + '\'' +
                '}';
    }
}
