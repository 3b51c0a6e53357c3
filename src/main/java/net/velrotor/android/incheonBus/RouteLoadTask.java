package net.velrotor.android.incheonBus;

import net.velrotor.android.koreabus.KoreaBusApplication;

/**
 * Loads the route screen's route: with stateMode 2 first its information text (for the header),
 * then, on the same thread, its stops with the buses on them.
 */
class RouteLoadTask implements Runnable {

	private final RouteInfoActivity activity;
	private final int stateMode;

	RouteLoadTask(RouteInfoActivity activity, int stateMode) {
		this.activity = activity;
		this.stateMode = stateMode;
	}

	public void run() {
		activity.loading = true;
		activity.updateStatus();
		if (stateMode == 2) {
			try {
				activity.routeTitle = activity.routeSource.getRoute().requestRouteInfo(KoreaBusApplication.Companion.getCompatibleContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			activity.updateHeader();
		}
		new StopLoadTask(activity, activity.routeSource.getAreaCode()).run();
	}
}
