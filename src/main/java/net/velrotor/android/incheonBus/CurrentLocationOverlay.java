package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.location.Location;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The user's position on the map of LocationActivity; while it follows the user, each new fix
 * moves the map there (and so brings that place's stops).
 */
class CurrentLocationOverlay extends MyLocationOverlay {

	private LocationActivity locationActivity;
	boolean tracking = false;
	
	CurrentLocationOverlay(LocationActivity locationActivity, Activity activity, MapView mapView) {
		super(activity, mapView);
		this.locationActivity = locationActivity;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		if (tracking && locationActivity.mapController != null) {
			locationActivity.mapController.animateTo(getMyLocation());
		}
	}
}
