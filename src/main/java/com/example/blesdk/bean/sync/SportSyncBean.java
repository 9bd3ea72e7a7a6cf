/*
 * Bundles one sync result as two lists: per-workout SportItemBean details and SportResultBean
 * summaries. Each list is set separately, nothing here pairs their entries or checks that their
 * sizes match, and either may be null.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

public class SportSyncBean {
    private List<SportItemBean> items;
    private List<SportResultBean> resultItems;

    public List<SportItemBean> getItems ( ) {
        return items;
    }

    public List<SportResultBean> getResultItems ( ) {
        return resultItems;
    }

    public void setItems ( List<SportItemBean> items ) {
        this.items = items;
    }

    public void setResultItems ( List<SportResultBean> resultItems ) {
        this.resultItems = resultItems;
    }

    @Override
    public String toString() {
        return "SportSyncBean{" +
                "items=" + items +
                ", resultItems=" + resultItems +
                '}';
    }
}
