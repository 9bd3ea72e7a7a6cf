// Stand-in for the AMap maps SDK (com.amap.api.maps), a map renderer that can't be had here: a plain stand-in
// on which a map renders nothing.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }
}
