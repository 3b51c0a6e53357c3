/*
 * Hands the tapped row's item, read through the list view, to ResultClickListener.open.
 */
package net.velrotor.android.incheonBus;

import android.view.View;
import android.widget.AdapterView;

/**
 * A favourite opens its bus stop or route screen.
 */
class FavoriteItemClickListener implements AdapterView.OnItemClickListener {

	private FavoritesActivity activity;
	
	FavoriteItemClickListener(FavoritesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ResultClickListener.open(activity, parent.getItemAtPosition(position));
	}
}
