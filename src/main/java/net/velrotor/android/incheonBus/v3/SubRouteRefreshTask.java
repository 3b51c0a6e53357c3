/*
 * Runnable that finds the focused stop in the shown direction by comparing the underlying stops
 * with equals, and selects its row on the first match. adjustedPosition then blocks later runs.
 */
package net.velrotor.android.incheonBus.v3;

import net.velrotor.android.incheonBus.data.BusStopData;

/**
 * Scrolls the list once to the focused stop when the selected direction holds it.
 */
class SubRouteRefreshTask implements Runnable {
	private InfoActivity activity;

	SubRouteRefreshTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		if (activity.adjustedPosition || activity.focusedStop == null || activity.subRoutes == null) return;
		for (int i = 0; i < activity.subRoutes.size(); i++) {
			if (((BusStopData)activity.subRoutes.get(i)).getStop().equals(activity.focusedStop.getStop())) {
				// Header views precede data rows, so match index 2 with one header selects list
				// position 3.
				activity.listView.setSelection(i + activity.listView.getHeaderViewsCount());
				activity.adjustedPosition = true;
				return;
			}
		}
	}
}
