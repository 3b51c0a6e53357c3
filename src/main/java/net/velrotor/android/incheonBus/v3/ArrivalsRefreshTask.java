package net.velrotor.android.incheonBus.v3;

import java.util.Collections;

/**
 * Stop type: orders the routes by their arrivals and redraws the rows.
 */
class ArrivalsRefreshTask implements Runnable {
	private InfoActivity activity;

	ArrivalsRefreshTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		Collections.sort(activity.routes, activity.arrivalComparator);
		activity.listUpdateTask.run();
	}
}
