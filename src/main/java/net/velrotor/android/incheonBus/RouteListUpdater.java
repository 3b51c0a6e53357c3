package net.velrotor.android.incheonBus;

/**
 * Shows the loaded stops of the route screen; the first time, selects the focused stop (the
 * adapter is filled before the list takes it, or the list's data change would move the
 * selection back to the first row).
 */
class RouteListUpdater implements Runnable {

	private final RouteInfoActivity activity;

	RouteListUpdater(RouteInfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		if (activity.routeAdapter != null) {
			activity.routeAdapter.refresh();
			return;
		}
		activity.routeAdapter = new RouteAdapter(activity);
		activity.routeAdapter.refresh();
		activity.routeList.setAdapter(activity.routeAdapter);
		int focused = activity.routeAdapter.indexOfFocusedStop();
		if (focused >= 0) activity.routeList.setSelection(focused + activity.routeList.getHeaderViewsCount());
	}
}
