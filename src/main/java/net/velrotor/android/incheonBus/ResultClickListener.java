/*
 * Turns a tapped search row, or a BusStopData or BusRouteData from other lists, into an Intent for
 * the route or bus stop screen. onItemClick reads the area and ids from the cursor row under the
 * same searchMode rule as ResultAdapter. open() reads them from the data objects instead. Both
 * paths end in openBusStop or openRoute, which build and start the Intent.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;

/**
 * A search result opens its route (RouteInfoActivity) or bus stop (BusStopInfoActivity). The
 * other lists of the tab screens open their items through open().
 */
class ResultClickListener implements AdapterView.OnItemClickListener {

	private SearchActivity activity;
	
	ResultClickListener(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Rows that are not cursors return without opening anything.
		if (!(item instanceof Cursor)) {
			return;
		}
		Cursor cursor = (Cursor)item;
		// Columns are fetched with OrThrow, so a cursor lacking the columns its mode needs throws
		// rather than opening a screen with null ids.
		int area = cursor.getInt(cursor.getColumnIndexOrThrow("area"));
		if (activity.searchMode == 1) {
			openRoute(activity, area, cursor.getString(cursor.getColumnIndexOrThrow("routeId")));
		} else {
			openBusStop(activity, area, cursor.getString(cursor.getColumnIndexOrThrow("bstopid")), cursor.getString(cursor.getColumnIndexOrThrow("shortBstopid")));
		}
	}
	
	static void openBusStop(Activity activity, int area, String bstopId, String shortBstopId) {
		Intent intent = new Intent(activity, BusStopInfoActivity.class);
		// RouteStopItemClickListener puts the same three keys, so a rename has to be made in both.
		intent.putExtra("area", area);
		intent.putExtra("bstopId", bstopId);
		intent.putExtra("shortBstopId", shortBstopId);
		activity.startActivity(intent);
	}
	
	static void openRoute(Activity activity, int area, String routeId) {
		Intent intent = new Intent(activity, RouteInfoActivity.class);
		intent.putExtra("area", area);
		intent.putExtra("routeId", routeId);
		activity.startActivity(intent);
	}
	
	/**
	 * Opens a data.BusStopData or data.BusRouteData.
	 */
	static void open(Activity activity, Object item) {
		// Any other item, including null, is ignored.
		if (item instanceof BusStopData) {
			BusStopData busStop = (BusStopData)item;
			openBusStop(activity, busStop.getAreaIndex(), busStop.getStop().getBstopId(), busStop.getShortId());
		} else if (item instanceof BusRouteData) {
			BusRouteData route = (BusRouteData)item;
			openRoute(activity, route.getArea(), route.getRouteId());
		}
	}
}
