/*
 * Long-pressing a Route row on BusStopInfoActivity keeps that route and shows a two-item dialog,
 * and the same object handles the dialog's click. Item 0 wraps the route and the screen's stop in
 * an ArrivalInfo and saves it through HistoryManager.addFavorite, showing any exception as a
 * toast. Any other item sends an ARRIVAL_NOTIFICATION broadcast, addressed explicitly to
 * ArrivalInfoNotificationBarReceiver, carrying area, short stop id, route id and route number.
 */
package net.velrotor.android.incheonBus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import net.velrotor.android.incheonBus.data.ArrivalInfo;
import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.koreabusappcore.model.Route;

/**
 * A route held on the bus stop screen offers its arrival at this stop: to the favourite arrivals
 * (which the arrival widget pages through) or to the notification bar.
 */
class StopItemLongClickListener implements AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

	private final BusStopInfoActivity activity;
	/**
	 * Set by each long press and read later by onClick, so it holds the route of the latest long
	 * press.
	 */
	private Route route;

	StopItemLongClickListener(BusStopInfoActivity activity) {
		this.activity = activity;
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Returning false leaves a non-Route press unconsumed by this listener.
		if (!(item instanceof Route)) return false;
		route = (Route)item;
		new AlertDialog.Builder(activity)
			.setTitle(route.getTitle())
			.setItems(new CharSequence[] {activity.getString(R.string.add_arrival_info_to_bookmark), activity.getString(R.string.add_arrival_info_to_notification_bar)}, this)
			.show();
		return true;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			try {
				HistoryManager.addFavorite(activity, new ArrivalInfo(BusRouteData.from(activity, route), activity.stopInfo));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
			}
		} else {
			Intent intent = new Intent("net.velrotor.android.incheonBus.ARRIVAL_NOTIFICATION");
			intent.setClass(activity, ArrivalInfoNotificationBarReceiver.class);
			intent.putExtra("area", activity.stopInfo.getArea());
			intent.putExtra("shortbstopid", activity.stopInfo.getShortBstopId());
			intent.putExtra("routeid", route.getRouteId());
			intent.putExtra("routeno", route.getRouteNo());
			activity.sendBroadcast(intent);
		}
	}
}
