package net.velrotor.android.incheonBus.v3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.velrotor.android.incheonBus.StopLoadTask;
import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.android.util.StringUtil;
import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;

/**
 * Route type: requests the route's stops with the buses on them and splits them into directions
 * (subRouteMap, keyed by the direction's name); a stop without a direction stays in the
 * direction before it. The direction holding the focused stop is selected, else the first.
 */
class SubRoutesTask implements Runnable {
	private InfoActivity activity;

	SubRoutesTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		Route item = activity.route.getRoute();
		KoreaBusContext context = KoreaBusApplication.Companion.getCompatibleContext();
		List<BusStop> stops = new ArrayList<BusStop>();
		if (!StopLoadTask.requestStops(item, context, stops)) activity.arrivalsError = true;
		Map subRouteMap = new LinkedHashMap();
		List stopList = new ArrayList();
		List selected = null;
		List current = null;
		List leading = new ArrayList();
		for (BusStop stop : stops) {
			BusStopData stopData;
			try {
				stopData = BusStopData.from(activity, stop);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			stopList.add(stopData);
			String direction = stop.getDirection();
			if (StringUtil.isNotEmpty(direction)) {
				current = (List)subRouteMap.get(direction);
				if (current == null) {
					current = leading;
					leading = new ArrayList();
					subRouteMap.put(direction, current);
				}
			}
			(current == null ? leading : current).add(stopData);
			if (selected == null && activity.focusedStop != null && stop.equals(activity.focusedStop.getStop())) {
				selected = current == null ? leading : current;
			}
		}
		if (leading.size() > 0) {
			subRouteMap.put(item.getTitle(), leading);
		}
		if (InfoActivity.isCurrentThreadCancelled()) return;
		final List shown = selected != null ? selected : subRouteMap.isEmpty() ? new ArrayList() : (List)subRouteMap.values().iterator().next();
		final List stopsFound = stopList;
		final Map directions = subRouteMap;
		// The list's data change on the UI thread only.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.stopList = stopsFound;
				activity.subRouteMap = directions;
				activity.subRoutes = shown;
				activity.stopsError = stopsFound.isEmpty();
				activity.stopsLoading = false;
				activity.routeListener.updateStopList();
			}
		});
	}
}
