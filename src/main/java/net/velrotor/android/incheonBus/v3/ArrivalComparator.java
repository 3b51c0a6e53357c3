package net.velrotor.android.incheonBus.v3;

import java.util.Comparator;

import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.koreabusappcore.model.Route;

/**
 * Orders the routes of a stop: those with arrivals first (the higher arrival score, the sooner),
 * then by name.
 */
class ArrivalComparator implements Comparator {
	private InfoActivity activity;

	ArrivalComparator(InfoActivity activity) {
		this.activity = activity;
	}

	public int compare(Object o1, Object o2) {
		Route route1 = ((BusRouteData)o1).getRoute(), route2 = ((BusRouteData)o2).getRoute();
		int order = Boolean.compare(route2.getArrivalInfos().isEmpty() == false, route1.getArrivalInfos().isEmpty() == false);
		if (order == 0) order = route2.getScore() - route1.getScore();
		return order != 0 ? order : route1.getTitle().compareTo(route2.getTitle());
	}
}
