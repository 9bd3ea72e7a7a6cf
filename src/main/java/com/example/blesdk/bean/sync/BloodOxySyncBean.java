/*
 * Groups blood-oxygen readings as a time value, a count and a list of BloodOxyItemBean, all set
 * from outside.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * @desc: 血氧数据集合
 */

public class BloodOxySyncBean {
    private long time;
    /**
     * Nothing here derives itemCount from items, so the two are set independently and can
     * disagree.
     */
    private int itemCount;
    private List<BloodOxyItemBean> items;


    public int getItemCount() {
        return itemCount;
    }


    public List<BloodOxyItemBean> getItems() {
        return items;
    }


    public long getTime() {
        return time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<BloodOxyItemBean> items) {
        // Stores the caller's list reference itself, so later changes to that list show through
        // getItems.
        this.items = items;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "BloodOxySyncBean{" +
                "time=" + time +
                ", itemCount=" + itemCount +
                ", items=" + items +
                '}';
    }
}
