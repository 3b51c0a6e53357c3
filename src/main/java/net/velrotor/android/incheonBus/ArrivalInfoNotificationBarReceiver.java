/*
 * Pins an arrival lookup for one route at one stop to the notification bar when a broadcast
 * carrying area, stop and route extras arrives. It loads the area's stop and route objects and
 * builds a PendingIntent that opens ArrivalInfoDialogActivity with the same extras. It then posts
 * an ongoing notification keyed by the route's row id and confirms with a toast.
 */
package net.velrotor.android.incheonBus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.velrotor.android.incheonBus.model.BusRouteData;
import net.velrotor.android.incheonBus.model.BusStopData;
import net.velrotor.android.util.StringUtil;
import net.velrotor.android.koreabus.KoreaBusApplication;

public class ArrivalInfoNotificationBarReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		
		int areaOrder = intent.getIntExtra("area", 0);
		String shortBstopId = intent.getStringExtra("shortbstopid");
		String routeId = intent.getStringExtra("routeid");
		String routeNo = intent.getStringExtra("routeno");
        
		// An area index of 0, or an empty stop or route id, makes the broadcast do nothing; the
		// route number is not checked.
		if(areaOrder > 0 && StringUtil.isNotEmpty(shortBstopId) && StringUtil.isNotEmpty(routeId)) {
			try {
				BusStopData stopInfo = (BusStopData)AreaConfig.STOP_CLASSES[areaOrder].newInstance();
				BusRouteData routeInfo = (BusRouteData)AreaConfig.ROUTE_CLASSES[areaOrder].newInstance();
				
				stopInfo.setContext(context);
				stopInfo.setShortBstopId(shortBstopId);
				stopInfo.loadInfo();
				
				routeInfo.setContext(context);
				routeInfo.setRouteId(routeId);
				routeInfo.setRouteNo(routeNo);
				routeInfo.loadInfo();
				
				Intent intentInfoDialog = new Intent(context, ArrivalInfoDialogActivity.class);
				// The area passed on comes from the loaded route, not from the incoming extra.
				intentInfoDialog.putExtra("area", routeInfo.getArea());
				intentInfoDialog.putExtra("shortbstopid", stopInfo.getShortBstopId());
				intentInfoDialog.putExtra("routeid", routeInfo.getRouteId());
				intentInfoDialog.putExtra("routeno", routeInfo.getRouteNo());
				// The request code and the notification id both use the row id, so a second
				// broadcast for the same route replaces the earlier notification, and
				// FLAG_UPDATE_CURRENT refreshes its extras instead of keeping the old ones.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)routeInfo.getRowId(), intentInfoDialog, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		    	
		    	CharSequence title = routeInfo.getRouteNo() + "  - " + stopInfo.toString() + " 도착 정보를 조회";
		    	Notification notifiDetails = new Notification.Builder(context, KoreaBusApplication.NotificationChannelID.ARRIVAL_INFO.name()).setSmallIcon(AreaConfig.AREA_ICONS[areaOrder]).setTicker(title).setWhen(System.currentTimeMillis())
		    			.setContentTitle(context.getString(R.string.app_name)).setContentText(title).setContentIntent(pendingIntent).build();
		    	// Plain assignment replaces any flags the builder set; the ongoing flag keeps the
		    	// entry from being swiped away.
		    	notifiDetails.flags = Notification.FLAG_ONGOING_EVENT ; 
		    	notificationManager.notify((int)routeInfo.getRowId(), notifiDetails);
		    	
		    	Toast.makeText(context, R.string.msg_added_to_notification_bar, Toast.LENGTH_SHORT).show();
		    	
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
		}

	}
}
