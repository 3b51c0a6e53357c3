package net.velrotor.android.incheonBus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.util.StringUtil;
import net.velrotor.koreabusappcore.model.BaseInfo;
import net.velrotor.koreabusappcore.model.BusStop;

/**
 * The stops of the route screen's route: name, number and direction, and the buses at the stop;
 * the focused stop is highlighted. The rows change only in refresh(), on the UI thread.
 */
class RouteAdapter extends BaseAdapter {

	private final RouteInfoActivity activity;
	private List<BusStop> stops = new ArrayList<BusStop>();

	RouteAdapter(RouteInfoActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the stops the last load gave the screen.
	 */
	@SuppressWarnings("unchecked")
	void refresh() {
		stops = activity.stopList == null ? new ArrayList<BusStop>() : new ArrayList<BusStop>(activity.stopList);
		notifyDataSetChanged();
	}

	/**
	 * The row of the focused stop (by its id, else its short id), -1 if none.
	 */
	int indexOfFocusedStop() {
		for (int i = 0; i < stops.size(); i++) {
			if (isFocused(stops.get(i))) return i;
		}
		return -1;
	}

	private boolean isFocused(BusStop stop) {
		if (StringUtil.hasText(activity.stopId)) return activity.stopId.equals(stop.getBstopId());
		return StringUtil.hasText(activity.shortStopId) && activity.shortStopId.equals(stop.getShortBstopId());
	}

	@Override
	public int getCount() {
		return stops.size();
	}

	@Override
	public Object getItem(int position) {
		return stops.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.layout_info_item, parent, false);
		BusStop stop = stops.get(position);
		view.setTag(stop);
		view.setBackgroundResource(isFocused(stop) ? R.color.dimmed : R.color.clear);
		((TextView)view.findViewById(R.id.textViewTitle)).setText(stop.getTitle());
		((TextView)view.findViewById(R.id.textViewSubTitle)).setText(stop.getSubtitle());
		TextView busView = (TextView)view.findViewById(R.id.textViewArrival);
		StringBuilder buses = new StringBuilder();
		for (BaseInfo.Content content : stop.getContents()) {
			if (buses.length() > 0) buses.append('\n');
			buses.append(content.getText());
		}
		busView.setText(buses);
		busView.setVisibility(buses.length() > 0 ? View.VISIBLE : View.GONE);
		return view;
	}
}
