package net.velrotor.android.incheonBus.v3;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * AdMob banner events: a failed request hands the slot on to the next advertisement type.
 */
class AdmobAdListener extends AdListener {
	private MainTabNavigation activity;

	AdmobAdListener(MainTabNavigation activity) {
		this.activity = activity;
	}

	@Override
	public void onAdLoaded() {
		Log.d("MainTabNavigation", "admob: loaded");
	}

	@Override
	public void onAdFailedToLoad(LoadAdError error) {
		Log.d("MainTabNavigation", "admob: " + error);
		activity.advanceAdType();
	}
}
