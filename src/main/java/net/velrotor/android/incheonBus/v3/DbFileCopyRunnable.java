package net.velrotor.android.incheonBus.v3;

import net.velrotor.android.incheonBus.DbInstallerHelper;

/**
 * Copies the database the app carries into place (indexed), then loads it (which reports the result).
 */
class DbFileCopyRunnable implements Runnable {
	private MainTabNavigation activity;

	DbFileCopyRunnable(MainTabNavigation activity) {
		this.activity = activity;
	}

	public void run() {
		DbInstallerHelper.install(activity);
		// The copy ends indexed; this records it as MainTabNavigation's start does.
		activity.getSharedPreferences("net.example.incheonBus", 0).edit().putBoolean("indexed", true).commit();
		new DatabaseLoadRunnable(activity).run();
	}
}
