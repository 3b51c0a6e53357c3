/*
 * Lists the stops the caller passes, in the caller's order, each row drawn in the shared list item
 * layout by MainAdapter.bindItem; a row's id is its stop's own id.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.velrotor.android.incheonBus.data.BusStopData;

/**
 * The stops listed by LocationActivity (data.BusStopData), nearest first.
 */
class BusStopAdapter extends BaseAdapter {

	private Activity activity;
	private List busStops;
	
	/**
	 * The LocationActivity argument is not kept; only the activity is used, to inflate rows.
	 */
	BusStopAdapter(LocationActivity locationActivity, Activity activity, List busStops) {
		this.activity = activity;
		this.busStops = busStops;
	}

	@Override
	public int getCount() {
		return busStops.size();
	}

	@Override
	public Object getItem(int position) {
		return busStops.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every element must be a data.BusStopData, or this cast fails.
		return ((BusStopData)busStops.get(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.layout_list_item, parent, false);
		MainAdapter.bindItem(view, getItem(position));
		return view;
	}
}
