package net.velrotor.android.incheonBus;

import android.view.View;

/**
 * The route screen's favourite button adds the route to the favourites.
 */
class FavoriteClickListener implements View.OnClickListener {

	private final RouteInfoActivity activity;

	FavoriteClickListener(RouteInfoActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		HistoryManager.addFavorite(activity, activity.routeSource);
		activity.favoriteChecked = true;
	}
}
