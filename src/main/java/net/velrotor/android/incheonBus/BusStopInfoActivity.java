/*
 * Displays one bus stop: a header with its area icon, name, subtitle, action buttons and an
 * optional map, above a list that background loading fills in. onCreate resolves the stop from
 * intent extras, or from saved state after recreation, and finishes when neither works. onResume
 * starts the load thread and draws the map. Load callbacks are forwarded through runOnUiThread to
 * refresh, loaded and error tasks, and onSaveInstanceState writes the two keys that onCreate reads
 * back.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.List;

import net.velrotor.android.incheonBus.model.BusStopData;
import net.velrotor.android.incheonBus.model.BusStopViewListener;
import net.velrotor.android.util.DensityUtil;
import net.velrotor.android.util.StringUtil;

public class BusStopInfoActivity extends MapActivity implements BusStopViewListener{
	
	Activity activity = BusStopInfoActivity.this;
    List items;
    StopInfoLoader loader;
    BusStopData stopInfo;
    boolean isLoading = false;
    boolean isRefreshing = false;
    
    ImageButton favoriteButton;
    ImageButton reloadButton;
    ImageButton mapButton;
    private MapView mapView;
    
    View messageView;
    ListView listView;
    
    private AdapterView.OnItemClickListener itemClickListener = new StopItemClickListener(this);
    private AdapterView.OnItemLongClickListener itemLongClickListener = new StopItemLongClickListener(this);
    
    /**
     * This and the two callbacks below may be called from the loading thread, so each one only
     * posts a task to the UI thread.
     */
    @Override
    public void onRefresh() {
    	activity.runOnUiThread(new RefreshUiTask(this));
    }
    
    @Override
    public void onLoadComplete() {
    	activity.runOnUiThread(new ShowLoadingTask(this));
    }
    
    @Override
    public void onLoadFailed() {
    	activity.runOnUiThread(new ShowErrorTask(this));
    }
    
    /**
     * Runs the load on a new thread on each call; stateMode is passed to StopInfoLoadTask
     * unchanged.
     */
    private void loadData(int stateMode) {
    	new Thread(new StopInfoLoadTask(this, stateMode)).start();
	}
    
    private void showMap() {
    	// Coordinate strings in degrees become integer microdegrees, e.g. "37.5" times 1E6 gives
    	// 37500000.
    	GeoPoint stopGeoPoint = new GeoPoint((int) (Double.parseDouble(stopInfo.getLatitude()) * 1E6),
                						    (int) (Double.parseDouble(stopInfo.getLongitude()) * 1E6));
    	// A zero in either coordinate is treated as no location and hides the map section.
    	if(stopGeoPoint.getLatitudeE6() != 0 && stopGeoPoint.getLongitudeE6() != 0) {
        	mapView = (MapView)headerView.findViewById(R.id.mapView);
        	mapView.setClickable(true);
        	mapView.setBuiltInZoomControls(true);
        	// Clearing the children first keeps the call made on each resume from stacking
        	// markers.
        	mapView.removeAllViews();
        	MapController mapController = mapView.getController();
            mapController.setZoom(19);
            mapController.animateTo(stopGeoPoint);
            
            // Init bus stop location marker
    		ImageView locationMarker = new ImageView(activity);
    		// The marker is 26 dp square, converted to pixels for the screen density, and anchored
    		// at its bottom center so the icon's base sits on the stop.
    		locationMarker.setLayoutParams(new MapView.LayoutParams(DensityUtil.toPx(activity, 26), DensityUtil.toPx(activity, 26), stopGeoPoint, MapView.LayoutParams.BOTTOM_CENTER));
    		locationMarker.setScaleType(ImageView.ScaleType.FIT_XY);
    		locationMarker.setImageResource(AreaConfig.AREA_ICONS[stopInfo.getArea()]);
    		mapView.addView(locationMarker);
    	} else {
    		headerView.findViewById(R.id.layoutMapView).setVisibility(View.GONE); // set content gone
    	}
    }
    
    private View.OnClickListener buttonClickListener = new ButtonClickHandler(this);
    
    private View headerView;
    
    /**
     * MapActivity requires this method; false reports that no route is drawn.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        if(intent != null) {
        	// The intent keys here use camel case, unlike the lowercase keys used by the
        	// arrival-info classes.
        	int areaOrder = intent.getIntExtra("area", 0);
        	String bstopId = intent.getStringExtra("bstopId");
        	String shortBstopId = intent.getStringExtra("shortBstopId");
        	
        	// Area 0 skips the intent path and falls through to saved state.
        	if(areaOrder > 0) {
        		try {
        			stopInfo = (BusStopData)AreaConfig.STOP_CLASSES[areaOrder].newInstance();
        			stopInfo.setContext(activity);
        			stopInfo.setBstopId(bstopId);
        			stopInfo.setShortBstopId(shortBstopId);
        			stopInfo.loadInfo();
        		} catch(Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
        
        // Used when the activity is recreated without a usable intent area; it reads the keys
        // written in onSaveInstanceState.
        if(stopInfo == null && savedInstanceState != null){
        	try {
        		int areaOrder = savedInstanceState.getInt("area");
        		String shortBstopId = savedInstanceState.getString("shortBstopId");
        		
        		stopInfo = (BusStopData)AreaConfig.STOP_CLASSES[areaOrder].newInstance();
        		stopInfo.setContext(activity);
        		stopInfo.setShortBstopId(shortBstopId);
        		stopInfo.loadInfo();
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }
        
        // finish() does not end onCreate, so the layout setup sits in the else branch.
        if(stopInfo == null) finish();
        else {
        	// A row id of zero or less counts as not loaded yet, so loading is tried again before
        	// the stop is written to history.
        	if(stopInfo.getRowId() <= 0) stopInfo.loadInfo();
    		HistoryManager.addHistory(stopInfo, stopInfo.getName(), false, "historyBusStops");
        	
        	String message = stopInfo.getMessage();
            if(StringUtil.isNotEmpty(message)) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

            setContentView(R.layout.layout_info);
            
    		((Button)findViewById(R.id.buttonTab)).setText(R.string.text_menu_bus_stops); 
            ((Button)findViewById(R.id.buttonTab)).setTextColor(Color.WHITE);
            
            // layout header
    		headerView = this.getLayoutInflater().inflate(R.layout.layout_bus_stop_info, null);
    		
            // buttons
            favoriteButton = (ImageButton)headerView.findViewById(R.id.buttonFavorite);
            reloadButton = (ImageButton)headerView.findViewById(R.id.buttonReload);
            mapButton = (ImageButton)headerView.findViewById(R.id.buttonMap);
    		
    		// button click listeners
            favoriteButton.setOnClickListener(buttonClickListener);
            reloadButton.setOnClickListener(buttonClickListener);
            mapButton.setOnClickListener(buttonClickListener);
            
    		// set message view for error or empty list
            messageView = headerView.findViewById(R.id.adapterMessageView);
            
    		// set routes list
            listView = (ListView)findViewById(R.id.listView);
    		// The header is added before any adapter is set and is marked non-selectable, so
    		// clicks on it don't reach the item listeners.
    		listView.addHeaderView(headerView, null, false);
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);
            // empty placeholder adapter
            listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{}));
            
            // set stop info string
            ImageView areaView = (ImageView)headerView.findViewById(R.id.imageViewArea);
            TextView titleView = (TextView)headerView.findViewById(R.id.textViewTitle);
            TextView subTitleView = (TextView)headerView.findViewById(R.id.textViewSubTitle);
            
            areaView.setImageResource(AreaConfig.AREA_ICONS[stopInfo.getArea()]);
            titleView.setText(stopInfo.getName());
            if (StringUtil.isNotEmpty(stopInfo.getSubTitle())) {
            	subTitleView.setText(stopInfo.getSubTitle());
            	subTitleView.setVisibility(View.VISIBLE);
            } else {
            	subTitleView.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.text_menu_request_history).setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 0 is the only menu entry; every selection returns true.
        if (item.getItemId() == 0) RequestHistoryDialog.showRequestHistory(activity); 
        return true;
    }
    
    @Override
    protected void onPause() {
        // Zoom controls are switched off while paused and back on in onResume; mapView stays null
        // until showMap finds a valid location.
        if (mapView != null) mapView.setBuiltInZoomControls(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a load with state mode 1 only while the loader field is null.
        if (loader == null) {
            loadData(1);
        }
        if (mapView != null) mapView.setBuiltInZoomControls(true);
        // The map is redrawn on each resume, re-centering it on the stop.
        showMap();
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
        // Only the area and short stop id are saved; onCreate rebuilds the rest through loadInfo.
        outState.putInt("area", stopInfo.getArea());
        outState.putString("shortBstopId", stopInfo.getShortBstopId());
        super.onSaveInstanceState(outState);
    }
}
