/*
 * Passes each change and each submit of the search text to the adapter's filter, so the area list
 * narrows as the user types; returning true marks both events as handled.
 */
package net.velrotor.android.incheonBus.v3;

import com.actionbarsherlock.widget.SearchView;

/**
 * Narrows the area list as the user types.
 */
class AreaQueryListener implements SearchView.OnQueryTextListener {
	private AreaSearchActivity activity;

	AreaQueryListener(AreaSearchActivity activity) {
		this.activity = activity;
	}

	public boolean onQueryTextChange(String newText) {
		activity.adapter.filter(newText);
		return true;
	}

	public boolean onQueryTextSubmit(String query) {
		activity.adapter.filter(query);
		return true;
	}
}
