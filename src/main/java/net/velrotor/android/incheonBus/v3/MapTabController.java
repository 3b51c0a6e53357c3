package net.velrotor.android.incheonBus.v3;

import android.view.View;

/**
 * The map tab: the stops around the last known location (LocationPanel without a stop).
 */
class MapTabController {
	private LocationPanel panel;
	final View view;

	MapTabController(MainTabNavigation activity) {
		panel = new LocationPanel(activity, null);
		view = panel.createView(null, null);
	}

	void resume() {
		panel.resume();
	}

	void stop() {
		panel.stop();
	}
}
