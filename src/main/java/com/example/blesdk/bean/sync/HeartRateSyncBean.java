/*
 * Collects HeartRateItemBean entries with a time value and an item count, all set from outside.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * @desc: 心率数据集合
 */

public class HeartRateSyncBean {
    private long time;
    /**
     * Set independently of items; nothing recomputes it when the list changes.
     */
    private int itemCount;
    private List<HeartRateItemBean> items;


    public int getItemCount() {
        return itemCount;
    }


    public List<HeartRateItemBean> getItems() {
        return items;
    }


    public long getTime() {
        return time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<HeartRateItemBean> items) {
        // Keeps the given list reference, so later changes the caller makes to that list are
        // visible through getItems.
        this.items = items;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "HeartRateSyncBean{" +
                "time=" + time +
                ", itemCount=" + itemCount +
                ", items=" + items +
                '}';
    }
}
