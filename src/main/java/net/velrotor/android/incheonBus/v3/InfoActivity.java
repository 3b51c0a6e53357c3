/*
 * Shows one screen for either a bus route (type 1) or a bus stop (type 2), chosen by the intent's
 * "type" extra. onCreate builds the route or stop object from the area's data class, records it in
 * history and sets up a list with a header and a footer. It then calls startLoading, which runs
 * the loader tasks on CancellableThread workers. The header (map, route text, direction buttons,
 * arrival status) is redrawn by updateRouteViews and the footer (stop or route list status) by
 * updateStopViews, from shared flags such as loading, stopsLoading, arrivalsError and subRouteMap.
 * onStop cancels the workers and onRestart starts them again.
 */
package net.velrotor.android.incheonBus.v3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velrotor.android.incheonBus.AppConstants;
import net.velrotor.android.incheonBus.ArrivalAutoRefresher;
import net.velrotor.android.incheonBus.GoogleMapView;
import net.velrotor.android.incheonBus.HistoryManager;
import net.velrotor.android.incheonBus.R;
import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.incheonBus.data.BusStopViewListener;
import net.velrotor.android.incheonBus.data.RouteLoadListener;
import net.velrotor.android.util.DensityUtil;
import net.velrotor.android.util.StringUtil;

public class InfoActivity extends SherlockMapActivity {
	Activity activity=this;
	/** 1: 노선 정보, 2: 정류장 정보 */
	int infoType;
	/**
	 * Text shown in the header's info view for route screens, with web links made clickable; if it
	 * is empty, a no-route-info message is shown instead.
	 */
	String routeInfo;
	BusRouteData route;
	private View headerView;
	View placeholderView;
	private View footerView;
	/**
	 * Set to true only by startLoading on route screens; while true, the header shows the progress
	 * bar and hides the info text.
	 */
	boolean loading;
	/** 버스 정류장 목록 조회 중 */
	boolean stopsLoading;
	/** 도착정보를 조회하는 중 */
	boolean arrivalsLoading;
	boolean refreshing;
	ListView listView;
	InfoAdapter adapter;
	boolean dataReady;
	int visibleFirstItem=0;
	/** 버스 정류장 정보 (정류장 조회 유형의 경우만 해당) */
	BusStopData busStop;
	Map busStopMap;
	/** 버스 노선 목록 */
	List routes=new ArrayList();
	List stopList;
	boolean stopsError;
	boolean arrivalsError;
	boolean adjustedPosition;
	/** 노선 경유 정류장 */
	Map subRouteMap=new HashMap();
	/** 노선 경유 정류장 (방향) */
	List subRoutes=new ArrayList();
	String focusedStopId;
	String focusedShortStopId;
	/** 선택된 버스 정류장 정보(노선 유형인 경우만 해당) */
	BusStopData focusedStop;
	CancellableThread infoThread;
	private CancellableThread stopsThread;
	private CancellableThread arrivalsThread;
	private CancellableThread subRoutesThread;

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Each task object is reused, but startLoading wraps it in a new CancellableThread on every
	 * run.
	 */
	private Runnable stopsTask=new StopsTask(this);
	
	private Runnable subRoutesTask=new SubRoutesTask(this);
	
	private Runnable arrivalsTask=new ArrivalsTask(this);

	/**
	 * Rebuilds one full-width button per direction key, sorted by key, and marks as selected the
	 * button whose list is the current subRoutes.
	 */
	private void addSubRouteButtons(LinearLayout subRouteLayout) {
		subRouteLayout.removeAllViews();
		// With one direction or fewer no buttons are needed, so the layout is only cleared.
		if (subRouteMap==null || subRouteMap.size()<=1) return;
		List subRouteList=new ArrayList(subRouteMap.keySet());
		Collections.sort(subRouteList);

		Button button;
		String key;
		for (int i=0; i<subRouteList.size(); i++) {
			key=(String)subRouteList.get(i);
			button=new Button(activity);
			button.setTextSize(12f);
			button.setText(key);
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			button.setOnClickListener(subRouteClickListener);
			subRouteLayout.addView(button);
			// This is an identity check: the button is selected only if the map holds the very
			// same list object that selectSubRoute stored in subRoutes.
			if (subRouteMap.get(key)==subRoutes) {
				button.setSelected(true);
			} else {
				button.setSelected(false);
			}
		}
	}
	
