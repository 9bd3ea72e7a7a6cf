/*
 * Identifies a watch face by a type flag and a string id; getDialId returns null until setDialId
 * is called.
 */
package com.example.blesdk.bean.function;

/**
 * type 0表示SDK和APP表盘 1表示设备表盘
 * dialID 表盘id
 */

public class DialBean {
    private int type;
    private String dialId;

    public String getDialId() {
        return dialId;
    }

    public int getType() {
        return type;
    }

    public void setDialId(String dialId) {
        this.dialId = dialId;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // toString quotes dialId, so a missing id prints as 'null'.
        return "DialBean{" +
                "type=" + type +
                ", dialId='" + dialId + '\'' +
                '}';
    }
}
