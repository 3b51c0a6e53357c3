package net.velrotor.android.incheonBus.v3;

import android.util.Log;

import net.daum.adam.publisher.AdView;
import net.daum.adam.publisher.impl.AdError;

/**
 * A failed AdAM request hands the slot on to the next advertisement type.
 */
class AdamAdFailedListener implements AdView.OnAdFailedListener {
	private MainTabNavigation activity;

	AdamAdFailedListener(MainTabNavigation activity) {
		this.activity = activity;
	}

	public void OnAdFailed(AdError error, String message) {
		Log.d("MainTabNavigation", "adam: " + error + " " + message);
		// AdAM retries by itself; the rotation moves on only while AdAM is the shown type.
		if (activity.currentAdType == 1) {
			activity.advanceAdType();
		}
	}
}
