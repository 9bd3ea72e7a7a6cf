// Stand-in for the AMap maps SDK (com.amap.api.maps), a map renderer that can't be had here: a plain stand-in
// on which a map renders nothing.
package com.amap.api.maps;

import android.content.Context;
import com.amap.api.maps.model.LatLng;

/** Has no AMap coordinate data: no point is inside it, and a conversion gives the point back. */
public class CoordinateConverter {
    public enum CoordType { GPS }

    private LatLng source;

    public CoordinateConverter(Context context) {
    }

    public static boolean isAMapDataAvailable(double latitude, double longitude) {
        return false;
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        source = latLng;
        return this;
    }

    public LatLng convert() {
        return source;
    }
}
