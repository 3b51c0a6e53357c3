package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.velrotor.koreabusappcore.model.BaseInfo;

/**
 * A list of the older screens' info rows (layout_info_item: title, subtitle and arrival text) over
 * the items in rows.
 */
public abstract class InfoItemAdapter<T> extends BaseAdapter {

	List<T> rows;

	InfoItemAdapter(List<T> rows) {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The info row (recycled, else inflated) with its title and subtitle shown.
	 */
	public static View infoRow(Activity activity, View convertView, ViewGroup parent, CharSequence title, CharSequence subtitle) {
		View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.layout_info_item, parent, false);
		((TextView)view.findViewById(R.id.textViewTitle)).setText(title);
		((TextView)view.findViewById(R.id.textViewSubTitle)).setText(subtitle);
		return view;
	}

	/**
	 * The info row of a stop or route, its contents one a line as the arrival text (hidden when none).
	 */
	public static View infoRow(Activity activity, View convertView, ViewGroup parent, BaseInfo info) {
		View view = infoRow(activity, convertView, parent, info.getTitle(), info.getSubtitle());
		StringBuilder contents = new StringBuilder();
		for (BaseInfo.Content content : info.getContents()) {
			if (contents.length() > 0) contents.append('\n');
			contents.append(content.getText());
		}
		TextView arrival = (TextView)view.findViewById(R.id.textViewArrival);
		arrival.setText(contents);
		arrival.setVisibility(contents.length() > 0 ? View.VISIBLE : View.GONE);
		return view;
	}
}
