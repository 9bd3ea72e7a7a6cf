/*
 * Collects HrvItemBean entries with a time value and an item count, each set through a setter.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * @desc: HRV数据集合
 */

public class HrvSyncBean {
    private long time;
    /**
     * Not tied to items.size(); the two are set separately.
     */
    private int itemCount;
    private List<HrvItemBean> items;


    public int getItemCount() {
        return itemCount;
    }


    public List<HrvItemBean> getItems() {
        return items;
    }


    public long getTime() {
        return time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<HrvItemBean> items) {
        // Stores the list reference directly; a null list makes getItems return null and prints as
        // items=null.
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
