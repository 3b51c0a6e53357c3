package net.velrotor.android.incheonBus.v3;

import net.velrotor.android.incheonBus.data.RouteLoadListener;

/**
 * Hands the route type's loading steps (called on the worker threads) to the UI thread.
 */
class RouteLoadCallback implements RouteLoadListener {
	private InfoActivity activity;

	RouteLoadCallback(InfoActivity activity) {
		this.activity = activity;
	}

	/** 노선 정보를 받았다 */
	public void updateHeader() {
		activity.runOnUiThread(activity.titleUpdateTask);
	}

	/** 경유 정류장 목록을 받았다 */
	public void updateStopList() {
		activity.runOnUiThread(activity.stopsRedrawTask);
	}

	public void updateStatus() {
		activity.runOnUiThread(activity.routeRefreshTask);
	}
}
