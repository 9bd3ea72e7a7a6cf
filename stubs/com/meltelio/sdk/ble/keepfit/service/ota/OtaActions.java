// Stand-in for the keepfit SDK's watch-OTA transfer library (vendor code, not in the tree): a plain stand-in that
// lets the service run; it keeps what it is given and transfers nothing.
package com.meltelio.sdk.ble.keepfit.service.ota;

/** The OTA broadcast: sent, registered and handled under one action. */
public final class OtaActions {
    public static final String ACTION_OTA = "com.meltelio.sdk.ble.keepfit.ACTION_OTA";
    public static final String ACTION_OTA_STATE = ACTION_OTA;
    public static final String ACTION_OTA_UPDATE = ACTION_OTA;

    private OtaActions() {
    }
}
