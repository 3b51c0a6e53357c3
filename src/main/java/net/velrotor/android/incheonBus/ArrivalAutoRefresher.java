package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;

/**
 * Shows list messages, and reloads an info screen by opening it again with fresh data.
 */
public class ArrivalAutoRefresher {

	/**
	 * Sets a message row (layout_adapter_message) on the UI thread: the text of strRes (none for
	 * 0) and the detail line when given, with the progress wheel while busy.
	 */
	public static void showMessage(Activity activity, final View messageView, final int strRes, final String detail, final boolean busy) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String text = strRes == 0 ? "" : messageView.getContext().getString(strRes);
				if (detail != null) text = text.length() == 0 ? detail : text + "\n" + detail;
				((TextView)messageView.findViewById(R.id.textViewMessage)).setText(text);
				messageView.findViewById(R.id.progressBarMessage).setVisibility(busy ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Opens the route screen again (type 1) for the route, focused on the stop.
	 */
	public static void start(Activity activity, BusRouteData route, BusStopData focusedStop) {
		Intent intent = new Intent(activity, activity.getClass());
		intent.putExtra("type", 1);
		intent.putExtra("area", route.getArea());
		intent.putExtra("routeid", route.getRouteId());
		if (focusedStop != null) {
			intent.putExtra("focusedBstopId", focusedStop.getStop().getBstopId());
			intent.putExtra("focusedShortBstopId", focusedStop.getShortId());
		}
		activity.startActivity(intent);
	}

	/**
	 * Opens the stop screen again (type 2) for the stop, its list scrolled to firstVisiblePos.
	 */
	public static void start(Activity activity, BusStopData stop, int firstVisiblePos) {
		Intent intent = new Intent(activity, activity.getClass());
		intent.putExtra("type", 2);
		intent.putExtra("area", stop.getAreaIndex());
		intent.putExtra("bstopid", stop.getStop().getBstopId());
		intent.putExtra("shortbstopid", stop.getShortId());
		intent.putExtra("visibleFirstItemPosition", firstVisiblePos);
		activity.startActivity(intent);
	}
}
