package net.velrotor.android.incheonBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;

/**
 * Loads the stops of the route screen's route with the buses on them and keeps them under the
 * area code (stopsByArea, stopList). Where the stop list carries no bus positions, they are
 * requested and merged into the stops they stand at, or replace the list where the area's
 * positions are a stop list themselves.
 */
public class StopLoadTask implements Runnable {

	private final RouteInfoActivity activity;
	private final int areaCode;

	StopLoadTask(RouteInfoActivity activity, int areaCode) {
		this.activity = activity;
		this.areaCode = areaCode;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		activity.loading = true;
		activity.updateStatus();
		KoreaBusContext context = KoreaBusApplication.Companion.getCompatibleContext();
		Route route = activity.routeSource.getRoute();
		List<BusStop> stops = new ArrayList<BusStop>();
		if (!requestStops(route, context, stops)) {
			activity.loading = false;
			activity.reloading = false;
			activity.updateStatus();
			return;
		}
		Map stopsByArea = activity.stopsByArea == null ? new HashMap() : new HashMap(activity.stopsByArea);
		stopsByArea.put(areaCode, stops);
		activity.stopList = stops;
		activity.stopsByArea = stopsByArea;
		activity.loading = false;
		activity.reloading = false;
		activity.updateStopList();
		activity.updateStatus();
	}

	/**
	 * Adds the route's stops with their buses (as above) to stops; false on a failure, what was
	 * added before it stays.
	 */
	public static boolean requestStops(Route route, KoreaBusContext context, List<BusStop> stops) {
		try {
			stops.addAll(route.requestBusStopList(context));
			if (!route.isBusStopListContainsBusLocations() && route.isSupportBusLocation()) {
				List<BusStop> locations = route.requestBusLocations(context);
				if (route.isBusLocationListToReplaceToBusStopList() && !locations.isEmpty()) {
					stops.clear();
					stops.addAll(locations);
				} else {
					for (BusStop location : locations) {
						int index = stops.indexOf(location);
						if (index >= 0) stops.get(index).merge(location);
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
