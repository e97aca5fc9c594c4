/*
 * Stand-in for Google Maps' coordinates (see com.google.android.gms.maps.SupportMapFragment):
 * latitude is held to -90..90 and longitude wrapped into -180..180, as in Google Maps.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = -180.0 <= longitude && longitude < 180.0
                ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
