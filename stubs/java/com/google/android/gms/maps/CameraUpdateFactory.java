/*
 * Stand-in for Google Maps' camera moves (see SupportMapFragment). Zoom runs from 2 (the whole
 * world) to 21 (buildings), as in Google Maps.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, Math.max(2.0f, Math.min(21.0f, zoom)));
    }
}
