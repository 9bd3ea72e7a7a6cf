/*
 * Collects BodyTempItemBean entries under one time value with an item count, all supplied by
 * setters.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * @desc: 体温数据集合
 */

public class BodyTempSyncBean {
    private long time;
    /**
     * No code here keeps itemCount equal to items.size(); each is set on its own.
     */
    private int itemCount;
    private List<BodyTempItemBean> items;


    public int getItemCount() {
        return itemCount;
    }


    public List<BodyTempItemBean> getItems() {
        return items;
    }


    public long getTime() {
        return time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<BodyTempItemBean> items) {
        // The list reference is kept as passed, so the caller and this bean share the same list.
        this.items = items;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "BodyTempSyncBean{" +
                "time=" + time +
                ", itemCount=" + itemCount +
                ", items=" + items +
                '}';
    }
}
