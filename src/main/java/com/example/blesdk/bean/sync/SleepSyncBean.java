/*
 * Gathers SleepItemBean segments for one record along with a time and three long totals: total
 * sleep, asleep and awake time. Every field is set on its own. No setter works out a total from
 * the items or from the other totals, so the caller keeps them consistent.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

public class SleepSyncBean {
    private long time;
    private long totalSleepTime;
    private long asleepTime;
    private long awakeTime;
    private int itemCount;
    /**
     * Stays null until setItems runs, and setting it leaves itemCount unchanged.
     */
    private List<SleepItemBean> items;

    public long getAsleepTime ( ) {
        return asleepTime;
    }

    public long getAwakeTime() {
        return awakeTime;
    }

    public int getItemCount() {
        return itemCount;
    }

    public List<SleepItemBean> getItems ( ) {
        return items;
    }

    public long getTime() {
        return time;
    }

    public long getTotalSleepTime() {
        return totalSleepTime;
    }

    public void setAsleepTime ( long asleepTime ) {
        this.asleepTime = asleepTime;
    }

    public void setAwakeTime( long awakeTime ) {
        this.awakeTime = awakeTime;
    }

    public void setItemCount( int itemCount ) {
        this.itemCount = itemCount;
    }

    public void setItems ( List<SleepItemBean> items ) {
        this.items = items;
    }

    public void setTime( long time ) {
        this.time = time;
    }

    public void setTotalSleepTime( long totalSleepTime ) {
        this.totalSleepTime = totalSleepTime;
    }

    @Override
    public String toString() {
        // Prints every field and expands items through each SleepItemBean's toString, so a long
        // segment list gives long text.
        return "SleepBean{" +
                "time=" + time +
                ", totalSleepTime=" + totalSleepTime +
                ", asleepTime=" + asleepTime +
                ", awakeTime=" + awakeTime +
                ", itemCount=" + itemCount +
                ", items=" + items +
                '}';
    }
}
