package net.velrotor.android.incheonBus;

import net.velrotor.android.util.DndListView;

/**
 * A favourite slid out of the list of FavoritesActivity is removed from the favourites.
 */
class DndRemoveListener implements DndListView.OnRemoveListener {

	private FavoritesActivity activity;
	
	DndRemoveListener(FavoritesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRemove(int which) {
		remove(which);
	}
	
	void remove(int which) {
		activity.favorites.remove(which);
		FavoriteButtonClickListener.save(activity);
		activity.clickSelectedButton();
	}
}
