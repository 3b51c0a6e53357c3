package net.velrotor.android.incheonBus;

import android.database.Cursor;

/**
 * Closes the cursor of the previous search on the UI thread, after taking it from the result
 * list, so the list never reads a closed cursor.
 */
class CursorCloseTask implements Runnable {

	private SearchActivity activity;
	private Cursor cursor;
	
	CursorCloseTask(SearchActivity activity, Cursor cursor) {
		this.activity = activity;
		this.cursor = cursor;
	}

	@Override
	public void run() {
		if (activity.resultAdapter != null && activity.resultAdapter.getCursor() == cursor) {
			activity.resultAdapter.swapCursor(null);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
