package net.velrotor.android.incheonBus.v3;

import android.location.Location;

import java.util.List;

import net.velrotor.android.incheonBus.data.BusStopData;

/**
 * Route type, "my location": finds the stop of the shown direction nearest to the last known
 * location and scrolls the list to it.
 */
class IndexTask implements Runnable {
	private InfoActivity activity;

	IndexTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		Location here = LocationPanel.lastLocation(activity);
		List stops = activity.subRoutes;
		if (here == null || stops == null) return;
		int nearest = -1;
		float nearestDistance = Float.MAX_VALUE;
		float[] distance = new float[1];
		for (int i = 0; i < stops.size(); i++) {
			BusStopData stop = (BusStopData)stops.get(i);
			Location.distanceBetween(here.getLatitude(), here.getLongitude(), stop.getStop().getLatitude(), stop.getStop().getLongitude(), distance);
			if (distance[0] < nearestDistance) {
				nearestDistance = distance[0];
				nearest = i;
			}
		}
		if (nearest < 0) return;
		final int position = nearest + activity.listView.getHeaderViewsCount();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.listView.setSelection(position);
			}
		});
	}
}
