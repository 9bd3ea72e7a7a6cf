/*
 * Tracks firmware update progress. otaStatus moves through request (0), confirm (1), rejected for
 * wrong firmware (2) and started (3), while isOtaComplete marks the end. They default to 0 and
 * false.
 */
package com.example.blesdk.bean.function;

/**
 * OTA状态
 */

public class OTAStatusBean {
    /**
     * otaStatus 0发送ota升级申请 1确认升级 2固件不正确拒绝升级 3申请成功开始升级
     * isOtaComplete是否升级完成
     */
    private int otaStatus;
    private boolean isOtaComplete;

    public int getOtaStatus() {
        return otaStatus;
    }


    public boolean isOtaComplete() {
        return isOtaComplete;
    }

    public void setOtaComplete(boolean otaComplete) {
        isOtaComplete = otaComplete;
    }

    public void setOtaStatus(int otaStatus) {
        this.otaStatus = otaStatus;
    }

    @Override
    public String toString() {
        // toString shows both fields for logging.
        return "OTAStatusBean{" +
                "otaStatus=" + otaStatus +
                ", isOtaComplete=" + isOtaComplete +
                '}';
    }
}
