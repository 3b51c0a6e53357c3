package net.velrotor.android.incheonBus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BaseInfo;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;

/**
 * Loads the routes of the bus stop screen's stop with their arrivals, and lists them. load() runs
 * on a worker thread and hands its result to the screen (items) and its listener callbacks; the
 * rows change only in refresh(), on the UI thread.
 */
class StopInfoLoader extends InfoItemAdapter<Route> {

	private final BusStopInfoActivity activity;

	StopInfoLoader(BusStopInfoActivity activity) {
		super(new ArrayList<Route>());
		this.activity = activity;
	}

	/**
	 * Requests the routes of the stop, then (unless the route list carries them) the arrivals,
	 * merged into the routes they belong to; arrivals of routes the list lacks are added. Each
	 * load builds new route objects, so the rows shown are never changed from this thread.
	 */
	void load() {
		KoreaBusContext context = KoreaBusApplication.Companion.getCompatibleContext();
		BusStop stop = activity.stopInfo.getStop();
		try {
			List<Route> loaded = new ArrayList<Route>();
			List<Route> routeList = stop.requestRouteList(context);
			if (routeList != null) loaded.addAll(routeList);
			if (loaded.isEmpty() || !stop.isRouteListContainsArrivalInfos()) {
				for (Route arrival : stop.requestArrivalInfoList(context)) {
					int index = loaded.indexOf(arrival);
					if (index >= 0) loaded.get(index).merge(arrival);
					else loaded.add(arrival);
				}
			}
			activity.items = loaded;
			activity.isLoading = false;
			activity.onRefresh();
			activity.onLoadComplete();
		} catch (Exception e) {
			e.printStackTrace();
			activity.isLoading = false;
			activity.onLoadFailed();
		}
	}

	/**
	 * Shows the routes the last load gave the screen.
	 */
	@SuppressWarnings("unchecked")
	void refresh() {
		rows = activity.items == null ? new ArrayList<Route>() : new ArrayList<Route>(activity.items);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Route route = rows.get(position);
		View view = infoRow(activity, convertView, parent, route.getTitle(), route.getSubtitle());
		showContents(activity, (TextView)view.findViewById(R.id.textViewArrival), route.getContents());
		return view;
	}

	/**
	 * Shows arrival texts one a line, in the negative colour when one of them is negative, or
	 * "no arrival" when there are none.
	 */
	static void showContents(Context context, TextView textView, List<? extends BaseInfo.Content> contents) {
		StringBuilder text = new StringBuilder();
		boolean negative = contents == null || contents.isEmpty();
		if (contents != null) {
			for (BaseInfo.Content content : contents) {
				if (text.length() > 0) text.append('\n');
				text.append(content.getText());
				if (content.getStyle() == BaseInfo.Content.Style.NEGATIVE) negative = true;
			}
		}
		textView.setText(text.length() > 0 ? text.toString() : context.getString(R.string.no_route_arrival_info));
		textView.setTextColor(context.getResources().getColor(negative ? R.color.negative : R.color.positive));
	}
}
