/*
 * Shows a "finding location" message and then the user's position once the overlay reports its
 * first fix. If the overlay is missing, it does nothing. The tracking flag is given to the overlay
 * and decides whether the map animates to the point. Text changes are posted to the UI thread.
 */
package net.velrotor.android.incheonBus;

import android.widget.TextView;

import com.google.android.maps.GeoPoint;

/**
 * Waits for the user's position and shows it; when tracking, moves the map there and keeps
 * following it.
 */
class MyLocationTask implements Runnable {

	private LocationActivity activity;
	private TextView textView;
	private boolean tracking;
	
	MyLocationTask(LocationActivity activity, TextView textView, boolean tracking) {
		this.activity = activity;
		this.textView = textView;
		this.tracking = tracking;
	}

	@Override
	public void run() {
		final CurrentLocationOverlay overlay = activity.myLocationOverlay;
		if (overlay == null) {
			return;
		}
		overlay.tracking = tracking;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textView.setText(R.string.msg_finding_location);
			}
		});
		overlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				final GeoPoint point = overlay.getMyLocation();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// E6 values are micro-degrees, so 37456000 / 1E6 gives 37.456.
						textView.setText(activity.getString(R.string.text_my_location_at, point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6));
						if (tracking && activity.mapController != null) {
							activity.mapController.animateTo(point);
						}
					}
				});
			}
		});
	}
}
