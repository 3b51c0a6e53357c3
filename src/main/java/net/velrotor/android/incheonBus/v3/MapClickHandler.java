package net.velrotor.android.incheonBus.v3;

import android.content.Intent;
import android.view.View;

/**
 * The stop's small map opens the full map around the stop.
 */
class MapClickHandler implements View.OnClickListener {
	private InfoActivity activity;

	MapClickHandler(InfoActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		Intent intent = new Intent(activity, LocationActivity.class);
		intent.putExtra("area", activity.busStop.getAreaIndex());
		intent.putExtra("shortBstopId", activity.busStop.getShortId());
		activity.startActivity(intent);
	}
}
