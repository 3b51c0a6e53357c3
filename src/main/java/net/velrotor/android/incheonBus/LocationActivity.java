/*
 * Shows bus stops on a Google map and in a list, either around the user's position or, when
 * started with area and shortBstopId extras, for one given stop. The map view is created once,
 * attached in onResume and detached in onPause, which also drops its marker children and the
 * location overlay. Points to look up go into pendingPoint. fetchPendingLocation moves the point
 * into currentPoint and starts a loader thread only while no load is running. refreshMarkers ends
 * that load, adds any missing stop markers and starts the next pending point. The single stop
 * survives recreation through onSaveInstanceState.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.incheonBus.v3.ActivityLifecycleHelper;
import net.velrotor.android.util.DensityUtil;
import net.velrotor.android.util.StringUtil;

/**
 * 현재 위치를 기반으로 버스 정류소 정보를 확인해 주는 역할을 담당하는 액티비티.
 * 
 */
public class LocationActivity extends MapActivity {

	FrameLayout mapContainer;
	MapView mapView;
	GeoPoint currentPoint;
	/**
	 * Non-null only in single-stop mode, which changes Back handling and what onResume shows.
	 */
	private BusStopData busStop;
	MapController mapController;
	CurrentLocationOverlay myLocationOverlay;
	ImageButton switchButton;
	ImageButton myLocationButton;
	int mode = 1;
	int unusedMode;
	ListView listView;
	BusStopAdapter busStopAdapter;
	View headerView;
	/**
	 * A one-slot queue: a newer point replaces one not yet fetched.
	 */
	GeoPoint pendingPoint;
	boolean mapReady = false;
	/**
	 * True from the start of a fetch until refreshMarkers finishes; while it is set,
	 * fetchPendingLocation leaves pendingPoint waiting.
	 */
	private boolean loading = false;
	/**
	 * Makes a nested call on the same thread return at once, since synchronized alone lets the
	 * same thread back in.
	 */
	private boolean refreshing = false;
	/**
	 * Cleared in onPause and set again in onResume.
	 */
	boolean active = true;
	
	ActivityLifecycleHelper lifecycleHelper;
	Activity activity = this;
	
	private Thread locationThread = null;
	
	private View.OnClickListener buttonClickListener = new LocationButtonListener(this);
	private AdapterView.OnItemClickListener itemClickListener = new LocationItemClickListener(this);
	private View.OnClickListener markerClickListener = new MarkerClickListener(this);
	
	
	/**
	 * 맵 뷰를 액티비티에 연결한다.
	 */
	private void attachMapView() {
		// Built once; later resumes re-add the same view to the container.
		if (mapView == null) {
			mapView = new GoogleMapView(activity, getString(R.string.google_map_api_key));
			mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			mapView.setClickable(true);
			mapView.setBuiltInZoomControls(true);
	    	mapView.setEnabled(true);
	    	mapController = mapView.getController();
		}
		// detachMapView must have removed it from its previous parent first, or addView throws.
		mapContainer.addView(mapView);
	}
	
	final void showMyLocation(boolean tracking) {
		TextView textViewMyLocation = (TextView)this.findViewById(R.id.textViewMyLocation);
		
		// Runs on a plain thread; tracking is true in nearby mode and false when a single stop is
		// shown.
		MyLocationTask task = new MyLocationTask(this, textViewMyLocation, tracking);
		new Thread(task).start();
	}

	/**
	 * 맵 뷰를 액티비티와 연결을 끊는다.
	 */
	private void detachMapView() {
		// Removes the marker views too, so refreshMarkers re-adds them later; clearing both points
		// drops any unfinished lookup.
		mapView.removeAllViews();
		((ViewGroup)mapView.getParent()).removeView(mapView);
		pendingPoint = currentPoint = null;
	}
	
	private void startLocationThread() {
		// Started anew on each resume.
		locationThread = new Thread(new NearbyStopLoader(this));
		locationThread.start();
	}

	/**
	 * 스레드를 비활성화한다.
	 */
	private void deactivate() {
		active = false;
	}

	/**
	 * pendingPoint에 있는 좌표값을 읽어 정류장들을 읽어온다.
	 */
	final void fetchPendingLocation() {
		if (loading == false) {
			// Takes the latest pending point, possibly null, in which case nothing is loaded and
			// loading stays false.
			currentPoint = pendingPoint;
			pendingPoint = null;
			if (currentPoint != null) {
				loading = true;
				Thread thread = new Thread(new PendingLocationLoader(this));
				thread.start();
			}
		}
	}
	
	/**
	 * 리스트에 있는 정류장을 마커를 이용해 표시한다.
	 */
	final synchronized void refreshMarkers() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		
		int markerIcons[] = AppConstants.markerIcons;
		BusStopData busStop;
		ImageView imageView;
		MapView.LayoutParams layoutParams;
		
		int count = busStopAdapter.getCount();
		for (int i = 0; i < count; i++) {
			busStop = (BusStopData)busStopAdapter.getItem(i);
			// The marker's view id is the stop id cast to int, so a stop already on the map is
			// skipped instead of added twice.
			if (mapView.findViewById((int)busStop.getId()) == null) {
				imageView = new ImageView(activity);
				imageView.setTag(busStop);
				// Degrees are converted to the integer microdegrees GeoPoint takes, e.g. latitude
				// "37.4563" becomes 37456300.
				layoutParams = new MapView.LayoutParams(
						DensityUtil.toPixels(activity, 26),
						DensityUtil.toPixels(activity, 26),
						new GeoPoint(
								(int)(Double.parseDouble(busStop.getLatitude()) * 1E6),
								(int)(Double.parseDouble(busStop.getLongitude()) * 1E6)
						),
						MapView.LayoutParams.CENTER);
					
				imageView.setLayoutParams(layoutParams);
				imageView.setId((int)busStop.getId());
				// The marker icon is chosen by the stop's area index into markerIcons.
				imageView.setBackgroundResource(markerIcons[busStop.getAreaIndex()]);
				imageView.setOnClickListener(this.markerClickListener);
				mapView.addView(imageView);
			} 
		}
		
