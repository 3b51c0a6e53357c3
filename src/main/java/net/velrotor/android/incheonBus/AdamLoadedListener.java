package net.velrotor.android.incheonBus;

import android.util.Log;

import net.daum.adam.publisher.AdView;

/**
 * The Daum banner of CustomTabActivity got an ad: it stays the ad shown.
 */
class AdamLoadedListener implements AdView.OnAdLoadedListener {

	private CustomTabActivity activity;
	private int adType;
	
	AdamLoadedListener(CustomTabActivity activity, int adType) {
		this.activity = activity;
		this.adType = adType;
	}

	@Override
	public void OnAdLoaded() {
		Log.d("AdamLoadedListener", "ad loaded, type " + adType);
		activity.findViewById(R.id.textViewLoadingAd).setVisibility(android.view.View.GONE);
	}
}
