package net.velrotor.android.incheonBus.v3;

import android.util.Log;

import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;

/**
 * Cauly banner events: a failed request hands the slot on to the next advertisement type.
 */
class MainCaulyAdListener implements CaulyAdViewListener {
	private MainTabNavigation activity;

	MainCaulyAdListener(MainTabNavigation activity) {
		this.activity = activity;
	}

	public void onReceiveAd(CaulyAdView adView, boolean isChargeableAd) {
		Log.d("MainTabNavigation", "cauly: loaded");
	}

	public void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMsg) {
		Log.d("MainTabNavigation", "cauly: " + errorCode + " " + errorMsg);
		activity.advanceAdType();
	}
}
