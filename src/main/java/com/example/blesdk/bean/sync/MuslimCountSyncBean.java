/*
 * Groups MuslimCountItemBean entries with a time, an itemCount and a totalCount, each stored
 * separately through plain accessors.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

public class MuslimCountSyncBean {
    /**
     * Kept apart from items and never taken from items.size(), so the caller keeps the two
     * consistent.
     */
    private int itemCount;
    private List<MuslimCountItemBean> items;
    private long time;
    /**
     * Not summed from the items' counts here; getTotalCount returns whatever the setter last
     * received.
     */
    private int totalCount;

    public int getItemCount() {
        return itemCount;
    }

    public List<MuslimCountItemBean> getItems() {
        return items;
    }

    public long getTime() {
        return time;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<MuslimCountItemBean> items) {
        // Stores the caller's list reference, so later changes to that list show through getItems.
        this.items = items;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
