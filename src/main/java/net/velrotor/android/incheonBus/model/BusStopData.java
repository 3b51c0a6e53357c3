/*
 * Renames members of data.BusStopData for the older screens: each method forwards to one inherited
 * member unchanged, for example getArea returns getAreaIndex() and getShortBstopId returns
 * getShortId().
 */
package net.velrotor.android.incheonBus.model;

import android.content.Context;

/**
 * The older bus stop screens' names for data.BusStopData.
 */
public class BusStopData extends net.velrotor.android.incheonBus.data.BusStopData {

	protected BusStopData(int area) {
		super(area);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void loadInfo() {
		load();
	}

	public long getRowId() {
		return getId();
	}

	public String getSubTitle() {
		return getSubtitle();
	}

	public int getArea() {
		return getAreaIndex();
	}

	public String getShortBstopId() {
		return getShortId();
	}
}
