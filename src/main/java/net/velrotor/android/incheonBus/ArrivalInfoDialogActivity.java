/*
 * Shows arrival times for one route at one stop as a single-row list, opened from the ongoing
 * notification that the notification-bar receiver posts. onCreate reads the area index, short stop
 * id, route id and route number from the intent. It builds the area's stop and route objects by
 * reflection from AreaConfig and wraps them in one ArrivalInfoItem behind an ArrivalInfoAdapter.
 * ArrivalInfoLoader is started only when the network is connected.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.model.ArrivalInfoItem;
import net.velrotor.android.incheonBus.model.BusRouteData;
import net.velrotor.android.incheonBus.model.BusStopData;
import net.velrotor.android.util.NetworkUtil;

public class ArrivalInfoDialogActivity extends Activity{
	
	Activity activity = this;
	/**
	 * These are static, so each new onCreate overwrites the pair shared by every instance of this
	 * activity.
	 */
	public static BusStopData stopInfo;
	public static BusRouteData routeInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	ListView listView = new ListView(activity);
		setContentView(listView);
		
    	TextView textViewFooter = new TextView(activity);
    	textViewFooter.setPadding(10, 20, 10, 20);
    	textViewFooter.setGravity(Gravity.CENTER);
    	textViewFooter.setText(R.string.text_remove_from_notification_bar);
    	listView.addFooterView(textViewFooter,null,true);
		
    	// A missing area extra falls back to index 0 of the AreaConfig arrays.
    	int areaOrder = getIntent().getIntExtra("area", 0);
    	String shortBstopId = getIntent().getStringExtra("shortbstopid");
    	String routeId = getIntent().getStringExtra("routeid");
    	String routeNo = getIntent().getStringExtra("routeno");
    	
    	try {
    		stopInfo = (BusStopData) AreaConfig.STOP_CLASSES[areaOrder].newInstance();
    		routeInfo = (BusRouteData) AreaConfig.ROUTE_CLASSES[areaOrder].newInstance();
    		
    		stopInfo.setContext(ArrivalInfoDialogActivity.this);
    		stopInfo.setShortBstopId(shortBstopId);
    		stopInfo.loadInfo();
    		
    		routeInfo.setContext(ArrivalInfoDialogActivity.this);
    		routeInfo.setRouteId(routeId);
    		routeInfo.setRouteNo(routeNo);
    		routeInfo.loadInfo();
    		
    		List<ArrivalInfoItem> observers = new ArrayList<ArrivalInfoItem>();
    		observers.add(new ArrivalInfoItem(routeInfo,	stopInfo));
    		
    		ArrivalInfoAdapter requester = new ArrivalInfoAdapter(ArrivalInfoDialogActivity.this, activity, observers);
            listView.setAdapter(requester);
            
    		if(NetworkUtil.isConnected(activity)) {
    			ArrivalInfoLoader.start(activity, stopInfo, routeInfo, requester);
    		}
            
    		listView.setOnItemClickListener(new ArrivalItemClickListener(this, requester));
    		
    	} catch (Exception e) {
    		// Any failure while building or loading leaves the list showing only the footer.
    		e.printStackTrace();
    	}
		
	}
    
}
