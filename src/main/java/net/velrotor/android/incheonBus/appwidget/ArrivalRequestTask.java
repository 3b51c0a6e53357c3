package net.velrotor.android.incheonBus.appwidget;

import android.content.Context;

import java.util.List;

import net.velrotor.android.incheonBus.R;
import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.koreabusappcore.model.ArrivalInfo;

/**
 * Requests the arrivals of the widget's favourite (a route at a stop) and sends them back to the
 * widget as a mode 2 update. A request flagged as repeated ("true": the same favourite was
 * requested less than 2 s before, still loading) waits those 2 s first, so that repeated taps do
 * not put the requests on the server at once; each widget still gets its answer.
 */
class ArrivalRequestTask implements Runnable {

	private final ArrivalAppWidgetReceiver receiver;
	private final StringBuilder isDuringServerLoad;
	private final BusRouteData route;
	private final BusStopData stop;
	/** The receiver's values when the request was made; it may take other broadcasts meanwhile. */
	private final Context context;
	private final int widgetId;
	private final int index;

	ArrivalRequestTask(ArrivalAppWidgetReceiver receiver, StringBuilder isDuringServerLoad, BusRouteData route, BusStopData stop) {
		this.receiver = receiver;
		this.isDuringServerLoad = isDuringServerLoad;
		this.route = route;
		this.stop = stop;
		context = receiver.context;
		widgetId = receiver.widgetId;
		index = receiver.index;
	}

	public void run() {
		if ("true".equals(isDuringServerLoad.toString())) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
		}
		String text;
		try {
			List<ArrivalInfo> arrivals = stop.getStop().requestArrivalInfo(KoreaBusApplication.Companion.getCompatibleContext(), route.getRoute());
			StringBuilder texts = new StringBuilder();
			if (arrivals != null) {
				for (ArrivalInfo arrival : arrivals) texts.append(texts.length() > 0 ? "\n" : "").append(arrival.getText());
			}
			text = texts.length() > 0 ? texts.toString() : context.getString(R.string.no_route_arrival_info);
		} catch (Exception e) {
			e.printStackTrace();
			text = context.getString(R.string.error_occurred);
		}
		context.sendBroadcast(receiver.createUpdateIntent(widgetId, 2, index, text));
	}
}
