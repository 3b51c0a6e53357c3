package net.velrotor.android.incheonBus.v3;

/**
 * Stop type, arrivals loaded (or failed): redraws everything and, once, restores the list
 * position the screen was opened with.
 */
class ArrivalsRedrawTask implements Runnable {
	private InfoActivity activity;

	ArrivalsRedrawTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.arrivalsRefreshTask.run();
		activity.stopsRefreshTask.run();
		if (!activity.adjustedPosition) {
			activity.listView.setSelection(activity.visibleFirstItem);
			activity.adjustedPosition = true;
		}
	}
}
