/*
 * Groups PressureItemBean readings with a batch time and an item count. The count is its own
 * field, and no setter ties it to the list's size.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

public class PressureSyncBean {
    private int itemCount;
    private List<PressureItemBean> items;
    private long time;

    public int getItemCount() {
        return itemCount;
    }

    public List<PressureItemBean> getItems ( ) {
        return items;
    }

    public long getTime() {
        return time;
    }

    public void setItemCount( int itemCount ) {
        this.itemCount = itemCount;
    }

    public void setItems ( List<PressureItemBean> items ) {
        this.items = items;
    }

    public void setTime( long time ) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Builds the items part from each element's own toString, so every reading appears in
        // full; an unset list prints as null.
        return "HeartRateSyncBean{" +
                "time=" + time +
                ", itemCount=" + itemCount +
                ", items=" + items +
                '}';
    }
}
