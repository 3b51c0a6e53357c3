package net.velrotor.android.incheonBus.v3;

import net.velrotor.android.incheonBus.DbInstallerHelper;

/**
 * Copies the database the app carries into place, then loads it (which reports the result).
 */
class DbFileCopyRunnable implements Runnable {
	private MainTabNavigation activity;

	DbFileCopyRunnable(MainTabNavigation activity) {
		this.activity = activity;
	}

	public void run() {
		DbInstallerHelper.install(activity);
		new DatabaseLoadRunnable(activity).run();
	}
}
