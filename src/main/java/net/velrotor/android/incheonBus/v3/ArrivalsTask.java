/*
 * Runs on a worker thread for a stop screen. It requests the routes through the stop, wraps each
 * one as BusRouteData and hands the list to the UI thread. When the route list lacks arrivals, it
 * then requests them and merges each into its matching route. Before touching activity state it
 * checks InfoActivity.isCurrentThreadCancelled(), so a cancelled run changes nothing. Unless
 * cancelled, the stop listener gets onLoadFailed when a request fails, otherwise onRefresh
 * followed by onLoadComplete.
 */
package net.velrotor.android.incheonBus.v3;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;

/**
 * Stop type: requests the routes through the stop, shows them, then requests their arrivals
 * (unless the route list already carries them) and merges them in.
 */
class ArrivalsTask implements Runnable {
	private InfoActivity activity;

	ArrivalsTask(InfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		BusStop stop = activity.busStop.getStop();
		KoreaBusContext context = KoreaBusApplication.Companion.getCompatibleContext();
		List<Route> found = null;
		try {
			found = stop.requestRouteList(context);
		} catch (Exception e) {
			e.printStackTrace();
			// A cancelled run drops its failure without touching the screen.
			if (InfoActivity.isCurrentThreadCancelled()) return;
			activity.stopsLoading = false;
			activity.stopListener.onLoadFailed();
			return;
		}
		final List routes = new ArrayList();
		// A null result gives an empty route list rather than a failure.
		if (found != null) {
			for (Route route : found) {
				try {
					// A route that fails to wrap is skipped, so one bad entry does not lose the
					// rest.
					routes.add(BusRouteData.from(activity, route));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (InfoActivity.isCurrentThreadCancelled()) return;
		// This is read once, so the UI runnable and the early return below agree on whether a
		// second request follows.
		final boolean arrivalsIncluded = stop.isRouteListContainsArrivalInfos();
		// The list's data change on the UI thread only.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.routes = routes;
				activity.stopsLoading = false;
				// arrivalsLoading stays true only while the arrival request below is still
				// pending.
				activity.arrivalsLoading = !arrivalsIncluded;
				activity.stopListener.onRefresh();
				if (arrivalsIncluded) activity.stopListener.onLoadComplete();
			}
		});
		if (arrivalsIncluded) return;
		final List<Route> arrivals;
		try {
			arrivals = stop.requestArrivalInfoList(context);
		} catch (Exception e) {
			e.printStackTrace();
			if (!InfoActivity.isCurrentThreadCancelled()) activity.stopListener.onLoadFailed();
			return;
		}
		if (InfoActivity.isCurrentThreadCancelled()) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Arrivals are matched to routes by equals, and each match is merged in place; an
				// arrival for a route that is not in the list is ignored.
				for (Route arrival : arrivals) {
					for (Object route : routes) {
						if (((BusRouteData)route).getRoute().equals(arrival)) ((BusRouteData)route).getRoute().merge(arrival);
					}
				}
				activity.stopListener.onLoadComplete();
			}
		});
	}
}
