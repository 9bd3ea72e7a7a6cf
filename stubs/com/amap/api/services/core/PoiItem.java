// Stand-in for the AMap search SDK (com.amap.api.services), a geocoding service that can't be had here: a plain
// stand-in whose reverse geocode answers no address.
package com.amap.api.services.core;

public class PoiItem {
    public String getTitle() {
        return "";
    }
}
