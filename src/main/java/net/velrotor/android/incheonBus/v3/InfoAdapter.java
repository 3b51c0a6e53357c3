package net.velrotor.android.incheonBus.v3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.velrotor.android.incheonBus.InfoItemAdapter;
import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.koreabusappcore.model.BaseInfo;

/**
 * The rows of the info screen: the stops of the selected direction (route type) with the buses
 * at them, or the routes of the stop (stop type) with their arrivals.
 */
class InfoAdapter extends BaseAdapter {
	private InfoActivity activity;

	InfoAdapter(InfoActivity activity) {
		this.activity = activity;
	}

	private List items() {
		return activity.infoType == 1 ? activity.subRoutes : activity.routes;
	}

	public int getCount() {
		return items() == null ? 0 : items().size();
	}

	public Object getItem(int position) {
		return items().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		BaseInfo info = item instanceof BusStopData ? ((BusStopData)item).getStop() : ((BusRouteData)item).getRoute();
		convertView = InfoItemAdapter.infoRow(activity, convertView, parent, info);
		convertView.setSelected(activity.focusedStop != null && info.equals(activity.focusedStop.getStop()));
		return convertView;
	}
}
