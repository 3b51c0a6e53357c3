package net.velrotor.android.incheonBus;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

/**
 * The arrival dialog: the arrival row loads the arrivals again; the footer removes the arrival
 * from the notification bar (its notification id is the route's row id) and closes the dialog.
 */
class ArrivalItemClickListener implements AdapterView.OnItemClickListener {

	private final ArrivalInfoDialogActivity activity;
	private final ArrivalInfoAdapter adapter;

	ArrivalItemClickListener(ArrivalInfoDialogActivity activity, ArrivalInfoAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < adapter.getCount()) {
			ArrivalInfoLoader.start(activity, ArrivalInfoDialogActivity.stopInfo, ArrivalInfoDialogActivity.routeInfo, adapter);
		} else {
			NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel((int)ArrivalInfoDialogActivity.routeInfo.getRowId());
			activity.finish();
		}
	}
}
