// Stand-in for the AMap search SDK (com.amap.api.services), a geocoding service that can't be had here: a plain
// stand-in whose reverse geocode answers no address.
package com.amap.api.services.core;

public class LatLonPoint {
    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
