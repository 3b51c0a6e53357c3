package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.android.koreabus.manager.Configuration;

/**
 * "Read" on the notice dialog: the notice shown counts as confirmed (its version is kept as the
 * confirmed one).
 */
public class NoticeClickListener implements DialogInterface.OnClickListener {

	private Activity activity;
	
	protected NoticeClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences pref = activity.getSharedPreferences(KoreaBusApplication.Companion.getApplicationID(), 0);
		pref.edit().putInt(Configuration.Key.CONFIRMED_NOTICE_VERSION.getString(),
				pref.getInt(Configuration.Key.CURRENT_NOTICE_VERSION.getString(), 0)).commit();
	}
}
