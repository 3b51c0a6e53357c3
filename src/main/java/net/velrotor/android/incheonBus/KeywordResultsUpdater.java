package net.velrotor.android.incheonBus;

/**
 * SearchResultsUpdater for a bus stop search.
 */
class KeywordResultsUpdater extends SearchResultsUpdater {

	KeywordResultsUpdater(SearchActivity activity) {
		super(activity);
	}
}
