package net.velrotor.android.incheonBus;

import android.view.View;
import android.widget.AdapterView;

/**
 * A nearby stop in the list of LocationActivity opens its bus stop screen.
 */
class LocationItemClickListener implements AdapterView.OnItemClickListener {

	private LocationActivity activity;
	
	LocationItemClickListener(LocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ResultClickListener.open(activity, parent.getItemAtPosition(position));
	}
}
