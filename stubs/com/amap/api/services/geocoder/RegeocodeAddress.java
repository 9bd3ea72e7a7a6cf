// Stand-in for the AMap search SDK (com.amap.api.services), a geocoding service that can't be had here: a plain
// stand-in whose reverse geocode answers no address.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;
import java.util.List;

public class RegeocodeAddress {
    public String getFormatAddress() {
        return "";
    }

    public List<PoiItem> getPois() {
        return java.util.Collections.emptyList();
    }
}
