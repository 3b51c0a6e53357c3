/*
 * Tab listener that swaps which page fills the main screen's tab page container. On the first
 * selection it inflates the root layout and sets it as the content view. Each selection then
 * builds the tab's page if needed and refreshes or resumes it. It records that page as
 * activity.currentTab and makes it the container's only child. Favourites and map pages are kept
 * on the activity. Every other tag shares one secondary page, rebuilt whenever the tag differs
 * from the last one. Unselecting the map stops its pending stop loading.
 */
package net.velrotor.android.incheonBus.v3;

import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;

import net.velrotor.android.incheonBus.R;

/**
 * Shows the page of the selected tab (tag 1 favourites, 2 map, 4 bus stops, 3 routes) above the
 * advertisement row; the pages are made once and kept.
 */
class MainTabListener implements ActionBar.TabListener {
	private MainTabNavigation activity;
	/**
	 * Tag the current secondaryView was built for; 0 until the first secondary tab is selected.
	 */
	private int secondaryTag;

	MainTabListener(MainTabNavigation activity) {
		this.activity = activity;
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (activity.rootLayout == null) {
			activity.rootLayout = (FrameLayout)activity.getLayoutInflater().inflate(R.layout.layout_v3_main, null);
			activity.setContentView(activity.rootLayout);
		}
		// Each tab must carry an Integer tag; a tab without one fails here on unboxing.
		int tag = (Integer)tab.getTag();
		View page;
		if (tag == 1) {
			if (activity.favoritesView == null) activity.favoritesView = new TabPageView(activity, tag);
			activity.favoritesView.refresh();
			activity.currentTab = page = activity.favoritesView;
		} else if (tag == 2) {
			if (activity.mapController == null) activity.mapController = new MapTabController(activity);
			activity.mapController.resume();
			activity.currentTab = activity.mapController;
			page = activity.mapController.view;
		} else {
			// Switching between tags 3 and 4 builds a fresh page, dropping the previous search
			// page and its controller.
			if (activity.secondaryView == null || secondaryTag != tag) {
				activity.secondaryView = new TabPageView(activity, tag);
				secondaryTag = tag;
			}
			activity.listController = activity.secondaryView.listController;
			activity.listController.refresh();
			activity.currentTab = activity.listController;
			page = activity.secondaryView;
		}
		ViewGroup pages = (ViewGroup)activity.rootLayout.findViewById(R.id.layoutTabPage);
		// Clearing first keeps exactly one page in the container, so the previous tab's view is
		// detached before the new one is added.
		pages.removeAllViews();
		pages.addView(page);
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Only the map has background work to cancel; list pages need nothing on unselect.
		if (activity.currentTab == activity.mapController) {
			activity.mapController.stop();
		}
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (activity.currentTab instanceof TabPageView) {
			((TabPageView)activity.currentTab).refresh();
		}
	}
}
