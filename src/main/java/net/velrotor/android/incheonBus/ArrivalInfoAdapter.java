package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.velrotor.android.incheonBus.model.ArrivalInfoItem;
import net.velrotor.koreabusappcore.model.ArrivalInfo;

/**
 * The arrival dialog's row: its arrival pair ("stop - route") with the arrivals loaded for it,
 * or the loading text until they come.
 */
class ArrivalInfoAdapter extends BaseAdapter {

	private final Activity activity;
	private final List<ArrivalInfoItem> items;
	private List<ArrivalInfo> arrivals;
	private boolean loaded;

	/**
	 * The dialog passes itself as both owner and activity.
	 */
	ArrivalInfoAdapter(Activity owner, Activity activity, List<ArrivalInfoItem> items) {
		this.activity = activity;
		this.items = items;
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
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.layout_info_item, parent, false);
		ArrivalInfoItem item = items.get(position);
		((TextView)view.findViewById(R.id.textViewTitle)).setText(item.toString());
		((TextView)view.findViewById(R.id.textViewSubTitle)).setText(item.getBusStop().getSubtitle());
		TextView arrivalView = (TextView)view.findViewById(R.id.textViewArrival);
		if (loaded) StopInfoLoader.showContents(activity, arrivalView, arrivals);
		else arrivalView.setText(R.string.msg_get_arrival);
		return view;
	}
}
