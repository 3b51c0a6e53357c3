package net.velrotor.android.incheonBus.v3;

import net.velrotor.android.koreabus.KoreaBusApplication;

/**
 * Route type: requests the route's details (first and last bus, interval, company) for the
 * header's route text.
 */
class StopsTask implements Runnable {
	private InfoActivity activity;

	StopsTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		String info = null;
		try {
			info = activity.route.getRoute().requestRouteInfo(KoreaBusApplication.Companion.getCompatibleContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (InfoActivity.isCurrentThreadCancelled()) return;
		activity.routeInfo = info;
		activity.loading = false;
		activity.routeListener.updateHeader();
	}
}
