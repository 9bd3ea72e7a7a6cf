/*
 * Groups BloodSugarItemBean entries with a time value and an item count. It defines no toString,
 * so printing it shows only the class name and hash.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * @desc: 血糖数据集合
 */

public class BloodSugarSyncBean {
    private long time;
    /**
     * Set separately and never derived from items.
     */
    private int itemCount;
    private List<BloodSugarItemBean> items;

    public int getItemCount() {
        return itemCount;
    }


    public List<BloodSugarItemBean> getItems() {
        return items;
    }


    public long getTime() {
        return time;
    }


    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<BloodSugarItemBean> items) {
        this.items = items;
    }

    public void setTime(long time) {
        this.time = time;
    }


}
