/*
 * Displays one bus stop's location through a LocationPanel. onCreate builds the stop object from
 * the area's data class when a short stop id is given, then uses the panel's view as the content.
 * The lifecycle callbacks pass pause, resume, stop and destroy on to the panel.
 */
package net.velrotor.android.incheonBus.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.MenuItem;

import net.velrotor.android.incheonBus.AppConstants;
import net.velrotor.android.incheonBus.R;
import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.util.StringUtil;

public class LocationActivity extends SherlockMapActivity {
	private Activity activity;
	private BusStopData busStop;
	private LocationPanel locationPanel;

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Sherlock_Light);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity=this;
		
		Intent i=getIntent();
		int areaIndex=i.getIntExtra
				("area", 0);
		String shortBstopId=
				i.getStringExtra("shortBstopId");
		// Without a short id, or if building the object fails, busStop stays null and the panel
		// receives null.
		if (StringUtil.isNotEmpty(shortBstopId)) {
			try {
				busStop=(BusStopData)AppConstants.stopClasses[areaIndex].newInstance();
				busStop.setActivity(activity);
				busStop.setShortBstopId(shortBstopId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The panel builds the whole screen; this activity only forwards lifecycle events to it.
		locationPanel=new LocationPanel(activity, busStop);
 		setContentView(locationPanel.createView(null, null));
	}
	
	@Override
	protected void onDestroy() {
		locationPanel.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		locationPanel.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		locationPanel.resume();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		locationPanel.stop();
		super.onStop();
	}
}
