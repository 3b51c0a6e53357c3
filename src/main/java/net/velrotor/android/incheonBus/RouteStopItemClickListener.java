/*
 * On a tap, records the stop as the route screen's focused stop, then starts BusStopInfoActivity
 * with the same extras that ResultClickListener.openBusStop sets.
 */
package net.velrotor.android.incheonBus;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import net.velrotor.koreabusappcore.model.BusStop;

/**
 * A stop tapped on the route screen becomes its focused stop and opens the bus stop screen.
 */
class RouteStopItemClickListener implements AdapterView.OnItemClickListener {

	private final RouteInfoActivity activity;

	RouteStopItemClickListener(RouteInfoActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Items that are not stops return early.
		if (!(item instanceof BusStop)) return;
		BusStop stop = (BusStop)item;
		// These are set before leaving, so RouteAdapter highlights this stop when the route list
		// redraws.
		activity.stopId = stop.getBstopId();
		activity.shortStopId = stop.getShortBstopId();
		Intent intent = new Intent(activity, BusStopInfoActivity.class);
		intent.putExtra("area", stop.getArea().getCode());
		intent.putExtra("bstopId", stop.getBstopId());
		intent.putExtra("shortBstopId", stop.getShortBstopId());
		activity.startActivity(intent);
	}
}
