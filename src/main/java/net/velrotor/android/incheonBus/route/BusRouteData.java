/*
 * Gives the route screen its own names for data.BusRouteData: attach passes the activity to
 * setActivity, and each getter returns an inherited value unchanged, such as getAreaCode from
 * getArea().
 */
package net.velrotor.android.incheonBus.route;

import android.app.Activity;

/**
 * The route screen's names for data.BusRouteData.
 */
public class BusRouteData extends net.velrotor.android.incheonBus.data.BusRouteData {

	protected BusRouteData(int area) {
		super(area);
	}

	public void attach(Activity activity) {
		setActivity(activity);
	}

	public String getRouteName() {
		return getName();
	}

	public String getRouteDescription() {
		return getSubtitle();
	}

	public int getAreaCode() {
		return getArea();
	}
}
