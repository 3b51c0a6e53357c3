package net.velrotor.android.incheonBus.model;

import android.content.Context;

/**
 * The arrival dialog's and notification's names for data.BusRouteData.
 */
public class BusRouteData extends net.velrotor.android.incheonBus.route.BusRouteData {

	protected BusRouteData(int area) {
		super(area);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void loadInfo() {
		load();
	}
}
