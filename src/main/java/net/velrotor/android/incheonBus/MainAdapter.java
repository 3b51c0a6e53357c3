/*
 * Backs MainActivity's expandable list of recent items with two fixed groups whose children are
 * read live from mainActivity.historyStops and historyRoutes through listOf. Nothing is copied, so
 * refresh() only has to invalidate for the rows to follow changes in those lists. Rows are drawn
 * by the static bindItem, which other tab screens also use. A child click hands that same object
 * to ResultClickListener.open. The adapter never changes the lists itself.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;

/**
 * The recent items of MainActivity: group 0 the recent bus stops, group 1 the recent routes,
 * read from the activity's lists each time the list draws.
 */
class MainAdapter extends BaseExpandableListAdapter {

	/**
	 * mainActivity supplies the two lists; activity is used for strings, the layout inflater and
	 * starting the next screen.
	 */
	private MainActivity mainActivity;
	private Activity activity;
	
	/**
	 * A recent item opens its bus stop or route screen.
	 */
	public ExpandableListView.OnChildClickListener itemClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// The child is a BusStopData or BusRouteData from the lists; returning true marks the
			// click as handled.
			ResultClickListener.open(activity, getChild(groupPosition, childPosition));
			return true;
		}
	};
	
	MainAdapter(MainActivity mainActivity, Activity activity) {
		this.mainActivity = mainActivity;
		this.activity = activity;
	}
	
	/**
	 * Any group other than 0 maps to the routes, but since getGroupCount is 2 only 0 and 1 arrive
	 * here.
	 */
	private List listOf(int groupPosition) {
		return groupPosition == 0 ? mainActivity.historyStops : mainActivity.historyRoutes;
	}
	
	/**
	 * Redraws the rows (the area icons and names may have changed while another screen was shown).
	 */
	public void refresh() {
		// All rows are rebuilt from the current lists, including the group counts shown in the
		// headers.
		notifyDataSetInvalidated();
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The size is read on each call, so counts follow the lists without any copy to keep in
		// step.
		return listOf(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return activity.getString(groupPosition == 0 ? R.string.text_recent_bus_stops : R.string.text_recent_routes);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listOf(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions; hasStableIds returning false tells the list they do not follow
		// items across changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is; the built-in layout is a single TextView, so the
		// cast holds.
		TextView view = (TextView)(convertView != null ? convertView : activity.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
		// A group with three stops reads as its title followed by " (3)".
		view.setText(getGroup(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.layout_list_item, parent, false);
		bindItem(view, getChild(groupPosition, childPosition));
		return view;
	}
	
	/**
	 * Shows a data.BusStopData or data.BusRouteData in a layout_list_item row; the other lists of
	 * the tab screens show their items through it too.
	 */
	static void bindItem(View view, Object item) {
		// The item must be a BusStopData or a BusRouteData, since anything else reaches the
		// BusRouteData cast and throws ClassCastException; area must be a valid index into
		// AppConstants.areaIcons.
		int area;
		String title;
		String subtitle;
		if (item instanceof BusStopData) {
			BusStopData busStop = (BusStopData)item;
			area = busStop.getAreaIndex();
			title = busStop.getName();
			subtitle = busStop.getSubtitle();
		} else {
			BusRouteData route = (BusRouteData)item;
			area = route.getArea();
			title = route.getName();
			subtitle = route.getSubtitle();
		}
		((ImageView)view.findViewById(R.id.imageViewItemIcon)).setImageResource(AppConstants.areaIcons[area]);
		((TextView)view.findViewById(R.id.textViewItemTitle)).setText(title);
		TextView subtitleView = (TextView)view.findViewById(R.id.textViewItemSubTitle);
		subtitleView.setText(subtitle);
		// GONE rather than INVISIBLE removes the empty line, so a row with no subtitle shows only
		// its title.
		subtitleView.setVisibility(subtitle != null && subtitle.length() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
