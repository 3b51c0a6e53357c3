/*
 * Rebuilds the favourites list each time a filter button is pressed: the buttons are restyled, the
 * chosen index is stored in the activity, the kinds that index allows are loaded, and the list
 * gets a new adapter. save writes the activity's list back by kind, touching only the keys the
 * current filter shows.
 */
package net.velrotor.android.incheonBus;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.util.ListViewUtils;

/**
 * A filter button of FavoritesActivity (0 all, 1 bus stops, 2 routes): marks it selected and
 * lists the favourites it filters.
 */
class FavoriteButtonClickListener implements View.OnClickListener {

	private FavoritesActivity activity;
	
	FavoriteButtonClickListener(FavoritesActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		for (int i = 0; i < activity.favoriteButtons.length; i++) {
			Button button = activity.favoriteButtons[i];
			if (button == v) {
				activity.selectedIndex = i;
				button.setBackgroundResource(R.drawable.tab_button_sub_focused);
				button.setTextColor(Color.WHITE);
			} else {
				button.setBackgroundDrawable(ListViewUtils.createStateDrawable(activity, R.drawable.tab_button_sub_normal, R.drawable.tab_button_sub_focused));
				button.setTextColor(Color.BLACK);
			}
		}
		
		// Index 0 takes both kinds with stops first; index 1 skips routes and index 2 skips stops.
		List favorites = new ArrayList();
		if (activity.selectedIndex != 2) {
			favorites.addAll(HistoryManager.loadStops(activity, HistoryManager.FAVORITE_BUS_STOPS));
		}
		if (activity.selectedIndex != 1) {
			favorites.addAll(HistoryManager.loadRoutes(activity, HistoryManager.FAVORITE_ROUTES));
		}
		activity.favorites = favorites;
		activity.adapter = new FavoritesAdapter(activity, favorites);
		activity.listView.setAdapter(activity.adapter);
		// The message id is 0 when there are favourites, otherwise the no-favourites text.
		ArrivalAutoRefresher.showMessage(activity, activity.footerView, favorites.isEmpty() ? R.string.msg_no_favorites : 0, null, false);
	}
	
	/**
	 * Saves the listed favourites in their order, each kind under its own key.
	 */
	static void save(FavoritesActivity activity) {
		List stops = new ArrayList();
		List routes = new ArrayList();
		// Anything that is not a data.BusStopData counts as a route.
		for (Object item : activity.favorites) {
			(item instanceof BusStopData ? stops : routes).add(item);
		}
		// Under index 2 the stop list here is empty and would clear the saved stops, so it is
		// skipped; index 1 skips routes the same way.
		if (activity.selectedIndex != 2) {
			HistoryManager.saveList(activity, HistoryManager.FAVORITE_BUS_STOPS, stops);
		}
		if (activity.selectedIndex != 1) {
			HistoryManager.saveList(activity, HistoryManager.FAVORITE_ROUTES, routes);
		}
	}
}
