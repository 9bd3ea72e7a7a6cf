package com.meltelio.sdk.ble.keepfit.aidl;

import java.util.ArrayList;
import java.util.List;

/** The contacts the keepfit service sends to the watch. */
public class ContactInfo {
    private final List<ContactInfoItem> itemsContact;

    public ContactInfo(List<ContactInfoItem> itemsContact) {
        this.itemsContact = itemsContact == null ? new ArrayList<>() : itemsContact;
    }

    public List<ContactInfoItem> getItemsContact() {
        return itemsContact;
    }
}
