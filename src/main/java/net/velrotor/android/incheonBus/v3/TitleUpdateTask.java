package net.velrotor.android.incheonBus.v3;

/**
 * Shows the loaded name and subtitle in the action bar and redraws the header.
 */
class TitleUpdateTask implements Runnable {
	private InfoActivity activity;

	TitleUpdateTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		if (activity.route != null) {
			activity.getSupportActionBar().setTitle(activity.route.getName());
			activity.getSupportActionBar().setSubtitle(activity.route.getSubtitle());
		} else if (activity.busStop != null) {
			activity.getSupportActionBar().setTitle(activity.busStop.getName());
			activity.getSupportActionBar().setSubtitle(activity.busStop.getSubtitle());
		}
		activity.routeRefreshTask.run();
	}
}
