/*
 * Opens RouteInfoActivity for the Route in a tapped row of BusStopInfoActivity's list. It passes
 * the area, the route id and both ids of the screen's stop as extras, so that the route screen can
 * focus that stop.
 */
package net.velrotor.android.incheonBus;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import net.velrotor.koreabusappcore.model.Route;

/**
 * A route tapped on the bus stop screen opens the route screen, focused on this stop.
 */
class StopItemClickListener implements AdapterView.OnItemClickListener {

	private final BusStopInfoActivity activity;

	StopItemClickListener(BusStopInfoActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// A row whose item is not a Route starts nothing.
		if (!(item instanceof Route)) return;
		Intent intent = new Intent(activity, RouteInfoActivity.class);
		intent.putExtra("area", activity.stopInfo.getArea());
		intent.putExtra("routeId", ((Route)item).getRouteId());
		intent.putExtra("focusedBstopId", activity.stopInfo.getStop().getBstopId());
		intent.putExtra("focusedShortBstopId", activity.stopInfo.getShortBstopId());
		activity.startActivity(intent);
	}
}
