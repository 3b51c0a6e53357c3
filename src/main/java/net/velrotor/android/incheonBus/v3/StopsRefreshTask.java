package net.velrotor.android.incheonBus.v3;

/**
 * Redraws the footer (list loading or "no stops/routes") and the list rows.
 */
class StopsRefreshTask implements Runnable {
	private InfoActivity activity;

	StopsRefreshTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.updateRouteViews();
		activity.updateStopViews();
		activity.listUpdateTask.run();
	}
}
