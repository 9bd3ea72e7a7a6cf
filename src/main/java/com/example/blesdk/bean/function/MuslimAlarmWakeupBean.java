/*
 * Wraps a list of maps from string keys to long values for the wake-up alarm; the list is stored
 * and returned by reference.
 */
package com.example.blesdk.bean.function;

import java.util.HashMap;
import java.util.List;

/**
 * 穆斯林唤醒
 *
 *
 */

public class MuslimAlarmWakeupBean {
    private List<HashMap<String,Long>> list;

    public List<HashMap<String, Long>> getList() {
        return list;
    }

    public void setList(List<HashMap<String, Long>> list) {
        this.list = list;
    }
}
