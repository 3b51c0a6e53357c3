package net.velrotor.android.incheonBus;

import android.content.Intent;
import android.view.View;

/**
 * The bus stop screen's header buttons: favourite adds the stop to the favourites, reload loads
 * the routes and arrivals again, map opens the location screen on this stop.
 */
class ButtonClickHandler implements View.OnClickListener {

	private final BusStopInfoActivity activity;

	ButtonClickHandler(BusStopInfoActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (v == activity.favoriteButton) {
			HistoryManager.addFavorite(activity, activity.stopInfo);
		} else if (v == activity.reloadButton) {
			new Thread(new StopInfoLoadTask(activity, 2)).start();
		} else if (v == activity.mapButton) {
			Intent intent = new Intent(activity, LocationActivity.class);
			intent.putExtra("area", activity.stopInfo.getArea());
			intent.putExtra("shortBstopId", activity.stopInfo.getShortBstopId());
			activity.startActivity(intent);
		}
	}
}
