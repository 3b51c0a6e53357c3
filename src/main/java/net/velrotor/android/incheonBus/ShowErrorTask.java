package net.velrotor.android.incheonBus;

import android.view.View;

/**
 * Shows in the bus stop screen's message row that the routes and arrivals could not be loaded.
 */
class ShowErrorTask implements Runnable {

	private final BusStopInfoActivity activity;

	ShowErrorTask(BusStopInfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.reloadButton.setEnabled(true);
		activity.messageView.setVisibility(View.VISIBLE);
		ArrivalAutoRefresher.showMessage(activity, activity.messageView, R.string.msg_error_loading_arrivals, null, false);
	}
}
