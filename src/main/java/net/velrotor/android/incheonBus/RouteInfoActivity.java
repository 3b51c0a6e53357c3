/*
 * Shows one bus route: a header with the area image, route name, optional description, and
 * favorite and reload buttons above a list of the route's stops. The route is a BusRouteData
 * subclass picked by area code from AppConstants.busRouteClasses and configured from intent
 * extras, or failing that from saved state; with neither, the activity finishes. Route, stop and
 * view loading run on new threads, and the RouteLoadListener callbacks post their UI work back
 * through runOnUiThread. Each open records the route in "historyRoutes" history.
 */
package net.velrotor.android.incheonBus;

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

import java.util.List;
import java.util.Map;

import net.velrotor.android.incheonBus.route.BusRouteData;
import net.velrotor.android.incheonBus.route.RouteLoadListener;
import net.velrotor.android.util.StringUtil;

public class RouteInfoActivity extends SuperActivity implements RouteLoadListener {
	
	/**
	 * Null until onCreate resolves it; onSaveInstanceState dereferences it without a check.
	 */
	BusRouteData routeSource;
	
	ListView routeList;
	View messageView;
	View headerView;
	
	/**
	 * The focused ids come from intent extras; shortStopId and stopId start as copies of them.
	 */
	String routeTitle;
	String focusedStopId;
	String focusedShortStopId;
	String shortStopId;
	String stopId;
	
	/**
	 * Null means the route's stops have not been loaded yet; onResume keeps requesting a load
	 * while it is null.
	 */
	Map stopsByArea;
	List stopList;
	
	RouteAdapter routeAdapter;
	
	ImageButton reloadButton;
	
	boolean favoriteChecked = false;
	boolean loading;
	
	boolean reloading = false;
	
	Button tabButton = null;
	View.OnClickListener tabClickListener = null;
	int selectedIndex = -1;
	
	/**
	 * Each call starts a new thread with no check for one already running; stateMode is passed
	 * through to RouteLoadTask.
	 */
	private void loadRouteData(int stateMode) {
		new Thread(new RouteLoadTask(this, stateMode)).start();
	}
	
	private void refreshStopView(View view) {
		new Thread(new StopViewTask(this, view)).start();
	}
	
	private ImageButton favoriteButton;
	private View.OnClickListener favoriteClickListener = new FavoriteClickListener(this);
	
	private View.OnClickListener reloadClickListener = new ReloadClickListener(this);
	
	final void loadStopsForArea(int areaCode) {
		new Thread(new StopLoadTask(this, areaCode)).start();
	}
	
	private AdapterView.OnItemClickListener stopClickListener = new RouteStopItemClickListener(this);

	/**
	 * Listener callbacks may arrive on worker threads; runOnUiThread posts to the main thread, or
	 * runs at once if already on it.
	 */
	@Override
	public void updateHeader() {
		runOnUiThread(new RouteHeaderUpdater(this));
	}
	
	@Override
	public void updateStopList() {
		runOnUiThread(new RouteListUpdater(this));
	}
	
	@Override
	public void updateStatus() {
		runOnUiThread(new RouteStatusUpdater(this));
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

		Intent intent = getIntent();
		if (intent != null) {
			// A missing "area" extra yields 0, which fails the areaCode > 0 test and skips this
			// path.
			int areaCode = intent.getIntExtra("area", 0);
			String routeId = intent.getStringExtra("routeId");
			if (areaCode > 0) {
		        try {
					// newInstance needs a public no-arg constructor. If an exception comes after
					// this assignment, routeSource stays set even though setup did not finish.
					routeSource = (BusRouteData)AppConstants.busRouteClasses[areaCode].newInstance();
					routeSource.attach(activity);
					routeSource.setRouteId(routeId);
					routeSource.load();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	        
		}	

		// Falls back to the values stored by onSaveInstanceState only when the intent path
		// produced nothing; a missing "area" reads as 0.
		if (routeSource == null && savedInstanceState != null) {
	        try {
	        	int areaCode = savedInstanceState.getInt("area");
	        	String routeId = savedInstanceState.getString("routeId");				
				routeSource = (BusRouteData)AppConstants.busRouteClasses[areaCode].newInstance();
				routeSource.attach(activity);
				routeSource.setRouteId(routeId);
				routeSource.load();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
		
		if (routeSource == null) {
			// Finishes before any content view is set.
			finish();
		}
		else {
			// An updated time of zero or less after the earlier load triggers one more load.
			if (routeSource.getUpdatedTime() <= 0)
				routeSource.load();
			
			// Saves under the key MainActivity.loadHistory reads.
			HistoryManager.save(routeSource, routeSource.getRouteName(), false, "historyRoutes");
			
			setContentView(R.layout.layout_info);
			Button routeTabButton = (Button)findViewById(R.id.buttonTab);
			routeTabButton.setText(R.string.text_menu_routes);
			((Button)findViewById(R.id.buttonTab)).setTextColor(Color.WHITE);
			
			headerView = getLayoutInflater().inflate(R.layout.layout_route_info, null);
			messageView = headerView.findViewById(R.id.adapterMessageView);
			
			favoriteButton = (ImageButton)headerView.findViewById(R.id.buttonFavorite);
			favoriteButton.setOnClickListener(favoriteClickListener);
			reloadButton = (ImageButton)headerView.findViewById(R.id.buttonReload);
			reloadButton.setOnClickListener(reloadClickListener);
			
			routeList = (ListView)findViewById(R.id.listView);
			
			// The header is added before setAdapter; older Android versions throw
			// IllegalStateException otherwise.
			routeList.addHeaderView(headerView, null, false);
			routeList.setOnItemClickListener(stopClickListener);
			// A placeholder adapter with no rows lets the header show before the stops arrive.
			routeList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[0]));
			
			ImageView imageViewArea = (ImageView)headerView.findViewById(R.id.imageViewArea);
			TextView textViewTitle = (TextView)headerView.findViewById(R.id.textViewTitle);
			TextView textViewSubTitle = (TextView)headerView.findViewById(R.id.textViewSubTitle);
			imageViewArea.setImageResource(AppConstants.areaImages[routeSource.getAreaCode()]);
			textViewTitle.setText(routeSource.getRouteName());
			if (StringUtil.hasText(routeSource.getRouteDescription())) {
				textViewSubTitle.setText(routeSource.getRouteDescription());
				textViewSubTitle.setVisibility(View.VISIBLE);
			}
			else {
				textViewSubTitle.setVisibility(View.GONE);
			}
	        
			focusedShortStopId = intent.getStringExtra("focusedShortBstopId");
			focusedStopId = intent.getStringExtra("focusedBstopId");
			shortStopId = focusedShortStopId;
			stopId = focusedStopId;
		}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onOptionsItemSelected checks for.
        menu.add(0, 0, 0, R.string.text_menu_request_history)
            .setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == 0)
    		AppInfo.showRequestHistory(activity);
        // Returns true for every item, marking all selections as handled.
        return true;
    }
    
	@Override
    protected void onResume() {
        super.onResume();

        if (stopsByArea == null) {
        	loadRouteData(2);
        }
    }
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the two values that onCreate reads back when the intent path fails.
		outState.putInt("area", routeSource.getAreaCode());
		outState.putString("routeId", routeSource.getRouteId());
		super.onSaveInstanceState(outState);
	};
}
