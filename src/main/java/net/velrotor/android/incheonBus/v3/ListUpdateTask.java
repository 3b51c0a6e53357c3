/*
 * Runnable that asks the given InfoActivity to refresh its list adapter when run.
 */
package net.velrotor.android.incheonBus.v3;

/**
 * Redraws the list rows.
 */
class ListUpdateTask implements Runnable {
	private InfoActivity activity;

	ListUpdateTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.refreshAdapter();
	}
}
