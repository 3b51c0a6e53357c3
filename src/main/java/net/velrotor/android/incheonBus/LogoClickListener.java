package net.velrotor.android.incheonBus;

import android.view.View;

/**
 * The logo of CustomTabActivity goes back to the main tab.
 */
class LogoClickListener implements View.OnClickListener {

	private CustomTabActivity activity;
	
	LogoClickListener(CustomTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.selectTab(0);
	}
}
