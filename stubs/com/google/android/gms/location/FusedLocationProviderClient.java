// Stand-in for Google Play services Location (not servable here): hands requests on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String TAG = "FusedLocationStub";

    private final Context context;
    private final Map<LocationCallback, Registration> registrations = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
    }

    /**
     * Listens to the GPS and network providers (network only unless high accuracy is asked) on the
     * given looper. Asking again with the same callback replaces its earlier request. Without a
     * location permission nothing is registered and the failure is only logged.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Looper target = looper != null ? looper : Looper.myLooper();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || target == null) {
            Log.w(TAG, "no LocationManager or looper; request ignored");
            return;
        }
        List<String> providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new ArrayList<>(Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER))
                : new ArrayList<>(Collections.singletonList(LocationManager.NETWORK_PROVIDER));
        providers.retainAll(manager.getAllProviders());
        long minTime = request.fastestInterval >= 0 ? Math.min(request.fastestInterval, request.interval) : request.interval;

        final Registration registration = new Registration(manager, callback, new Handler(target));
        for (String provider : providers) {
            try {
                manager.requestLocationUpdates(provider, minTime, 0f, registration, target);
                registration.listening = true;
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + provider + " updates", e);
            }
        }
        if (!registration.listening) return;
        registrations.put(callback, registration);
        if (request.expirationDuration < Long.MAX_VALUE / 2) {
            registration.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (registrations.get(callback) == registration) removeLocationUpdates(callback);
                }
            }, Math.max(0L, request.expirationDuration));
        }
    }

    /**
     * Returns nothing, where the Play services client returns a Task for the removal;
     * requestLocationUpdates likewise returns nothing here instead of a Task.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        Registration registration = registrations.remove(callback);
        if (registration != null) {
            registration.handler.removeCallbacksAndMessages(null);
            registration.manager.removeUpdates(registration);
        }
    }

    private static final class Registration implements LocationListener {
        final LocationManager manager;
        final LocationCallback callback;
        final Handler handler;
        boolean listening;

        Registration(LocationManager manager, LocationCallback callback, Handler handler) {
            this.manager = manager;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
