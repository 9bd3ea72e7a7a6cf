/*
 * Holds one contact's id, name and number, fixed at construction and read through getters;
 * ContactInfo carries a list of these, and neither name nor number is checked for null.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

/** A contact the keepfit service sends to the watch. */
public class ContactInfoItem {
    private final int contactId;
    private final String contactName;
    private final String phoneNum;

    public ContactInfoItem(int contactId, String contactName, String phoneNum) {
        this.contactId = contactId;
        this.contactName = contactName;
        this.phoneNum = phoneNum;
    }

    public int getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }
}
