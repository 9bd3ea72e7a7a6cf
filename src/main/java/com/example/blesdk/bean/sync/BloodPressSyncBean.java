/*
 * Collects blood-pressure entries as a time value, an item count and a list of BloodPressItemBean,
 * all filled through setters.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * @desc: 血压数据集合
 */

public class BloodPressSyncBean {
    private long time;
    /**
     * itemCount is stored on its own and is never checked against the size of items.
     */
    private int itemCount;
    private List<BloodPressItemBean> items;

    public int getItemCount() {
        return itemCount;
    }


    public List<BloodPressItemBean> getItems() {
        return items;
    }


    public long getTime() {
        return time;
    }


    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<BloodPressItemBean> items) {
        // Keeps the passed list reference, not a copy; a null argument makes getItems return null.
        this.items = items;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "BloodPressSyncBean{" +
                "time=" + time +
                ", itemCount=" + itemCount +
                ", items=" + items +
                '}';
    }
}
