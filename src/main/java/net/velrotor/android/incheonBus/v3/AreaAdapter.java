/*
 * Lists the searchable areas that have a positive code and match a keyword, ordered by the Area
 * comparator, as rows with an icon, a short name and a full name. filter rebuilds the list in
 * place and notifies the list view. The constructor calls it with null, so every area shows at
 * first, and AreaQueryListener calls it again as the search text changes.
 */
package net.velrotor.android.incheonBus.v3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.velrotor.android.incheonBus.AppConstants;
import net.velrotor.android.incheonBus.R;
import net.velrotor.kotlin.koreabus.model.Area;

/**
 * The areas of the area search, narrowed to those whose names match the typed keyword.
 */
class AreaAdapter extends BaseAdapter {
	private AreaSearchActivity activity;
	/**
	 * A raw list of Area objects: getItem returns them as they are, and getItemId casts them back
	 * to use the area code as the row id.
	 */
	private List areas = new ArrayList();

	AreaAdapter(AreaSearchActivity activity) {
		this.activity = activity;
		filter(null);
	}

	/** 검색어에 맞는 지역만 남긴다 (빈 검색어는 모든 지역) */
	final void filter(String keyword) {
		areas.clear();
		for (Area area : Area.Companion.getSearchables()) {
			// Code 0 is never listed, because the stop and route searches use it for every area. A
			// blank or whitespace-only keyword keeps every other area; otherwise matchingLevel on
			// the trimmed keyword has to be positive.
			if (area.getCode() > 0 && (keyword == null || keyword.trim().length() == 0 || area.matchingLevel(keyword.trim()) > 0)) {
				areas.add(area);
			}
		}
		Collections.sort(areas, Area.Companion.getComparator());
		notifyDataSetChanged();
	}

	public int getCount() {
		return areas.size();
	}

	public Object getItem(int position) {
		return areas.get(position);
	}

	public long getItemId(int position) {
		return ((Area)areas.get(position)).getCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled: a non-null convertView already holds the layout_list_item views
			// and is only refilled below.
			convertView = activity.getLayoutInflater().inflate(R.layout.layout_list_item, parent, false);
		}
		// The area code also indexes AppConstants.areaIcons, so every listed code has to be a
		// valid index into that array.
		Area area = (Area)areas.get(position);
		((ImageView)convertView.findViewById(R.id.imageViewItemIcon)).setImageResource(AppConstants.areaIcons[area.getCode()]);
		((TextView)convertView.findViewById(R.id.textViewItemTitle)).setText(area.getShortDisplayName());
		((TextView)convertView.findViewById(R.id.textViewItemSubTitle)).setText(area.getFullDisplayName());
		return convertView;
	}
}
