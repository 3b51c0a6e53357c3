package net.velrotor.android.incheonBus;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.velrotor.android.util.StringUtil;
import net.velrotor.koreabusappcore.model.BusStop;

/**
 * The stops of the route screen's route: name, number and direction, and the buses at the stop;
 * the focused stop is highlighted. The rows change only in refresh(), on the UI thread.
 */
class RouteAdapter extends InfoItemAdapter<BusStop> {

	private final RouteInfoActivity activity;

	RouteAdapter(RouteInfoActivity activity) {
		super(new ArrayList<BusStop>());
		this.activity = activity;
	}

	/**
	 * Shows the stops the last load gave the screen.
	 */
	@SuppressWarnings("unchecked")
	void refresh() {
		rows = activity.stopList == null ? new ArrayList<BusStop>() : new ArrayList<BusStop>(activity.stopList);
		notifyDataSetChanged();
	}

	/**
	 * The row of the focused stop (by its id, else its short id), -1 if none.
	 */
	int indexOfFocusedStop() {
		for (int i = 0; i < rows.size(); i++) {
			if (isFocused(rows.get(i))) return i;
		}
		return -1;
	}

	private boolean isFocused(BusStop stop) {
		if (StringUtil.hasText(activity.stopId)) return activity.stopId.equals(stop.getBstopId());
		return StringUtil.hasText(activity.shortStopId) && activity.shortStopId.equals(stop.getShortBstopId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BusStop stop = rows.get(position);
		View view = infoRow(activity, convertView, parent, stop);
		view.setTag(stop);
		view.setBackgroundResource(isFocused(stop) ? R.color.dimmed : R.color.clear);
		return view;
	}
}
