/*
 * Vertical layout holding the list of one main tab. For tag 1 it adds an empty-text view, handles
 * item clicks itself, and refresh fills the list with favourite stops, then routes, then arrivals.
 * For any other tag it builds a search bar of area button and keyword field, and hands both with
 * the list to a ListController. Refresh then delegates to that controller. Favourite clicks open
 * the stop or route through ItemClickHandler, choosing by the item's class.
 */
package net.velrotor.android.incheonBus.v3;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.HistoryManager;
import net.velrotor.android.incheonBus.R;
import net.velrotor.android.incheonBus.data.ArrivalInfo;
import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;

/**
 * The page of a list tab: the favourites (tag 1: stops, routes and arrivals), or a search of the
 * app database (tag 4 bus stops, 3 routes: area button and keyword above the results, which
 * listController runs).
 */
class TabPageView extends LinearLayout implements AdapterView.OnItemClickListener {
	private MainTabNavigation activity;
	/**
	 * 1 means favourites; 4 gets the stop hint, and any other non-1 tag gets the route hint.
	 */
	final int tag;
	final ListView listView;
	/**
	 * Null for tag 1; refresh uses that null to take the favourites path, and MainTabListener
	 * reads it for secondary pages.
	 */
	ListController listController;

	TabPageView(MainTabNavigation activity, int tag) {
		super(activity);
		this.activity = activity;
		this.tag = tag;
		setOrientation(VERTICAL);
		listView = new ListView(activity);
		if (tag == 1) {
			TextView emptyView = new TextView(activity);
			emptyView.setText(R.string.msg_no_favorites);
			emptyView.setPadding(16, 16, 16, 16);
			// Added before the list so it sits above it; setEmptyView shows it in place of the
			// list while there is no adapter or the adapter is empty.
			addView(emptyView);
			listView.setEmptyView(emptyView);
			listView.setOnItemClickListener(this);
		} else {
			LinearLayout searchBar = new LinearLayout(activity);
			Button areaButton = new Button(activity);
			EditText keyword = new EditText(activity);
			keyword.setSingleLine();
			keyword.setHint(tag == 4 ? R.string.msg_require_keyword_hint_bus_stop : R.string.msg_require_keyword_hint_route);
			searchBar.addView(areaButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// Zero width with weight 1 gives the keyword field all width left after the area
			// button.
			searchBar.addView(keyword, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			addView(searchBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			listController = new ListController(activity, tag, areaButton, keyword, listView);
		}
		// Zero height with weight 1 lets the list fill whatever height the bar or empty text
		// leaves.
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** 즐겨찾기 목록을 다시 읽는다 (검색 탭은 검색을 다시 한다) */
	public void refresh() {
		if (listController != null) {
			listController.refresh();
			return;
		}
		List items = new ArrayList();
		items.addAll(HistoryManager.loadStops(activity, HistoryManager.FAVORITE_BUS_STOPS));
		items.addAll(HistoryManager.loadRoutes(activity, HistoryManager.FAVORITE_ROUTES));
		items.addAll(HistoryManager.getArrivalList(activity));
		// A new adapter each call; simple_list_item_1 shows each item's toString, so the three
		// item types share one row layout.
		listView.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof BusStopData) {
			BusStopData stop = (BusStopData)item;
			ItemClickHandler.openStop(activity, stop.getAreaIndex(), stop.getStop().getBstopId(), stop.getShortId());
		} else if (item instanceof BusRouteData) {
			BusRouteData route = (BusRouteData)item;
			// A plain route opens with no stop, hence the two null arguments.
			ItemClickHandler.openRoute(activity, route.getArea(), route.getRouteId(), null, null);
		} else if (item instanceof ArrivalInfo) {
			BusStopData stop = ((ArrivalInfo)item).getBusStop();
			BusRouteData route = ((ArrivalInfo)item).getBusRoute();
			// An arrival opens its route together with its stop's ids, so the route screen can
			// focus that stop.
			ItemClickHandler.openRoute(activity, route.getArea(), route.getRouteId(), stop.getStop().getBstopId(), stop.getShortId());
		}
	}
}
