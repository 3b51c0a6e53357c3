package net.velrotor.android.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class ListViewUtils {

	/**
	 * Keeps every group of the list expanded: expands them now and each time the adapter's data
	 * changes, and makes a group click do nothing instead of collapsing it (the list shows no
	 * group indicator). The adapter must already be set on the list.
	 */
	public static void attach(final ExpandableListView listView, final ExpandableListAdapter adapter) {
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		// Registered on the list's own adapter, which hears of a change after it has taken in
		// the new groups.
		listView.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				expandAll(listView, adapter);
			}
		});
		expandAll(listView, adapter);
	}

	private static void expandAll(ExpandableListView listView, ExpandableListAdapter adapter) {
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (!listView.isGroupExpanded(i)) {
				listView.expandGroup(i);
			}
		}
	}

	/**
	 * The focused drawable while pressed, focused or selected, the normal one otherwise.
	 */
	public static StateListDrawable createStateDrawable(Context context, int normal, int focused) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, context.getDrawable(focused));
		drawable.addState(new int[]{android.R.attr.state_focused}, context.getDrawable(focused));
		drawable.addState(new int[]{android.R.attr.state_selected}, context.getDrawable(focused));
		drawable.addState(new int[0], context.getDrawable(normal));
		return drawable;
	}
}
