package net.velrotor.android.incheonBus.v3;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import net.velrotor.android.incheonBus.DbInitTask;
import net.velrotor.android.incheonBus.HistoryManager;

/**
 * The reset choices: 0 removes the recent stops and routes, 1 the favourites, 2 copies the app
 * database afresh (its "indexed" flag is dropped until the copy is loaded again).
 */
class ResetDialogClickListener implements DialogInterface.OnClickListener {
	private MainTabNavigation activity;
	private SharedPreferences pref;

	ResetDialogClickListener(MainTabNavigation activity, SharedPreferences pref) {
		this.activity = activity;
		this.pref = pref;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			HistoryManager.clear(activity, "historyBusStops", "historyRoutes");
		} else if (which == 1) {
			HistoryManager.clear(activity, DbInitTask.FAVORITE_KEYS);
			if (activity.favoritesView != null) activity.favoritesView.refresh();
		} else if (which == 2) {
			pref.edit().remove("indexed").commit();
			new Thread(new DbFileCopyRunnable(activity)).start();
		}
	}
}
