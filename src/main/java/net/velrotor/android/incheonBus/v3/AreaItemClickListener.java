package net.velrotor.android.incheonBus.v3;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import net.velrotor.kotlin.koreabus.model.Area;

/**
 * Keeps the chosen area as the area of the stop and route searches and returns to the caller.
 */
class AreaItemClickListener implements AdapterView.OnItemClickListener {
	private AreaSearchActivity activity;

	AreaItemClickListener(AreaSearchActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Area area = (Area)parent.getItemAtPosition(position);
		activity.getSharedPreferences("net.example.incheonBus", 0).edit()
				.putInt("area", area.getCode())
				.commit();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
