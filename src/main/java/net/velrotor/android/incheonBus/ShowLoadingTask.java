package net.velrotor.android.incheonBus;

import android.view.View;

/**
 * Shows the bus stop screen's loading state in its message row: what is loading while a load
 * runs; after it, "no routes" for an empty list, else nothing.
 */
class ShowLoadingTask implements Runnable {

	private final BusStopInfoActivity activity;

	ShowLoadingTask(BusStopInfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.reloadButton.setEnabled(!activity.isLoading);
		if (activity.isLoading) {
			activity.messageView.setVisibility(View.VISIBLE);
			ArrivalAutoRefresher.showMessage(activity, activity.messageView, activity.isRefreshing ? R.string.msg_loading_arrivals : R.string.msg_get_routes, null, true);
		} else if (activity.items == null || activity.items.isEmpty()) {
			activity.messageView.setVisibility(View.VISIBLE);
			ArrivalAutoRefresher.showMessage(activity, activity.messageView, R.string.msg_no_routes, null, false);
		} else {
			activity.messageView.setVisibility(View.GONE);
		}
	}
}
