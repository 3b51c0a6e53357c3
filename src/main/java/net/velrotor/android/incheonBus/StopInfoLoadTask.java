package net.velrotor.android.incheonBus;

/**
 * Loads the bus stop screen's routes and arrivals on its own thread, one load at a time:
 * stateMode 1 is the first load, 2 a reload (the button), which only changes the message shown
 * meanwhile.
 */
class StopInfoLoadTask implements Runnable {

	private final BusStopInfoActivity activity;
	private final int stateMode;

	StopInfoLoadTask(BusStopInfoActivity activity, int stateMode) {
		this.activity = activity;
		this.stateMode = stateMode;
	}

	public void run() {
		synchronized (activity) {
			if (activity.isLoading) return;
			activity.isLoading = true;
			if (activity.loader == null) activity.loader = new StopInfoLoader(activity);
		}
		activity.isRefreshing = stateMode != 1;
		activity.runOnUiThread(new ShowLoadingTask(activity));
		activity.loader.load();
	}
}
