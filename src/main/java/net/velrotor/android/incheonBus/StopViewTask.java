package net.velrotor.android.incheonBus;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.koreabusappcore.model.ArrivalInfo;
import net.velrotor.koreabusappcore.model.BusStop;

/**
 * Requests the arrivals of the route screen's route at the stop of a row (the row's tag) and
 * shows them in that row.
 */
class StopViewTask implements Runnable {

	private final RouteInfoActivity activity;
	private final View view;

	StopViewTask(RouteInfoActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	public void run() {
		if (!(view.getTag() instanceof BusStop)) return;
		List<ArrivalInfo> arrivals = null;
		try {
			arrivals = ((BusStop)view.getTag()).requestArrivalInfo(KoreaBusApplication.Companion.getCompatibleContext(), activity.routeSource.getRoute());
		} catch (Exception e) {
			e.printStackTrace();
		}
		final List<ArrivalInfo> contents = arrivals;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				StopInfoLoader.showContents(activity, (TextView)view.findViewById(R.id.textViewArrival), contents);
			}
		});
	}
}
