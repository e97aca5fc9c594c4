/*
 * Stand-in for Google Maps (play-services-maps needs Google Play services to draw): see
 * SupportMapFragment.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
