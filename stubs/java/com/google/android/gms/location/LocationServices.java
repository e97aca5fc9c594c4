/*
 * Stand-in for Google Play services' location API (play-services-location, which needs Google Play
 * services): the fused location is the device's own LocationManager (see
 * FusedLocationProviderClient).
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API", Context.LOCATION_SERVICE);

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
