package com.meltelio.sdk.ble.keepfit.aidl;

import java.util.ArrayList;
import java.util.List;

/** The e-cards the keepfit service sends to the watch. */
public class ECardInfo {
    private final List<ECardInfoItem> itemsECard;

    public ECardInfo(List<ECardInfoItem> itemsECard) {
        this.itemsECard = itemsECard == null ? new ArrayList<>() : itemsECard;
    }

    public List<ECardInfoItem> getItemsECard() {
        return itemsECard;
    }
}
