package net.velrotor.android.incheonBus;

import net.velrotor.android.util.DndListView;

/**
 * A favourite dragged to another row of FavoritesActivity moves there, and the new order is
 * saved.
 */
class DndOrderListener implements DndListView.OnOrderListener {

	private FavoritesActivity activity;
	
	DndOrderListener(FavoritesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onOrder(int from, int to) {
		activity.favorites.add(to, activity.favorites.remove(from));
		FavoriteButtonClickListener.save(activity);
		activity.adapter.notifyDataSetChanged();
	}
}
