package net.velrotor.android.incheonBus;

import com.google.android.maps.GeoPoint;

/**
 * The location thread of LocationActivity: while the screen is active, each time the map has
 * moved to another place (the user's position, a stop, or panned by hand) it asks for that
 * place's stops.
 */
class NearbyStopLoader implements Runnable {

	private LocationActivity activity;
	
	NearbyStopLoader(LocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		GeoPoint lastCenter = null;
		while (activity.active) {
			GeoPoint center = activity.mapView.getMapCenter();
			boolean placed = center.getLatitudeE6() != 0 || center.getLongitudeE6() != 0;
			if (placed && (lastCenter == null || lastCenter.getLatitudeE6() != center.getLatitudeE6() || lastCenter.getLongitudeE6() != center.getLongitudeE6())) {
				lastCenter = center;
				activity.pendingPoint = center;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.fetchPendingLocation();
					}
				});
			}
			try { Thread.sleep(300); } catch (InterruptedException e) { return; }
		}
	}
}