		// Ends the current load, so a point that arrived meanwhile can start at once.
		loading = false;
		
		if (pendingPoint != null) {
			fetchPendingLocation(); // 그... 그냥 바로 보내 준다.
		}
		
		refreshing = false;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		if (intent != null) {
			// Area 0, the default when the extra is missing, means nearby mode.
			int bstopArea = intent.getIntExtra("area", 0);
			String bstopId = intent.getStringExtra("shortBstopId");
			
			if (bstopArea > 0) {
				try {
					// The stop class comes from busStopClasses indexed by area. Any failure leaves
					// busStop null and falls back to nearby mode.
					busStop = (BusStopData)AppConstants.busStopClasses[bstopArea].newInstance();
					busStop.setActivity(activity);
					busStop.setShortId(bstopId);
					busStop.load();
				} catch (Exception e) { // 건너뛴다...
					busStop = null;
					e.printStackTrace();
				}
			}
		}
		
		setContentView(R.layout.layout_location);
		
		Button tabButton = (Button)this.findViewById(R.id.buttonTab);
		tabButton.setText(R.string.text_menu_map);
		tabButton.setTextColor(Color.WHITE);
		
		if (busStop != null) {
			// An id of 0 or less after the first load triggers one more load.
			if (busStop.getId() <= 0) {
				busStop.load();
			}
			findViewById(R.id.layoutTabBar).setVisibility(View.VISIBLE);
		}
		
		// Only when the intent gave no stop do the area and id saved by onSaveInstanceState
		// rebuild it.
		if (busStop == null && savedInstanceState != null) {
			try {
				int bstopArea = savedInstanceState.getInt("area");
				String bstopId = savedInstanceState.getString("shortBstopId");
				
				if (bstopArea > 0 && StringUtil.hasText(bstopId)) {
					busStop = (BusStopData)AppConstants.busStopClasses[bstopArea].newInstance();
					busStop.setActivity(activity);
					busStop.setShortId(bstopId);
					busStop.load();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		mapContainer = (FrameLayout)findViewById(R.id.layoutMapView);
		headerView = this.getLayoutInflater().inflate(R.layout.layout_adapter_message, null);
		
		listView = (ListView)findViewById(R.id.listView);
		// The header is added before any adapter is set, and the empty ArrayAdapter keeps the list
		// blank until a BusStopAdapter replaces it.
		listView.addHeaderView(headerView);
		listView.setAdapter(new ArrayAdapter(activity, 0));
		listView.setOnItemClickListener(itemClickListener);
		
		switchButton = (ImageButton)findViewById(R.id.imageButtonSwitch);
		myLocationButton = (ImageButton)findViewById(R.id.imageButtonMyLocation);
		
		switchButton.setOnClickListener(buttonClickListener);
		myLocationButton.setOnClickListener(buttonClickListener);
		
		lifecycleHelper = new ActivityLifecycleHelper(activity);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only in nearby mode does Back return to the main tab; a single-stop screen gets the
		// default Back handling.
		if (busStop == null && keyCode == KeyEvent.KEYCODE_BACK) {
			if (CustomTabActivity.instance.getTabHost().getCurrentTab() != 0) {
				CustomTabActivity.instance.selectTab(0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// The map is detached first, and then the overlay is stopped and removed so location
		// updates end while paused.
		detachMapView();
		active = false;
		
		if (this.myLocationOverlay != null) {
			this.myLocationOverlay.disableMyLocation();
			mapView.getOverlays().remove(this.myLocationOverlay);
			this.myLocationOverlay = null;
		}
		
		if (mapView != null) {
			mapView.setBuiltInZoomControls(false);
		}
		
		deactivate();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		attachMapView();
		active = true;
	
		// A new overlay is made on every resume, replacing the one dropped in onPause.
		myLocationOverlay = new CurrentLocationOverlay(this, activity, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableMyLocation();
		
		// Zooms in to at least level 17; a single stop then uses 19.
		if (mapView.getZoomLevel() < 17) {
			mapController.setZoom(17);
		}
		
		if (busStop != null) {
			mapController.setZoom(19);
			mapController.animateTo(new GeoPoint(
						(int)(Double.parseDouble(busStop.getLatitude()) * 1E6),
						(int)(Double.parseDouble(busStop.getLongitude()) * 1E6)
					));
			// If the map is hidden, a click on the switch button is replayed so the button
			// listener handles showing it.
			if (mapContainer.getVisibility() == View.GONE) {
				buttonClickListener.onClick(switchButton);
			}
			showMyLocation(false);
			try {
				// The adapter holds only this stop, so refreshMarkers draws a single marker.
				List busStops = new ArrayList();
				busStops.add(busStop);
				busStopAdapter = new BusStopAdapter(this, activity, busStops);
				listView.setAdapter(busStopAdapter);
				refreshMarkers();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			showMyLocation(true);
		}
		
		// The nearby-stop loader thread starts in both modes.
		startLocationThread();
		
		if (mapView != null) {
			mapView.setBuiltInZoomControls(true);
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Only single-stop mode saves state, under the same keys onCreate reads back.
    	if (this.busStop != null) {
    		outState.putInt("area", busStop.getAreaIndex());
    		outState.putString("shortBstopId", busStop.getShortId());
    	}
    	super.onSaveInstanceState(outState);
    }
}
