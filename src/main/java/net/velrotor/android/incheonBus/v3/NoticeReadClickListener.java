package net.velrotor.android.incheonBus.v3;

import net.velrotor.android.incheonBus.NoticeClickListener;

/**
 * "Read": the notice shown counts as confirmed (its version is kept as the confirmed one).
 */
class NoticeReadClickListener extends NoticeClickListener {

	NoticeReadClickListener(MainTabNavigation activity) {
		super(activity);
	}
}
