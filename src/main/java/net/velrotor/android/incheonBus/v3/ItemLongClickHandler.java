package net.velrotor.android.incheonBus.v3;

import android.view.View;
import android.widget.AdapterView;

import net.velrotor.android.incheonBus.HistoryManager;
import net.velrotor.android.incheonBus.data.ArrivalInfo;
import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;

/**
 * A long touch adds the row to the favourites: a stop of the route as a stop, a route of the
 * stop as its arrival at this stop.
 */
class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
	private InfoActivity activity;

	ItemLongClickHandler(InfoActivity activity) {
		this.activity = activity;
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof BusStopData) {
			HistoryManager.addFavorite(activity, item);
		} else if (item instanceof BusRouteData) {
			HistoryManager.addFavorite(activity, new ArrivalInfo((BusRouteData)item, activity.busStop));
		} else {
			return false;
		}
		return true;
	}
}
