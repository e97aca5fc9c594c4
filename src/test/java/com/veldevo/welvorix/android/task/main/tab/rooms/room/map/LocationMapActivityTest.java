/*
 * Drives the map screen under Robolectric with a shadowed Geocoder that knows one address for one
 * exact coordinate pair. The first test plants a last known GPS fix at those coordinates, presses
 * the button and checks that the screen finishes with RESULT_OK, carrying the coordinates and that
 * address as result extras. The second opens the screen with a location already in the intent and
 * checks that the picking controls are hidden. The shadow is set for the whole class through
 * @Config, so both tests use it.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * J57: pick a place on the map and share it; view a shared location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationMapActivityTest.TowerGeocoder.class)
public class LocationMapActivityTest {

    /** Knows one address: the one at the tower's coordinates. */
    @Implements(Geocoder.class)
    public static class TowerGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> result = new ArrayList<>();
            // Exact double comparison works because the planted fix uses the same literals; any
            // rounded or recomputed coordinate misses and yields an empty list rather than an
            // error.
            if (latitude == 35.6586 && longitude == 139.7454) {
                Address address = new Address(Locale.JAPAN);
                address.setAddressLine(0, "4-2-8 Shibakoen, Minato-ku, Tokyo");
                result.add(address);
            }
            return result;
        }
    }

    @Test
    public void picksTheDevicePlaceAndReturnsItsAddress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the activity is built, so they already hold
        // during its setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6586);
        here.setLongitude(139.7454);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and given `here` as its last known location on the
        // LocationManager shadow, which makes the device's place 35.6586, 139.7454.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        LocationMapActivity activity = Robolectric.buildActivity(LocationMapActivity.class, new Intent()).setup().get();
        // Runs the tasks posted to the main looper during setup before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button).performClick();
        // The result is checked only once the activity is finishing; the pick completes after the
        // click returns.
        RoomTestSupport.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // A 1e-9 tolerance allows for double rounding, and the 0.0 defaults make a missing extra
        // fail the check.
        assertEquals(35.6586, result.getDoubleExtra("latitude", 0.0), 1e-9);
        assertEquals(139.7454, result.getDoubleExtra("longitude", 0.0), 1e-9);
        assertEquals("4-2-8 Shibakoen, Minato-ku, Tokyo", result.getStringExtra("location"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedLocationIsShownWithoutPicking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The screen gets a place, its name and a float zoom, with no location on the device.
        Intent intent = new Intent()
                .putExtra("latitude", 34.6873)
                .putExtra("longitude", 135.5262)
                .putExtra("location", "Osaka Castle")
                .putExtra("zoom", 16.0f);

        LocationMapActivity activity = Robolectric.buildActivity(LocationMapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the pick button and the pin are GONE, so a shared location can be viewed but not
        // replaced.
        assertEquals(View.GONE, activity.findViewById(R.id.button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pin).getVisibility());
    }
}
