package net.velrotor.android.incheonBus;

/**
 * Shows the cursor of the search that just ran in the result list, or a message when it found
 * nothing.
 */
class SearchResultsUpdater implements Runnable {

	private SearchActivity activity;
	
	SearchResultsUpdater(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.cursor == null || activity.cursor.isClosed()) {
			return;
		}
		if (activity.resultAdapter == null) {
			activity.resultAdapter = new ResultAdapter(activity, activity.cursor);
			activity.resultList.setAdapter(activity.resultAdapter);
		} else {
			activity.resultAdapter.swapCursor(activity.cursor);
		}
		
		if (activity.cursor.getCount() == 0) {
			ArrivalAutoRefresher.showMessage(activity, activity.messageView, R.string.msg_no_search_results, null, false);
		} else {
			ArrivalAutoRefresher.showMessage(activity, activity.messageView, 0, null, false);
		}
	}
}
