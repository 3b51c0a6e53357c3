package net.velrotor.android.incheonBus.v3;

/**
 * Redraws the header (route text, direction buttons, loading and error rows).
 */
class RouteRefreshTask implements Runnable {
	private InfoActivity activity;

	RouteRefreshTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.updateRouteViews();
	}
}
