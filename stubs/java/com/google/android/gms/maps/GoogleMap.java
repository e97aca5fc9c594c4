/*
 * Stand-in for Google Maps' map (see SupportMapFragment): the camera, the markers and the
 * my-location dot, drawn in Web Mercator where the world is 256 dp wide at zoom 0. My location is
 * the fused location's last fix (see com.google.android.gms.location.FusedLocationProviderClient).
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final Context context;
    private final float density;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 2.0f);
    private boolean myLocationEnabled;
    /**
     * The map is drawn only while a view is attached, as grid lines, marker dots and a location
     * dot rather than the library's map tiles. addMarker here returns nothing, where the library
     * returns the added Marker.
     */
    View view;

    GoogleMap(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
        redraw();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        redraw();
    }

    /** Like Google Maps, this needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission()) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        redraw();
    }

    void pan(float dx, float dy) {
        double world = worldSize(camera.zoom);
        double x = toX(camera.target.longitude, world) + dx;
        double y = Math.max(0.0, Math.min(world, toY(camera.target.latitude, world) + dy));
        camera = new CameraPosition(new LatLng(toLatitude(y, world), x / world * 360.0 - 180.0), camera.zoom);
        redraw();
    }

    void draw(Canvas canvas, int width, int height) {
        double world = worldSize(camera.zoom);
        double left = toX(camera.target.longitude, world) - width / 2.0;
        double top = toY(camera.target.latitude, world) - height / 2.0;
        canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE4));
        // Grid lines about 64 dp apart.
        double step = 90.0 / Math.pow(2.0, Math.floor(camera.zoom));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(0xB8, 0xC4, 0xB0));
        for (double lng = Math.floor((left / world * 360.0 - 180.0) / step) * step;
             toX(lng, world) - left <= width; lng += step) {
            float x = (float) (toX(lng, world) - left);
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (double lat = Math.floor(toLatitude(top + height, world) / step) * step;
             lat <= 90.0 && toY(lat, world) - top >= 0; lat += step) {
            float y = (float) (toY(lat, world) - top);
            canvas.drawLine(0, y, width, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(14 * density);
        for (MarkerOptions marker : markers) {
            float x = (float) (toX(marker.getPosition().longitude, world) - left);
            float y = (float) (toY(marker.getPosition().latitude, world) - top);
            paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
            canvas.drawCircle(x, y, 8 * density, paint);
            if (marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), x + 10 * density, y - 10 * density, paint);
            }
        }
        Location location = myLocationEnabled ? lastKnownLocation() : null;
        if (location != null) {
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle((float) (toX(location.getLongitude(), world) - left),
                    (float) (toY(location.getLatitude(), world) - top), 6 * density, paint);
        }
    }

    private Location lastKnownLocation() {
        Task<Location> task = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
        return task.isSuccessful() ? task.getResult() : null;
    }

    private boolean hasLocationPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    private double worldSize(float zoom) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    private static double toX(double longitude, double world) {
        return (longitude + 180.0) / 360.0 * world;
    }

    private static double toY(double latitude, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * world;
    }

    private static double toLatitude(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / world))));
    }
}
