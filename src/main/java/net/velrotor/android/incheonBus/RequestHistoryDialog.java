package net.velrotor.android.incheonBus;

import android.app.Activity;

/**
 * The bus stop screen's name for AppInfo.showRequestHistory.
 */
public class RequestHistoryDialog {

	public static void showRequestHistory(Activity activity) {
		AppInfo.showRequestHistory(activity);
	}
}
