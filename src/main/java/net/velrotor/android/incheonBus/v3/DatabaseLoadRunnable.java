package net.velrotor.android.incheonBus.v3;

import net.velrotor.android.koreabus.manager.DatabaseManager;

/**
 * Opens the app database and tries a query on it; reports whether it is usable.
 */
class DatabaseLoadRunnable implements Runnable {
	private MainTabNavigation activity;

	DatabaseLoadRunnable(MainTabNavigation activity) {
		this.activity = activity;
	}

	public void run() {
		DatabaseManager manager = DatabaseManager.Companion.getInstance();
		activity.showUpdateResult(manager != null && manager.checkTestQuery(), null);
	}
}
