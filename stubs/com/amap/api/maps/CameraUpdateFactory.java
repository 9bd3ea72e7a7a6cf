// Stand-in for the AMap maps SDK (com.amap.api.maps), a map renderer that can't be had here: a plain stand-in
// on which a map renders nothing.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate();
    }
}
