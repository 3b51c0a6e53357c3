/*
 * Opens InfoActivity for a tapped row of the info list, and through its two static helpers for the
 * other lists. openStop starts it as type 2 with a stop's ids; openRoute starts it as type 1 with
 * a route id and the stop to focus on. A stop row carries its own area and ids, while a route row
 * is focused on the stop that the current screen shows (activity.busStop).
 */
package net.velrotor.android.incheonBus.v3;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;

/**
 * A stop of the route opens the stop's info; a route of the stop opens the route's info,
 * focused on this stop. The other v3 lists open their items through openStop and openRoute.
 */
class ItemClickHandler implements AdapterView.OnItemClickListener {
	private InfoActivity activity;

	ItemClickHandler(InfoActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Any other item, null included, is ignored.
		if (item instanceof BusStopData) {
			BusStopData stop = (BusStopData)item;
			openStop(activity, stop.getAreaIndex(), stop.getStop().getBstopId(), stop.getShortId());
		} else if (item instanceof BusRouteData) {
			BusRouteData route = (BusRouteData)item;
			// The focus ids come from the screen's own stop, so the opened route can highlight
			// where the user came from.
			openRoute(activity, route.getArea(), route.getRouteId(), activity.busStop.getStop().getBstopId(), activity.busStop.getShortId());
		}
	}

	static void openStop(Activity activity, int area, String bstopId, String shortBstopId) {
		Intent intent = new Intent(activity, InfoActivity.class);
		intent.putExtra("type", 2);
		intent.putExtra("area", area);
		intent.putExtra("bstopid", bstopId);
		intent.putExtra("shortbstopid", shortBstopId);
		// Started with request code 0, so the calling activity gets onActivityResult when the info
		// screen closes.
		activity.startActivityForResult(intent, 0);
	}

	static void openRoute(Activity activity, int area, String routeId, String focusedBstopId, String focusedShortBstopId) {
		Intent intent = new Intent(activity, InfoActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("area", area);
		// Both focus ids may be null, as ListController passes for a route found by search.
		intent.putExtra("routeid", routeId);
		intent.putExtra("focusedBstopId", focusedBstopId);
		intent.putExtra("focusedShortBstopId", focusedShortBstopId);
		activity.startActivityForResult(intent, 0);
	}
}
