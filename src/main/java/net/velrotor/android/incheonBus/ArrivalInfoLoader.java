/*
 * A worker thread asks the stop's core model for the route's arrivals, then posts the result to
 * the adapter through the activity's UI thread. Each start builds a fresh loader and thread, so
 * every tap on the arrival row issues its own request.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;

import java.util.List;

import net.velrotor.android.incheonBus.model.BusRouteData;
import net.velrotor.android.incheonBus.model.BusStopData;
import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.koreabusappcore.model.ArrivalInfo;

/**
 * Requests the arrivals of a route at a stop on its own thread and hands them to the arrival
 * dialog's adapter on the UI thread.
 */
class ArrivalInfoLoader implements Runnable {

	private final Activity activity;
	private final BusStopData stop;
	private final BusRouteData route;
	private final ArrivalInfoAdapter adapter;
	/**
	 * Written on the worker thread and read only by the runnable posted afterwards; it stays null
	 * when the request throws.
	 */
	private List<ArrivalInfo> arrivals;

	private ArrivalInfoLoader(Activity activity, BusStopData stop, BusRouteData route, ArrivalInfoAdapter adapter) {
		this.activity = activity;
		this.stop = stop;
		this.route = route;
		this.adapter = adapter;
	}

	static void start(Activity activity, BusStopData stop, BusRouteData route, ArrivalInfoAdapter adapter) {
		new Thread(new ArrivalInfoLoader(activity, stop, route, adapter)).start();
	}

	public void run() {
		try {
			arrivals = stop.getStop().requestArrivalInfo(KoreaBusApplication.Companion.getCompatibleContext(), route.getRoute());
		} catch (Exception e) {
			e.printStackTrace();
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adapter.setArrivals(arrivals);
			}
		});
	}
}