	/** 선택된 방향의 경유 정류장 목록으로 전환한다 */
	private void selectSubRoute(String key) {
		// Yields null if the key is absent, and then the sub-route refresh below is skipped.
		subRoutes=(List)subRouteMap.get(key);
		adapter.notifyDataSetChanged();
		// Refresh tasks run here on the calling thread, not on a worker.
		routeRefreshTask.run();
		if (subRoutes!=null && subRoutes.size()>0) {
			subRouteRefreshTask.run();
		}
		updateStopViews();
		// Buttons are rebuilt so that the selected state moves to the newly chosen direction.
		addSubRouteButtons((LinearLayout)headerView.findViewById(R.id.subRouteButtonsLayout));
	}
	
	Comparator arrivalComparator=new ArrivalComparator(this);
	
	Runnable stopsRefreshTask=new StopsRefreshTask(this);
	
	Runnable routeRefreshTask=new RouteRefreshTask(this);
	
	Runnable subRouteRefreshTask=new SubRouteRefreshTask(this);
	
	Runnable arrivalsRefreshTask=new ArrivalsRefreshTask(this);

	RouteLoadListener routeListener=new RouteLoadCallback(this);
	
	BusStopViewListener stopListener=new StopViewCallback(this);
	
	Runnable listUpdateTask=new ListUpdateTask(this);
	
	Runnable titleUpdateTask=new TitleUpdateTask(this);

	/**
	 * The button text is the map key that addSubRouteButtons put on it, so it can be used directly
	 * as the lookup key.
	 */
	private View.OnClickListener subRouteClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			selectSubRoute(((Button)v).getText().toString());
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener=new ItemClickHandler(this);
	
	private AdapterView.OnItemLongClickListener itemLongClickListener=new ItemLongClickHandler(this);
	
	/**
	 * Lets worker code check whether startLoading or onStop has cancelled it; on any other thread,
	 * such as the indexing thread, it returns false.
	 */
	public static boolean isCurrentThreadCancelled() {
		Thread thread=Thread.currentThread();
		if (thread instanceof CancellableThread && ((CancellableThread) thread).cancelled) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the loading flags and redraws both areas before starting workers, so progress shows at
	 * once. Route screens restart the stops and sub-route workers, and stop screens restart the
	 * arrivals worker.
	 */
	private void startLoading() {
		if (infoType==1) {
			loading=true;
		}
		stopsLoading=true;
		updateRouteViews();
		updateStopViews();
		if (infoType==1) {
			if (stopsThread!=null) {
				// The flag is read through isCurrentThreadCancelled and the interrupt wakes a
				// blocked worker; dropping the reference keeps a stale thread from being cancelled
				// twice.
				stopsThread.cancelled=true;
				stopsThread.interrupt();
				stopsThread=null;
			}
			if (subRoutesThread!=null) {
				subRoutesThread.cancelled=true;
				subRoutesThread.interrupt();
				// Clearing the map lets the views treat directions as not yet loaded until the new
				// worker fills it.
				subRouteMap=null;
			}
			stopsThread=new CancellableThread(stopsTask);
			stopsThread.start();
			subRoutesThread=new CancellableThread(subRoutesTask);
			subRoutesThread.start();
		} else if (infoType==2) {
			if (arrivalsThread!=null) {
				arrivalsThread.cancelled=true;
				arrivalsThread.interrupt();
				arrivalsThread=null;
			}
			arrivalsThread=new CancellableThread(arrivalsTask);
			arrivalsThread.start();
		}
	}
	
	private MapView mapView;
	
	private MapController mapController;
	
	private boolean mapReady;

	private View.OnClickListener mapClickListener=new MapClickHandler(this);
	
	GeoPoint stopLocation;

	Runnable stopsRedrawTask=new StopsRedrawTask(this);

	Runnable arrivalsRedrawTask=new ArrivalsRedrawTask(this);
	
	/**
	 * Synchronized on the activity, so calls from different threads notify the adapter one at a
	 * time.
	 */
	final synchronized void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}
	
