/*
 * Shows a Google map in one of two modes, chosen by whether the "location" intent extra is
 * present. With a name, it marks the given coordinates, moves the camera there at the given zoom,
 * and hides the pick button and pin. Without a name, the user pans the map, and the button
 * reverse-geocodes the camera centre on a worker thread. The address goes back on the UI thread to
 * LocationMapResultTask, or LocationMapFailedTask on no result or an error. In that mode, location
 * permission also leads to a GoogleApiClient connection whose callback moves the camera to the
 * last known position.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room.map;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.util.AppUtils;
import app.base.AppBaseActivity;
import app.storage.Log;
import room.location.LocationMapFailedTask;
import room.location.LocationMapResultTask;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public class LocationMapActivity
		extends AppBaseActivity
		implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public GoogleMap map;
	public GoogleApiClient apiClient;
	/**
	 * Start from the intent extras, defaulting to 0.0. In picking mode they are overwritten with
	 * the camera centre when the button is tapped.
	 */
	public double latitude;
	public double longitude;
	/**
	 * Null selects picking mode.
	 */
	public String locationName;
	/**
	 * Defaults to 14 and is refreshed from the camera on each button tap.
	 */
	public float zoom;

	/**
	 * Set on the first tap and never cleared in this class, so later taps start no further lookup.
	 */
	public boolean addressRequested = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_map);

		final Intent intent = getIntent();
		latitude = intent.getDoubleExtra("latitude", 0.0);
		longitude = intent.getDoubleExtra("longitude", 0.0);
		locationName = intent.getStringExtra("location");
		zoom = intent.getFloatExtra("zoom", 14.0f);

		setupToolbarWithNavigation(getString(R.string.location_map_title));

		final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		if (mapFragment == null) {
			if (Log.isEnabled()) Log.error("LocationMapActivity", "mapFragment is null.");
			finish();
			return;
		}
		// onMapReady decides the mode once the map exists.
		mapFragment.getMapAsync(this);

		final Button button = findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map is fetched again on each tap so the camera target and zoom are read as
				// they are at that moment.
				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						final LatLng center = googleMap.getCameraPosition().target;
						zoom = googleMap.getCameraPosition().zoom;
						final double latitude = center.latitude;
						final double longitude = center.longitude;
						if (!LocationMapActivity.this.addressRequested) {
							LocationMapActivity.this.addressRequested = true;
							LocationMapActivity.this.latitude = latitude;
							LocationMapActivity.this.longitude = longitude;
							// getFromLocation blocks, so it runs off the UI thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									// 住所
									final String addressName;
									try {
										final Geocoder geocoder = new Geocoder(LocationMapActivity.this);
										// Geocoder runs on a worker thread started from the map-ready callback; an
										// empty result or any exception reports failure instead of a result.
										final List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
										if (addressList == null || addressList.size() == 0) {
											runOnUiThread(new LocationMapFailedTask(LocationMapActivity.this));
											return;
										}
										// Only the first line of the single requested address is
										// used.
										addressName = addressList.get(0).getAddressLine(0);
									} catch (Exception e) {
										// エラー発生時の処理
										e.printStackTrace();
										runOnUiThread(new LocationMapFailedTask(LocationMapActivity.this));
										return;
									}
									runOnUiThread(new LocationMapResultTask(LocationMapActivity.this, addressName));
								}
							}).start();
						}
					}
				});
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Disconnects any client built in picking mode before the references are dropped.
		if (apiClient != null) {
			apiClient.disconnect();
		}
		apiClient = null;
		map = null;
		super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (Log.isEnabled()) Log.log("LocationMapActivity", "onMapReady");
		boolean permission = PermissionManager.hasPermission(this, PermissionManager.PERMISSION.LOCATION);
		if (permission) {
			// Permission is requested only when it is missing. Its result arrives in
			// onRequestPermissionsResult, which asks for the map again.
			googleMap.setMyLocationEnabled(true);
		} else {
			PermissionManager.requestPermission(this, PermissionManager.PERMISSION.LOCATION);
		}
		if (locationName == null) {
			// Without permission, picking mode stops here and map stays null. A later grant runs
			// this method again through getMapAsync.
			if (!permission) {
				return;
			}
			// map is stored before connecting so onConnected can draw on it.
			map = googleMap;
			// The client is built once and reused if onMapReady runs again.
			if (apiClient == null) buildApiClient();
			apiClient.connect();
		} else {
			// Viewing mode needs no permission. It shows the given place and hides the pick
			// controls, so no address lookup can start.
			final LatLng latLng = new LatLng(latitude, longitude);
			googleMap.addMarker(new MarkerOptions().position(latLng).title(locationName));
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
			final View button = findViewById(R.id.button);
			button.setVisibility(View.GONE);
			final View pin = findViewById(R.id.pin);
			pin.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Permission is checked again before reading the last location.
		if (PermissionManager.hasPermission(this, PermissionManager.PERMISSION.LOCATION)) {
			final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
			client.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					// last known location received
					if (location != null) {
						final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
						map.addMarker(new MarkerOptions().position(latLng).title(LocationMapActivity.this.getString(R.string.location_map_current_location)));
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
					}
				}
			});
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Do nothing
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Inform the user that we are not able to get the location
		Toast.makeText(this, R.string.location_map_failed_current_location, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only request code 1 is handled here; other codes fall through to super.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
					if (mapFragment == null) {
						if (Log.isEnabled()) Log.error("LocationMapActivity", "mapFragment is null.");
						return;
					}
					mapFragment.getMapAsync(this);
				} else if (locationName == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (Log.isEnabled()) Log.debug("LocationMapActivity", "permission denied.");
							finish();
						}
					});
				}
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Registers this activity for both connection callbacks and the failure callback, with the
	 * LocationServices API added.
	 */
	public synchronized void buildApiClient() {
		apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}
}
