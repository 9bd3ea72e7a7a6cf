/*
 * Holds one packet of stored sensor history: a reply type, a packet sequence number and four
 * sample lists. The lists hold green PPG, acceleration, red PPG and infrared samples. The
 * acceleration entries reuse SensorRawDataBean.AccRawItem. Every list starts as an empty
 * ArrayList, so a fresh bean can be filled through the getters without a null check.
 */
package com.example.blesdk.bean.function;

import java.util.ArrayList;
import java.util.List;

public class SensorHistoryRawBean {
    private int    type;           // 回复的数据类型
    private int    sequence;       // 包序列号
    private List<Integer>        ppgDataList  = new ArrayList<>(); // PPG绿灯数据
    private List<SensorRawDataBean.AccRawItem> accDataList  = new ArrayList<>(); // 加速度数据
    private List<Integer>        ppgRedDataList  = new ArrayList<>(); // PPG红灯数据
    private List<Integer>        irDataList      = new ArrayList<>(); // PPG红外数据

    public List<SensorRawDataBean.AccRawItem> getAccDataList() {
        return accDataList;
    }

    public List<Integer> getIrDataList() {
        return irDataList;
    }

    public List<Integer> getPpgDataList() {
        return ppgDataList;
    }

    public List<Integer> getPpgRedDataList() {
        return ppgRedDataList;
    }
    /**
     * 获取包序列号
     */
    public int getSequence() {
        return sequence;
    }

    public int getType() {
        return type;
    }

    /**
     * This replaces the whole list rather than appending to it. The list itself is stored, not a
     * copy of it.
     */
    public void setAccDataList(List<SensorRawDataBean.AccRawItem> accDataList) {
        this.accDataList = accDataList;
    }

    public void setIrDataList(List<Integer> irDataList) {
        this.irDataList = irDataList;
    }

    public void setPpgDataList(List<Integer> ppgDataList) {
        this.ppgDataList = ppgDataList;
    }

    public void setPpgRedDataList(List<Integer> ppgRedDataList) {
        this.ppgRedDataList = ppgRedDataList;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints the size of each list instead of its contents, so a packet with 25 green samples
        // logs as ppg=25. All four lists must be non-null at this point, because size() is called
        // on each one.
        return "SensorHistoryRawBean{" +
                "type=" + type +
                ", seq=" + sequence +
                ", ppg=" + ppgDataList.size() +
                ", acc=" + accDataList.size() +
                ", ppgRed=" + ppgRedDataList.size() +
                ", ir=" + irDataList.size() +
                '}';
    }
}
