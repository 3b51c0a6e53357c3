package net.velrotor.android.incheonBus.data;

import net.velrotor.koreabusappcore.model.BusStopRouteArrival;

/**
 * The arrivals of one route at one stop.
 */
public class ArrivalInfo {

	private final BusRouteData route;
	private final BusStopData stop;

	public ArrivalInfo(BusRouteData route, BusStopData stop) {
		this.route = route;
		this.stop = stop;
	}

	public BusStopData getBusStop() {
		return stop;
	}

	public BusRouteData getBusRoute() {
		return route;
	}

	/**
	 * The core model of the pair.
	 */
	public BusStopRouteArrival getArrival() {
		return new BusStopRouteArrival(stop.getStop(), route.getRoute());
	}

	/**
	 * "stop - route", as the current app titles the pair.
	 */
	@Override
	public String toString() {
		return getArrival().getTitle();
	}
}
