package net.velrotor.android.incheonBus;

/**
 * Ends a search: redraws the result list and lets the search thread take the next keyword.
 */
class SearchListRefresher implements Runnable {

	private SearchActivity activity;
	
	SearchListRefresher(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.resultList.invalidateViews();
		activity.searching = false;
	}
}
