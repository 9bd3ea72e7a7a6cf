/*
 * Holds one e-card's id, name and content, set once in the constructor and read through getters;
 * ECardInfo carries a list of them, and no value is checked.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

/** An e-card the keepfit service sends to the watch. */
public class ECardInfoItem {
    private final int ecardId;
    private final String name;
    private final String content;

    public ECardInfoItem(int ecardId, String name, String content) {
        this.ecardId = ecardId;
        this.name = name;
        this.content = content;
    }

    public int getEcardId() {
        return ecardId;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
