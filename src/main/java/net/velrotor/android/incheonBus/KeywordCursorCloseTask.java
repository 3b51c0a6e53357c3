package net.velrotor.android.incheonBus;

import android.database.Cursor;

/**
 * CursorCloseTask for a bus stop search.
 */
class KeywordCursorCloseTask extends CursorCloseTask {

	KeywordCursorCloseTask(SearchActivity activity, Cursor cursor) {
		super(activity, cursor);
	}
}
