package net.velrotor.android.incheonBus.v3;

/**
 * Route type, stops loaded: redraws header, footer and rows, then goes to the focused stop.
 */
class StopsRedrawTask implements Runnable {
	private InfoActivity activity;

	StopsRedrawTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.stopsRefreshTask.run();
		activity.subRouteRefreshTask.run();
	}
}