	/** 경로 정보 표시 화면 정보 업데이트 */
	final void updateRouteViews() {
		// The header holds the map, loading row, route text, direction buttons and error texts;
		// each branch below sets their visibility from the current flags.
		View loadingView=headerView.findViewById(R.id.loadingView);
		ProgressBar loadingBar=(ProgressBar)headerView.findViewById(R.id.loadingProgressBar);
		TextView loadingText=(TextView)headerView.findViewById(R.id.loadingTextView);
		TextView infoText=(TextView)headerView.findViewById(R.id.infoTextView);
		LinearLayout subRouteButtons=(LinearLayout)headerView.findViewById(R.id.subRouteButtonsLayout);
		TextView errorText=(TextView)headerView.findViewById(R.id.errorTextView);
		TextView errorMapText=(TextView)headerView.findViewById(R.id.errorMapTextView);
		FrameLayout mapLayout=(FrameLayout)headerView.findViewById(R.id.mapLayout);
		
		// Both errors are hidden first, and the branches below show only those that still apply.
		errorText.setVisibility(View.GONE);
		errorMapText.setVisibility(View.GONE);
		
		if (infoType==2) {
			String latitude=busStop.getLatitude(), longitude=busStop.getLongitude();
			double lat=0.0, lng=0.0;
			// A missing or unparsable coordinate leaves 0.0, which fails the positive check below
			// and shows the no-location message.
			try {
				lat=Double.parseDouble(latitude);
				lng=Double.parseDouble(longitude);
			} catch (Exception ignore) {
			}
			// For example, latitude "37.45" and longitude "126.70" pass, while "0" or an empty
			// value hides the map.
			if (StringUtil.isNotEmpty(latitude) 
					&& StringUtil.isNotEmpty(longitude)
					&& lat>0.0 && lng>0.0) {
				if (!mapReady) {
					mapLayout.setVisibility(View.VISIBLE);
					mapLayout.setOnClickListener(mapClickListener);
					// The map view and its marker are built only once per activity; later calls
					// reuse them.
					if (mapView==null) {
						mapView=new GoogleMapView(activity, activity.getString(R.string.google_map_api_key));
						// mapReady is still false here, so updateMapView attaches the map and
						// centers it on the stop.
						updateMapView();
						ImageView ivMarker=new ImageView(activity);
						ivMarker.setTag(busStop);
						// The marker is a 26dp square pinned at the stop in microdegrees; for
						// example 37.45 becomes 37450000.
						ivMarker.setLayoutParams(new MapView.LayoutParams 
								(DensityUtil.dpToPx(activity, 26), 
								DensityUtil.dpToPx(activity, 26),
								new GeoPoint
								((int)(Double.parseDouble
								(busStop.getLatitude())
								*1E6), 
								(int)(Double.parseDouble
								(busStop.getLongitude())
								*1E6)), MapView.LayoutParams.CENTER));
						ivMarker.setId((int)(busStop.getId()));
						ivMarker.setBackgroundResource(AppConstants.areaIcons[busStop.getAreaIndex()]);
						mapView.addView(ivMarker);
					}
					mapReady=true;
				}
			} else {
				mapLayout.setVisibility(View.GONE);
				errorMapText.setVisibility(View.VISIBLE);
				errorMapText.setText(R.string.msg_no_bus_stop_location);
			}
		} else {
			mapLayout.setVisibility(View.GONE);
		}
		
		// While loading, the info text gives way to the progress row; stop screens show no loading
		// text.
		if (loading) {
			loadingView.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.VISIBLE);
			infoText.setVisibility(View.GONE);
			if (infoType==1) {
				loadingText.setText(R.string.msg_get_route_info);
			} else if (infoType==2) {
				loadingText.setText(null);
			}
		}
		// Direction buttons stay hidden until the stop list has loaded, and for stop screens they
		// never show.
		if (stopsLoading) {
			subRouteButtons.setVisibility(View.GONE);
		} else if (infoType==1) {
			if (subRouteMap!=null) {
				if (subRouteMap.size()>1) {
					subRouteButtons.setVisibility(View.VISIBLE);
					subRouteButtons.removeAllViews();
					addSubRouteButtons(subRouteButtons);
				} else {
					subRouteButtons.removeAllViews();
					subRouteButtons.setVisibility(View.GONE);
				}
			}
		} else if (infoType==2) {
			subRouteButtons.setVisibility(View.GONE);
		}
		// Arrival loading reuses the same progress row with its own message.
		if (arrivalsLoading) {
			loadingView.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.VISIBLE);
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText(R.string.msg_loading_arrivals);
		}
		// If the route reports no arrival support, that message is shown instead of a generic load
		// error.
		if (arrivalsError) {
			errorText.setVisibility(View.VISIBLE);
			if (route!=null && !route.isArrivalsSupported()) {
				errorText.setText(R.string.msg_no_support_arrivals);
			} else {
				errorText.setText(R.string.msg_error_loading_arrivals);
			}
		} else {
			errorText.setVisibility(View.GONE);
			errorText.setText(null);
		}
		// The progress row is hidden only once both route and arrival loading have finished.
		if (!loading && !arrivalsLoading) {
			loadingView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			if (infoType==1) {
				infoText.setVisibility(View.VISIBLE);
			} else {
				infoText.setVisibility(View.GONE);
			}
			loadingText.setText(null);
			if (StringUtil.isNotEmpty(routeInfo)) {
				infoText.setText(routeInfo);
				infoText.setAutoLinkMask(Linkify.WEB_URLS);
			} else {
				infoText.setText(R.string.msg_no_route_info);
				infoText.setAutoLinkMask(0);
			}
		}
	}

	/** 지도를 현재 선택된 위치의 버스 정류장으로 이동한다 */
	private void updateMapView() {
		// Attaches the map to its layout and animates to the stop at zoom 20, but only for stop
		// screens with both coordinates set and only while mapReady is false.
		FrameLayout mapLayout=(FrameLayout)headerView.findViewById(R.id.mapLayout);
		if (infoType==2) {
			String latitude=busStop.getLatitude(), longitude=busStop.getLongitude();
			if (StringUtil.isNotEmpty(latitude) && StringUtil.isNotEmpty(longitude)) {
				if (!mapReady) {
					mapLayout.setVisibility(View.VISIBLE);
					mapLayout.setOnClickListener(mapClickListener);
					mapView.setLayoutParams(new FrameLayout.LayoutParams
							(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					mapView.setClickable(false);
					mapView.setBuiltInZoomControls(false);
					mapView.setEnabled(true);
					mapController=mapView.getController();
					mapLayout.addView(mapView);
					mapController.setZoom(20);
					mapController.animateTo(new GeoPoint
							((int)(Double.parseDouble
							(busStop.getLatitude())
							*1E6), 
							(int)(Double.parseDouble
							(busStop.getLongitude())
							*1E6)));
					mapReady=true;
				}
			}
		}
	}

	/** 버스 정류장 정보 영역 업데이트 */
	final void updateStopViews() {
		// The footer is inflated from the same layout as the header, so the same view ids are
		// looked up here.
		View loadingView=footerView.findViewById(R.id.loadingView);
		ProgressBar loadingBar=(ProgressBar)footerView.findViewById(R.id.loadingProgressBar);
		TextView loadingText=(TextView)footerView.findViewById(R.id.loadingTextView);
		TextView infoText=(TextView)footerView.findViewById(R.id.infoTextView);
		TextView errorText=(TextView)footerView.findViewById(R.id.errorTextView);
		
		infoText.setVisibility(View.GONE);
		errorText.setVisibility(View.GONE);
		errorText.setText(null);
		if (stopsLoading) {
			loadingView.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.VISIBLE);
			if (infoType==1) {
				loadingText.setText(R.string.msg_get_bus_stops);
			} else if (infoType==2) {
				loadingText.setText(R.string.msg_get_routes);
			} else {
				loadingText.setText(null);
			}
		} else {
			loadingView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			loadingText.setText(null);
			if (infoType==1) {
				// 데이터를 받아오지 못해 오류가 발생한 경우만 표시
				if (subRouteMap==null || subRouteMap.size()==0) {
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(R.string.msg_no_bus_stops);
				} else {
					// Once the list has data, the footer is no longer needed and is taken out of
					// the list.
					listView.removeFooterView(footerView);
				}
			} else if (infoType==2) {
				// 데이터를 받아오지 못해 오류가 발생한 경우만 표시
				if (routes==null || routes.size()==0) {
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(R.string.msg_no_routes);
				} else {
					listView.removeFooterView(footerView);
				}
			}
		}
	}

	/**
	 * Runs on a plain thread, so isCurrentThreadCancelled always reports false inside it.
	 */
	private void startIndexing() {
		IndexTask indexTask=new IndexTask(this);
		new Thread(indexTask).start();
	}

	ActivityLifecycleHelper refresher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the rest of onCreate; onPause calls its pause method.
		refresher=new ActivityLifecycleHelper(this);
		setTheme(R.style.Theme_Sherlock_Light);
		
		Intent i=getIntent();
		// A missing "type" extra gives 0, which matches neither branch, so no data object is built
		// and nothing is loaded.
		infoType=i.getIntExtra("type", 0);
		int areaIndex=i.getIntExtra("area", 0);
		
		if (infoType==1) {
			String routeId=i.getStringExtra
					("routeid");
			try {
				// The area index selects the data class. If load() throws, the failure is logged
				// and route is cleared so nothing incomplete is shown or stored.
				route=(BusRouteData)AppConstants.routeClasses[areaIndex].newInstance();
				route.setActivity(activity);
				route.setRouteId(routeId);
				route.load();
			} catch (Exception e) {
				e.printStackTrace();
				route=null;
			}
			focusedStopId=
					i.getStringExtra("focusedBstopId");
			focusedShortStopId=
					i.getStringExtra("focusedShortBstopId");
			try {
				// Only the ids are set on the focused stop; it is not loaded. A failure here
				// leaves it null and is only logged.
				focusedStop=(BusStopData)AppConstants.stopClasses[areaIndex].newInstance();
				focusedStop.setActivity(activity);
				focusedStop.setBstopId(focusedStopId);
				focusedStop.setShortBstopId(focusedShortStopId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (route!=null) {
				getSupportActionBar().setTitle(route.getName());
				getSupportActionBar().setSubtitle(route.getSubtitle());
				// Route visits and stop visits are kept under separate history keys.
				HistoryManager.addHistory(route, route.getName(), false, "historyRoutes");
			}
		} else if (infoType==2) {
			String stopId=i.getStringExtra
					("bstopid");
			String shortStopId=
					i.getStringExtra("shortbstopid");
			visibleFirstItem=
					i.getIntExtra("visibleFirstItemPosition", 0);
			try {
				busStop=(BusStopData)AppConstants.stopClasses[areaIndex].newInstance();
				busStop.setActivity(activity);
				busStop.setBstopId(stopId);
				busStop.setShortBstopId(shortStopId);
				// If the load fails, busStop becomes null, no title is set and startLoading is
				// skipped.
				busStop.load();
			} catch (Exception e) {
				e.printStackTrace();
				busStop=null;
			}
			if (busStop!=null) {
				getSupportActionBar().setTitle(busStop.getName());
				getSupportActionBar().setSubtitle(busStop.getSubtitle());
				HistoryManager.addHistory(busStop, busStop.getName(), false, "historyBusStops");
				String message=busStop.getMessage();
				if (StringUtil.isNotEmpty(message))
					Toast.makeText(activity,
							message, Toast.LENGTH_SHORT).show();
			}
		}
		getSupportActionBar().setIcon(AppConstants.areaIcons[areaIndex]);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.layout_v3_info);
		listView=(ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		
		// Header and footer come from the same layout, which is why both update methods use the
		// same view ids.
		headerView=getLayoutInflater().inflate(R.layout.layout_v3_info_header, null);
		footerView=getLayoutInflater().inflate(R.layout.layout_v3_info_header, null);
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		
		adapter=new InfoAdapter(this);
		listView.setAdapter(adapter);
		
		// Loading starts only when the data object was built, which keeps the update methods away
		// from null route or stop fields.
		if (route!=null || busStop!=null) {
			startLoading();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem;
		// The item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menuItem=menu.add(0, 0, 0, R.string.text_favorite);
		menuItem.setIcon(R.drawable.ic_action_important);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem=menu.add(0, 1, 1, R.string.text_reload);
		menuItem.setIcon(R.drawable.ic_action_refresh);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (infoType==1) {
			menuItem=menu.add(0, 2, 2, R.string.text_my_location);
			menuItem.setIcon(R.drawable.ic_action_location_found);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (infoType==1) {
				HistoryManager.addFavorite(activity, route);
			} else if (infoType==2) {
				HistoryManager.addFavorite(activity, busStop);
			}
			break;
		case 1:
			int index;
			if (infoType==1) {
				// Reload hands the current route and focused stop, or the stop and first visible
				// row, to the auto refresher and then closes this screen.
				ArrivalAutoRefresher.start(activity, route, focusedStop);
			} else if (infoType==2) {
				index=listView.getFirstVisiblePosition();
				ArrivalAutoRefresher.start(activity, busStop, index);
			}
			finish();
			break;
		case 2:
			SharedPreferences configPreferences=
					getSharedPreferences("net.example.incheonBus", 0);
			// Indexing starts only when the "indexed" preference is true; otherwise a message is
			// shown.
			boolean indexed=configPreferences.getBoolean("indexed", false);
			if (indexed) {
				startIndexing();
			} else {
				Toast.makeText(activity, R.string.msg_create_index, Toast.LENGTH_SHORT).show();
			}
			break;
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}
	
	@Override
	protected void onPause() {
		// The map is detached on pause and reattached by updateMapView on resume.
		if (mapView!=null && mapView.getParent()!=null) {
			((ViewGroup)mapView.getParent()).removeView(mapView);
		}
		if (refresher!=null) refresher.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Clearing mapReady lets updateMapView add the detached map view back and recenter it.
		if (mapView!=null) {
			mapReady=false;
			if (mapView!=null && mapView.getParent()!=null) {
				((ViewGroup)mapView.getParent()).removeView(mapView);
			}
			updateMapView();
		}
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Each worker that exists is flagged and interrupted; onRestart starts new ones through
		// startLoading.
		if (stopsThread!=null) {
			stopsThread.cancelled=true;
			stopsThread.interrupt();
		}
		if (subRoutesThread!=null) {
			subRoutesThread.cancelled=true;
			subRoutesThread.interrupt();
		}
		if (infoThread!=null) {
			infoThread.cancelled=true;
			infoThread.interrupt();
		}
		if (arrivalsThread!=null) {
			arrivalsThread.cancelled=true;
			arrivalsThread.interrupt();
		}
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Workers cancelled in onStop are started again when the screen returns.
		if (route!=null || busStop!=null) {
			startLoading();
		}
	}
}
