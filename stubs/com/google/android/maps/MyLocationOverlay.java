// Stand-in for Google Maps Android API v1: the user's location on the map; it hands on to the
// platform LocationManager (which Robolectric lets a test or run set) and draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
    private Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
    }

    /** Listens to every enabled provider; false when none is. */
    public synchronized boolean enableMyLocation() {
        boolean enabled = false;
        for (String provider : locationManager.getProviders(true)) {
            if (lastFix == null) lastFix = locationManager.getLastKnownLocation(provider);
            locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            enabled = true;
        }
        return enabled;
    }

    public synchronized void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public synchronized GeoPoint getMyLocation() {
        return lastFix == null ? null
                : new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
    }

    /** Runs the task at the first fix (at once if there is one already). */
    public synchronized boolean runOnFirstFix(Runnable task) {
        if (lastFix != null) {
            task.run();
            return true;
        }
        firstFixTasks.add(task);
        return false;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        lastFix = location;
        for (Runnable task : firstFixTasks) task.run();
        firstFixTasks.clear();
        mapView.postInvalidate();
    }
}
