package net.velrotor.android.incheonBus;

import android.view.View;

/**
 * A tab button of CustomTabActivity: its tag is the index of the tab it opens.
 */
class TabButtonListener implements View.OnClickListener {

	private CustomTabActivity activity;
	
	TabButtonListener(CustomTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.selectTab(((Integer)v.getTag()).intValue());
	}
}
