package net.velrotor.android.incheonBus.v3;

import com.actionbarsherlock.widget.SearchView;

/**
 * Closing the empty search field leaves the screen without choosing an area.
 */
class AreaCloseListener implements SearchView.OnCloseListener {
	private AreaSearchActivity activity;

	AreaCloseListener(AreaSearchActivity activity) {
		this.activity = activity;
	}

	public boolean onClose() {
		activity.finish();
		return true;
	}
}
