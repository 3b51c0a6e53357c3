package net.velrotor.android.incheonBus.v3;

import net.velrotor.android.incheonBus.data.BusStopViewListener;

/**
 * Hands the stop type's loading steps (called on the worker thread) to the UI thread.
 */
class StopViewCallback implements BusStopViewListener {
	private InfoActivity activity;

	StopViewCallback(InfoActivity activity) {
		this.activity = activity;
	}

	/** 노선 목록을 받았다 (도착 정보는 아직) */
	public void onRefresh() {
		activity.runOnUiThread(activity.stopsRefreshTask);
	}

	public void onLoadComplete() {
		activity.arrivalsLoading = false;
		activity.arrivalsError = false;
		activity.runOnUiThread(activity.arrivalsRedrawTask);
	}

	public void onLoadFailed() {
		activity.arrivalsLoading = false;
		activity.arrivalsError = true;
		activity.runOnUiThread(activity.arrivalsRedrawTask);
	}
}
