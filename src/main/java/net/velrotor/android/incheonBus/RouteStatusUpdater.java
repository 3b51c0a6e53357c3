package net.velrotor.android.incheonBus;

import android.view.View;

/**
 * Shows the route screen's loading state in its message row: what is loading while a load runs;
 * after it, "no stops" for an empty list, else nothing.
 */
class RouteStatusUpdater implements Runnable {

	private final RouteInfoActivity activity;

	RouteStatusUpdater(RouteInfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.reloadButton.setEnabled(!activity.loading);
		if (activity.loading) {
			activity.messageView.setVisibility(View.VISIBLE);
			ArrivalAutoRefresher.showMessage(activity, activity.messageView, activity.reloading ? R.string.msg_loading_arrivals : R.string.msg_get_bus_stops, null, true);
		} else if (activity.stopList == null || activity.stopList.isEmpty()) {
			activity.messageView.setVisibility(View.VISIBLE);
			ArrivalAutoRefresher.showMessage(activity, activity.messageView, R.string.msg_no_bus_stops, null, false);
		} else {
			activity.messageView.setVisibility(View.GONE);
		}
	}
}
