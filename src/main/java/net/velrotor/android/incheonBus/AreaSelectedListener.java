/*
 * On a selection in the area spinner, adds the trimmed text of the activity's keyword field to its
 * pendingKeywords; a missing or blank field adds nothing.
 */
package net.velrotor.android.incheonBus;

import android.view.View;
import android.widget.AdapterView;

/**
 * Another area searches the current keyword again in that area.
 */
class AreaSelectedListener implements AdapterView.OnItemSelectedListener {

	private SearchActivity activity;
	
	AreaSelectedListener(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A null field counts as empty, and trimming makes a field of spaces alone count as empty
		// too.
		String keyword = activity.keywordInput == null ? "" : activity.keywordInput.getText().toString().trim();
		if (keyword.length() > 0) {
			activity.pendingKeywords.add(keyword);
		}
	}

	/**
	 * Clearing the selection leaves pendingKeywords as it is.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
