package net.velrotor.android.incheonBus;

import android.view.View;

/**
 * The buttons of LocationActivity: the switch shows the map with the list (mode 1) or the list
 * alone (mode 2); my location moves the map to the user's position and follows it.
 */
class LocationButtonListener implements View.OnClickListener {

	private LocationActivity activity;
	
	LocationButtonListener(LocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (v == activity.switchButton) {
			activity.mode = activity.mode == 1 ? 2 : 1;
			activity.mapContainer.setVisibility(activity.mode == 1 ? View.VISIBLE : View.GONE);
		} else if (v == activity.myLocationButton) {
			activity.showMyLocation(true);
		}
	}
}
