package net.velrotor.android.incheonBus;

import android.content.DialogInterface;

import java.util.ArrayList;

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
			HistoryManager.saveList(activity, "historyBusStops", new ArrayList());
			HistoryManager.saveList(activity, "historyRoutes", new ArrayList());
			if (MainActivity.instance != null) {
				MainActivity.instance.loadHistory();
			}
		} else if (which == 1) {
			for (String key : DbInitTask.FAVORITE_KEYS) {
				HistoryManager.saveList(activity, key, new ArrayList());
			}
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
