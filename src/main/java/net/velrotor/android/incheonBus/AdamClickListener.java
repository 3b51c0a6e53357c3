/*
 * Logs each click on the Daum banner with the activity's class name; the click is not otherwise
 * handled here.
 */
package net.velrotor.android.incheonBus;

import android.util.Log;

import net.daum.adam.publisher.AdView;

/**
 * A click on the Daum banner of CustomTabActivity.
 */
class AdamClickListener implements AdView.OnAdClickedListener {

	/**
	 * Used only to name the activity in the log line.
	 */
	private CustomTabActivity activity;
	
	AdamClickListener(CustomTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void OnAdClicked() {
		Log.d("AdamClickListener", "ad clicked in " + activity.getLocalClassName());
	}
}
