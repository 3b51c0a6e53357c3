package net.velrotor.android.incheonBus;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * The AdMob banner of CustomTabActivity (ad type 3): when it fails, no ad is shown.
 */
class AdmobListener extends AdListener {

	private CustomTabActivity activity;
	
	AdmobListener(CustomTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdLoaded() {
		Log.d("AdmobListener", "ad loaded");
	}

	@Override
	public void onAdFailedToLoad(LoadAdError error) {
		Log.d("AdmobListener", "ad failed: " + error);
		activity.loadAd(1);
	}
}
