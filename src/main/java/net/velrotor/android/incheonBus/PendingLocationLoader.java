/*
 * Reads currentPoint, queries the database for stops in a square around it, sorts them nearest
 * first and converts at most MAX_STOPS of them to BusStopData. The display step is then posted to
 * the UI thread: it replaces the list's adapter, sets the header message and redraws the markers.
 * With no point, or a query that fails at once, the list is empty and the "no nearby stops"
 * message shows.
 */
package net.velrotor.android.incheonBus;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.koreabus.manager.DatabaseManager;
import net.velrotor.koreabusappcore.model.BusStop;

/**
 * Loads the stops around LocationActivity's currentPoint from the app database, nearest first,
 * and shows them in the list and as markers.
 */
class PendingLocationLoader implements Runnable {

	/** Half the side of the square searched, in degrees (about 500 m). */
	static final double RANGE = 0.005;
	/**
	 * Only this many of the nearest stops are listed and marked.
	 */
	static final int MAX_STOPS = 30;
	
	private LocationActivity activity;
	
	PendingLocationLoader(LocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		GeoPoint point = activity.currentPoint;
		final List busStops = new ArrayList();
		if (point != null) {
			final double latitude = point.getLatitudeE6() / 1E6;
			final double longitude = point.getLongitudeE6() / 1E6;
			try {
				DatabaseManager manager = DatabaseManager.Companion.getInstance();
				// The box spans RANGE on each side; at (37.45, 126.70) it runs from (37.445,
				// 126.695) to (37.455, 126.705).
				BusStop[] stops = manager.loadBusStopsIn(new LatLngBounds(new LatLng(latitude - RANGE, longitude - RANGE), new LatLng(latitude + RANGE, longitude + RANGE)));
				Arrays.sort(stops, new Comparator<BusStop>() {
					@Override
					public int compare(BusStop a, BusStop b) {
						return Double.compare(distance(a), distance(b));
					}
					
					private double distance(BusStop stop) {
						double dLat = stop.getLatitude() - latitude;
						// A degree of longitude shrinks by cos(latitude), about 0.79 at 37.5°, so
						// the offset is scaled first. The squared value orders stops the same as
						// the true distance, so no square root is taken.
						double dLon = (stop.getLongitude() - longitude) * Math.cos(Math.toRadians(latitude));
						return dLat * dLat + dLon * dLon;
					}
				});
				for (int i = 0; i < stops.length && i < MAX_STOPS; i++) {
					busStops.add(BusStopData.from(activity, stops[i]));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.busStopAdapter = new BusStopAdapter(activity, activity, busStops);
				activity.listView.setAdapter(activity.busStopAdapter);
				// 0 is passed in place of a message id when stops were found.
				ArrivalAutoRefresher.showMessage(activity, activity.headerView, busStops.isEmpty() ? R.string.msg_no_nearby_bus_stops : 0, null, false);
				activity.refreshMarkers();
			}
		});
	}
}
