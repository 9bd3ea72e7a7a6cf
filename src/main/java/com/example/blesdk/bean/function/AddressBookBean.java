/*
 * Holds one contact as a name string and a number string. Both are set and read through plain
 * accessors with no checks, so either may stay null.
 */
package com.example.blesdk.bean.function;

public class AddressBookBean {
    /**
     * 联系人名字
     */
    private String contactName;
    /**
     * 联系人电话
     */
    private String contactNum;

    public String getContactName() {
        return contactName;
    }

    public String getContactNum() {
        return contactNum;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactNum(String contactNum) {
        this.contactNum = contactNum;
    }
}
