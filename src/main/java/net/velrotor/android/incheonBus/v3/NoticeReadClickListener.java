package net.velrotor.android.incheonBus.v3;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.android.koreabus.manager.Configuration;

/**
 * "Read": the notice shown counts as confirmed (its version is kept as the confirmed one).
 */
class NoticeReadClickListener implements DialogInterface.OnClickListener {
	private MainTabNavigation activity;

	NoticeReadClickListener(MainTabNavigation activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences pref = activity.getSharedPreferences(KoreaBusApplication.Companion.getApplicationID(), 0);
		pref.edit().putInt(Configuration.Key.CONFIRMED_NOTICE_VERSION.getString(),
				pref.getInt(Configuration.Key.CURRENT_NOTICE_VERSION.getString(), 0)).commit();
	}
}
