package net.velrotor.android.incheonBus;

import android.content.DialogInterface;

/**
 * The reset choices of CustomTabActivity: 0 removes the recent stops and routes, 1 the
 * favourites, 2 installs the app database afresh from the copy the app carries.
 */
class ResetItemListener implements DialogInterface.OnClickListener {

	private CustomTabActivity activity;
	
	ResetItemListener(CustomTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			HistoryManager.clear(activity, "historyBusStops", "historyRoutes");
			if (MainActivity.instance != null) {
				MainActivity.instance.loadHistory();
			}
		} else if (which == 1) {
			HistoryManager.clear(activity, DbInitTask.FAVORITE_KEYS);
			if (FavoritesActivity.instance != null && FavoritesActivity.instance.favoriteButtons != null) {
				FavoritesActivity.instance.clickSelectedButton();
			}
		} else if (which == 2) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					DbInstallerHelper.install(activity);
				}
			}).start();
		}
	}
}
