/*
 * Binds each row of a search cursor into a layout_list_item row. The cursor must have an area
 * column. The other columns read depend on the activity's searchMode at bind time: 1 for routes,
 * any other value for stops. Text columns that are missing or null become empty strings, so the
 * subtitle code needs no null checks.
 */
package net.velrotor.android.incheonBus;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a search: routes (route number, direction) or bus stops (name, stop number and
 * direction), each with its area's icon.
 */
class ResultAdapter extends CursorAdapter {

	private SearchActivity activity;
	
	ResultAdapter(SearchActivity activity, Cursor cursor) {
		super(activity, cursor, 0);
		this.activity = activity;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.layout_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// getColumnIndexOrThrow throws if the cursor has no area column; the value indexes
		// AppConstants.areaIcons.
		int area = cursor.getInt(cursor.getColumnIndexOrThrow("area"));
		String title;
		String subtitle;
		if (activity.searchMode == 1) {
			title = text(cursor, "routeNo");
			subtitle = text(cursor, "routeDir");
		} else {
			title = text(cursor, "bstopnm");
			// ("12345", "") gives "12345"; ("12345", "City Hall") gives "12345 · City Hall"; both
			// empty give "", which hides the subtitle line.
			subtitle = join(text(cursor, "shortBstopid"), text(cursor, "direction"));
		}
		((ImageView)view.findViewById(R.id.imageViewItemIcon)).setImageResource(AppConstants.areaIcons[area]);
		((TextView)view.findViewById(R.id.textViewItemTitle)).setText(title);
		TextView subtitleView = (TextView)view.findViewById(R.id.textViewItemSubTitle);
		subtitleView.setText(subtitle);
		subtitleView.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);
	}
	
	private static String text(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// A negative index means the cursor lacks the column, which is treated like a null value.
		String value = index < 0 ? null : cursor.getString(index);
		return value == null ? "" : value;
	}
	
	private static String join(String first, String second) {
		return first.length() == 0 ? second : second.length() == 0 ? first : first + " · " + second;
	}
}
