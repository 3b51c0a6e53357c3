package net.velrotor.android.incheonBus;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * Shows the loaded routes: the loader takes the screen's items and becomes the list's adapter in
 * place of the empty placeholder.
 */
class RefreshUiTask implements Runnable {

	private final BusStopInfoActivity activity;

	RefreshUiTask(BusStopInfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		StopInfoLoader loader = activity.loader;
		if (loader == null) return;
		loader.refresh();
		ListAdapter adapter = activity.listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		if (adapter != loader) activity.listView.setAdapter(loader);
	}
}
