package net.velrotor.android.incheonBus.v3;

import android.app.Activity;
import android.os.Bundle;

import net.velrotor.android.koreabus.KoreaBusApplication;

/**
 * Reports the screens of the older activities to analytics: a screen view when one is resumed,
 * and the time it was shown when it is paused.
 */
public class ActivityLifecycleHelper {

	private final Activity activity;
	private long resumedAt;

	public ActivityLifecycleHelper(Activity activity) {
		this.activity = activity;
	}

	private void log(String event, long millis) {
		if (KoreaBusApplication.Companion.getFirebaseAnalytics() == null) return;
		Bundle bundle = new Bundle();
		bundle.putString("screen_name", activity.getClass().getSimpleName());
		if (millis >= 0) bundle.putLong("duration_millis", millis);
		KoreaBusApplication.Companion.getFirebaseAnalytics().logEvent(event, bundle);
	}

	public void resume() {
		resumedAt = System.currentTimeMillis();
		log("screen_view", -1);
	}

	public void pause() {
		if (resumedAt > 0) log("screen_time", System.currentTimeMillis() - resumedAt);
		resumedAt = 0;
	}
}
