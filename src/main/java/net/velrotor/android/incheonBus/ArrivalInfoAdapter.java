package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.velrotor.android.incheonBus.model.ArrivalInfoItem;
import net.velrotor.koreabusappcore.model.ArrivalInfo;

/**
 * The arrival dialog's row: its arrival pair ("stop - route") with the arrivals loaded for it,
 * or the loading text until they come.
 */
class ArrivalInfoAdapter extends InfoItemAdapter<ArrivalInfoItem> {

	private final Activity activity;
	private List<ArrivalInfo> arrivals;
	private boolean loaded;

	/**
	 * The dialog passes itself as both owner and activity.
	 */
	ArrivalInfoAdapter(Activity owner, Activity activity, List<ArrivalInfoItem> items) {
		super(items);
		this.activity = activity;
	}

	/**
	 * Shows the arrivals loaded (null when none could be); call on the UI thread.
	 */
	void setArrivals(List<ArrivalInfo> arrivals) {
		this.arrivals = arrivals;
		loaded = true;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArrivalInfoItem item = rows.get(position);
		View view = infoRow(activity, convertView, parent, item.toString(), item.getBusStop().getSubtitle());
		TextView arrivalView = (TextView)view.findViewById(R.id.textViewArrival);
		if (loaded) StopInfoLoader.showContents(activity, arrivalView, arrivals);
		else arrivalView.setText(R.string.msg_get_arrival);
		return view;
	}
}
