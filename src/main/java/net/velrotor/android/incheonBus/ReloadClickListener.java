package net.velrotor.android.incheonBus;

import android.view.View;

/**
 * The route screen's reload button loads the stops and buses again, unless a load runs.
 */
class ReloadClickListener implements View.OnClickListener {

	private final RouteInfoActivity activity;

	ReloadClickListener(RouteInfoActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (activity.loading) return;
		activity.reloading = true;
		activity.loadStopsForArea(activity.routeSource.getAreaCode());
	}
}
