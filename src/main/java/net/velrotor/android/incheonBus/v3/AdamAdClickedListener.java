/*
 * Logs each AdAM banner click with the activity's current ad type; nothing is changed, so the ad
 * rotation carries on as before.
 */
package net.velrotor.android.incheonBus.v3;

import android.util.Log;

import net.daum.adam.publisher.AdView;

/**
 * AdAM banner clicks (logged only).
 */
class AdamAdClickedListener implements AdView.OnAdClickedListener {
	private MainTabNavigation activity;

	AdamAdClickedListener(MainTabNavigation activity) {
		this.activity = activity;
	}

	public void OnAdClicked() {
		Log.d("MainTabNavigation", "adam: clicked on ad type " + activity.currentAdType);
	}
}
