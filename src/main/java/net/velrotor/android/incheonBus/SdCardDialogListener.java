package net.velrotor.android.incheonBus;

import android.content.DialogInterface;

/**
 * Without external storage the app cannot work: OK closes it.
 */
class SdCardDialogListener implements DialogInterface.OnClickListener {

	private CustomTabActivity activity;
	
	SdCardDialogListener(CustomTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
