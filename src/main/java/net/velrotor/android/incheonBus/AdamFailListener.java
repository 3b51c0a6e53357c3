package net.velrotor.android.incheonBus;

import android.util.Log;

import net.daum.adam.publisher.AdView;
import net.daum.adam.publisher.impl.AdError;

/**
 * The Daum banner of CustomTabActivity got no ad: AdMob (ad type 3) takes its place.
 */
class AdamFailListener implements AdView.OnAdFailedListener {

	private CustomTabActivity activity;
	
	AdamFailListener(CustomTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void OnAdFailed(AdError error, String message) {
		Log.d("AdamFailListener", "ad failed: " + error + " " + message);
		activity.loadAd(3);
	}
}
