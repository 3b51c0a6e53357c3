package net.velrotor.android.incheonBus;

import android.view.View;

/**
 * A stop's marker on the map of LocationActivity (tagged with its data.BusStopData) opens its
 * bus stop screen.
 */
class MarkerClickListener implements View.OnClickListener {

	private LocationActivity activity;
	
	MarkerClickListener(LocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ResultClickListener.open(activity, v.getTag());
	}
}
