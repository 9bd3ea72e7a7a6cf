// Stand-in for the AMap search SDK (com.amap.api.services), a geocoding service that can't be had here: a plain
// stand-in whose reverse geocode answers no address.
package com.amap.api.services.geocoder;

/** A reverse-geocode answer that holds no address. */
public class RegeocodeResult {
    private final RegeocodeQuery query;

    RegeocodeResult(RegeocodeQuery query) {
        this.query = query;
    }

    public RegeocodeQuery getRegeocodeQuery() {
        return query;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return null;
    }
}
