/*
 * Redraws an arrival widget on each ARRIVAL_UPDATE broadcast. onReceive copies the intent extras
 * into fields, buildViews renders the saved arrival entry at the wrapped index and wires the
 * buttons, and the final index is stored for the provider's next update. Mode 1 shows a loading
 * state and then either rebroadcasts to itself in mode 2 with an error text or starts
 * ArrivalRequestTask on a new thread. Mode 2 shows the text carried in the intent. Every broadcast
 * overwrites the fields, so buildViews relies on onReceive having set them first.
 */
package net.velrotor.android.incheonBus.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.List;

import net.velrotor.android.incheonBus.R;
import net.velrotor.android.incheonBus.HistoryManager;
import net.velrotor.android.incheonBus.data.ArrivalInfo;
import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.AppConstants;
import net.velrotor.android.util.StringUtil;
import net.velrotor.android.util.NetworkUtil;

public class ArrivalAppWidgetReceiver extends BroadcastReceiver
{

    /**
     * Per-broadcast state that onReceive fills and buildViews reads; index may be rewritten by the
     * wrap-around in buildViews.
     */
    Context context;
    private int mode;
    int index;
    int widgetId;
    private String arrivalInfo;
    
    /**
     * Static, so it holds only the most recently started request thread; each mode 1 request
     * replaces the reference.
     */
    static Thread updateThread;
    
