/*
 * Groups VaperDetailItemBean entries with a time and an itemCount that no setter derives from the
 * list. It defines no toString, so printing it gives the default Object text.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

public class VaperDetailSyncBean {
    private int itemCount;
    private List<VaperDetailItemBean> items;
    private long time;

    public int getItemCount() {
        return itemCount;
    }

    public List<VaperDetailItemBean> getItems ( ) {
        return items;
    }

    public long getTime() {
        return time;
    }

    public void setItemCount( int itemCount ) {
        this.itemCount = itemCount;
    }

    public void setItems ( List<VaperDetailItemBean> items ) {
        this.items = items;
    }

    public void setTime( long time ) {
        this.time = time;
    }
}
