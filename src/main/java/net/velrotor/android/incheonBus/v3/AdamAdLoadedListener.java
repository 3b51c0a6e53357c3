package net.velrotor.android.incheonBus.v3;

import android.util.Log;

import net.daum.adam.publisher.AdView;

/**
 * AdAM banner loads (logged only: a shown ad keeps its slot).
 */
class AdamAdLoadedListener implements AdView.OnAdLoadedListener {
	private MainTabNavigation activity;

	AdamAdLoadedListener(MainTabNavigation activity) {
		this.activity = activity;
	}

	public void OnAdLoaded() {
		Log.d("MainTabNavigation", "adam: loaded on ad type " + activity.currentAdType);
	}
}
