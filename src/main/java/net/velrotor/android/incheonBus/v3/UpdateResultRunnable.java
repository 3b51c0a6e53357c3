package net.velrotor.android.incheonBus.v3;

/**
 * On the UI thread once the database is copied or loaded: closes the copy progress, warns in the
 * menu when the database is not usable, shows the lists again and starts the advertisements.
 */
class UpdateResultRunnable implements Runnable {
	private MainTabNavigation activity;
	private boolean result;

	UpdateResultRunnable(MainTabNavigation activity, boolean result) {
		this.activity = activity;
		this.result = result;
	}

	public void run() {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
		activity.updateWarning = !result;
		activity.supportInvalidateOptionsMenu();
		if (activity.favoritesView != null) activity.favoritesView.refresh();
		if (activity.secondaryView != null) activity.secondaryView.refresh();
		if (activity.currentAdType == 0 && activity.rootLayout != null) activity.advanceAdType();
	}
}
