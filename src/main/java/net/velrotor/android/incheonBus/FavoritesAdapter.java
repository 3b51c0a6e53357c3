/*
 * Shows the given favourites in the shared list item layout, each row bound by
 * MainAdapter.bindItem.
 */
package net.velrotor.android.incheonBus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The favourites FavoritesActivity shows (bus stops and routes), in their saved order.
 */
class FavoritesAdapter extends BaseAdapter {

	private FavoritesActivity activity;
	/**
	 * The same list object the activity edits, so reorders and removals show after
	 * notifyDataSetChanged without a new adapter.
	 */
	private List favorites;
	
	FavoritesAdapter(FavoritesActivity activity, List favorites) {
		this.activity = activity;
		this.favorites = favorites;
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when a favourite moves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.layout_list_item, parent, false);
		MainAdapter.bindItem(view, getItem(position));
		return view;
	}
}
