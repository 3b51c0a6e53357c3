package net.velrotor.android.incheonBus.model;

import net.velrotor.android.incheonBus.data.ArrivalInfo;

/**
 * The arrival dialog's name for data.ArrivalInfo.
 */
public class ArrivalInfoItem extends ArrivalInfo {

	public ArrivalInfoItem(BusRouteData route, BusStopData stop) {
		super(route, stop);
	}
}