    /**
     * Builds the same action this receiver handles, so sending or clicking it re-enters onReceive;
     * the arrivalInfo extra is added only when non-empty, leaving it null in the receiver
     * otherwise.
     */
    final Intent createUpdateIntent(int widgetId, int mode, int index, String arrivalInfo)
    {
        Intent intent = new Intent();
        intent.setAction("net.velrotor.android.action.ARRIVAL_UPDATE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("index", index);
        intent.putExtra("mode", mode);

        if (StringUtil.isNotEmpty(arrivalInfo)) {
            intent.putExtra("arrivalInfo", arrivalInfo);
        }
        return intent;
    }
    
    public RemoteViews buildViews()
    {
        SharedPreferences preferences = context.getSharedPreferences("net.velrotor.incheonBus", 0);
        int textColor = preferences.getInt("arrivalAppWidgetTextColor", 0xffeeeeee);
        int widgetLayout = preferences.getInt("arrivalAppWidgetLayout", R.layout.layout_arrival_app_widget_black);
        
        List<ArrivalInfo> recentDataList = HistoryManager.getArrivalList(context);
        // This local entry shadows the arrivalInfo string field; the field is read below only
        // through this.arrivalInfo.
        ArrivalInfo arrivalInfo = null;
        
        RemoteViews views = new RemoteViews(context.getPackageName(), widgetLayout);
        views.setViewVisibility(R.id.textViewSubTitle, View.GONE);
        views.setTextColor(R.id.textViewTitle, textColor);
        views.setTextColor(R.id.textViewArrival, textColor);
        
        // wrap the index around the list
        if (index < 0) {
            // With three entries, an index of -1 becomes 2 and an index of 3 becomes 0; with an
            // empty list the index stays at 0 or -1 and the branch below draws the placeholder.
            index = recentDataList.size() - 1;
        } else if (index > recentDataList.size() - 1) {
            index = 0;
        }
        
        // Empty history shows the app icon and a message with no title or progress, and the local
        // entry stays null, so no notification button is wired.
        if (recentDataList.size() <= 0) {
            views.setViewVisibility(R.id.layoutProgressBar, View.GONE);
            views.setViewVisibility(R.id.textViewTitle, View.GONE);
            views.setImageViewResource(R.id.imageViewArea, R.drawable.icon);
            views.setTextViewText(R.id.textViewArrival, context.getString(R.string.msg_no_favorite_arrival));
            views.setViewVisibility(R.id.textViewArrival, View.VISIBLE);
        } else {
            arrivalInfo = recentDataList.get(index);
            
            BusStopData busStopData = arrivalInfo.getBusStop();
            BusRouteData busRouteData = arrivalInfo.getBusRoute();

            boolean isValidBusStopData = busStopData.isValid();
            boolean isValidBusRouteData = busRouteData.isValid();
            
            // Invalid stop or route data only raises a toast; the entry is still drawn and, in
            // mode 1, still requested.
            if (!isValidBusStopData || !isValidBusRouteData) {
                Toast.makeText(context, R.string.msg_error_arrival_data_expired, Toast.LENGTH_SHORT).show();
            }
            
            views.setViewVisibility(R.id.textViewTitle, View.VISIBLE);
            views.setTextViewText(R.id.textViewTitle, arrivalInfo.toString());

            views.setImageViewResource(R.id.imageViewArea, AppConstants.areaIcons[busStopData.getAreaIndex()]);
            
            // Mode 1 shows a progress state first; the request result or an error arrives later as
            // a mode 2 broadcast.
            if (mode == 1)
            {
                views.setViewVisibility(R.id.layoutProgressBar, View.VISIBLE);
                views.setViewVisibility(R.id.textViewArrival, View.VISIBLE);
                views.setTextViewText(R.id.textViewArrival, context.getString(R.string.msg_get_arrival));
                
                if (!NetworkUtil.isConnected(context)) 
                {
                    
                    // Without a network no request starts: a mode 2 broadcast carries the message
                    // back into onReceive, which replaces the progress state with it.
                    Intent updIntent = createUpdateIntent(widgetId, 2, index, context.getString(R.string.msg_no_network));
                    context.sendBroadcast(updIntent);
                } 
                else 
                {
                    String state = Environment.getExternalStorageState();
                    if (!state.equals(Environment.MEDIA_MOUNTED))
                    {
                        Intent updIntent = createUpdateIntent(widgetId, 2, index, context.getString(R.string.msg_no_sd_card)); 
                        context.sendBroadcast(updIntent);
                    }
                    else
                    {
                        // flag a repeated request for the same index
                        String lastRequestInfo = preferences.getString("lastWidgetRequestInfo", "");
                        // A mutable holder for "true" or "false", passed to the request task
                        // alongside the stop and route.
                        StringBuilder isDuringServerLoad = new StringBuilder("false");
                        
                        if (StringUtil.isNotEmpty(lastRequestInfo))
                        {
                            String[] lastRequestArr = StringUtil.split(lastRequestInfo, "\t"); // 0:index, 1:timestamp
                            // The stored value has the form "index\ttimestamp", as written a few
                            // lines below.
                            int requestIndex = Integer.parseInt(lastRequestArr[0]);
                            long requestTimestamp = Long.parseLong(lastRequestArr[1]);
                            
                            // timestamp must be within 2sec from now
                            if (index == requestIndex &&
                                (System.currentTimeMillis() - requestTimestamp < 2000)) {
                                // For example, a stored "2\t1000" with index 2 at time 2500 gives
                                // 1500 ms, under 2000, so the flag becomes "true".
                                isDuringServerLoad.setLength(0);
                                isDuringServerLoad.append("true");
                            }
                        }
                        String requestInfo = new StringBuilder()
                            .append(index)
                            .append("\t")
                            .append(System.currentTimeMillis())
                            .toString();
                        // Committed before the thread starts, so the next broadcast compares
                        // against this request.
                        preferences.edit().putString("lastWidgetRequestInfo", requestInfo).commit();

                        updateThread = new Thread(new ArrivalRequestTask(this, isDuringServerLoad, busRouteData, busStopData));
                        updateThread.start();
                    }
                }
            }
            else if (mode == 2)
            {
                // Shows the text extra, either a result or an error message from the checks above.
                views.setTextViewText(R.id.textViewArrival, this.arrivalInfo);
                views.setViewVisibility(R.id.textViewArrival, View.VISIBLE);
                views.setViewVisibility(R.id.layoutProgressBar, View.GONE);
            }
        }
        
        // Four request codes per widget keep each button's PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite another button's extras; widget 5 uses 20, 21, 22
        // and 23.
        final int BUTTON_REFRESH = widgetId * 4;
        final int BUTTON_PREVIOUS = widgetId * 4 + 1;
        final int BUTTON_NEXT = widgetId * 4 + 2;
        final int BUTTON_NOTIFICATION = widgetId * 4 + 3;
        
        Intent updateIntent = createUpdateIntent(widgetId, 1, index, null);

        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 
                BUTTON_REFRESH, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.buttonRefresh, pendingUpdateIntent);
        

        // Previous and next pass an unwrapped index; the wrap-around in buildViews fixes it when
        // the click is received.
        Intent prevIntent = createUpdateIntent(widgetId, 1, index-1, null);

        PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(context, 
                BUTTON_PREVIOUS, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.buttonPrevious, pendingPrevIntent);


        Intent nextIntent = createUpdateIntent(widgetId, 1, index+1, null);

        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(context, 
                BUTTON_NEXT, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.buttonNext, pendingNextIntent);

        
        // The notification button is wired only when an entry is shown, carrying its area, short
        // stop id, route id and route number.
        if (arrivalInfo != null)
        {
            BusRouteData busRouteData = arrivalInfo.getBusRoute();
            BusStopData busStopData = arrivalInfo.getBusStop();
            final String intentAction = "net.velrotor.android.incheonBus.ARRIVAL_NOTIFICATION";
            
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(intentAction);
            notificationIntent.setPackage(context.getPackageName());
            notificationIntent.putExtra("area", busRouteData.getArea());
            notificationIntent.putExtra("shortbstopid", busStopData.getShortBusStopId());
            notificationIntent.putExtra("routeid", busRouteData.getRouteId());
            notificationIntent.putExtra("routeno", busRouteData.getRouteNo());
            
            PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(context, 
                    BUTTON_NOTIFICATION, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.buttonNotification, pendingNotificationIntent);
        }
        return views;
    }

    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        this.context = context;
        // Missing extras default to an invalid widget id, index 0 and mode 1.
        widgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        index = intent.getIntExtra("index", 0);
        mode = intent.getIntExtra("mode", 1);
        arrivalInfo = intent.getStringExtra("arrivalInfo");
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // buildViews reads the fields set just above, so they must be assigned before this call.
        appWidgetManager.updateAppWidget(widgetId, buildViews());
        
        // save the index
        SharedPreferences preferences = this.context.getSharedPreferences("net.velrotor.incheonBus", 0); 
        // Saved after buildViews so the wrapped index is stored; the provider's onUpdate reads it
        // back.
        preferences.edit().putInt("arrivalAppWidgetIndex", index).commit();
    }

}
