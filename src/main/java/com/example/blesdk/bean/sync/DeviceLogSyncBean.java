/*
 * Describes a device log result by a file path and a byte size, both set from outside. The class
 * itself never reads or checks the file.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 设备日志数据
 */

public class DeviceLogSyncBean {
    private String filePath;
    /**
     * This is an int, so a size above Integer.MAX_VALUE cannot be held.
     */
    private int byteSize;

    public int getByteSize() {
        return byteSize;
    }


    public String getFilePath() {
        return filePath;
    }


    public void setByteSize(int byteSize) {
        this.byteSize = byteSize;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        // The path is wrapped in single quotes, so a null path prints as 'null'.
        return "DeviceLogSyncBean{" +
                "filePath='" + filePath + '\'' +
                ", byteSize=" + byteSize +
                '}';
    }
}
