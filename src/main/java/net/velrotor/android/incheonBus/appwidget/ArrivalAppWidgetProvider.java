/*
 * Asks the widget receiver to refresh every widget instance this provider is updating. For each
 * widget id it broadcasts the ARRIVAL_UPDATE action, limited to this app's package, with mode 1
 * and the last saved entry index. These are the same action and extras that
 * ArrivalAppWidgetReceiver.createUpdateIntent builds.
 */
package net.velrotor.android.incheonBus.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ArrivalAppWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		final int N = appWidgetIds.length;
        
		// Perform this loop procedure for each Widget that belongs to this provider
		for (int i=0; i<N; i++) 
		{
			int appWidgetId = appWidgetIds[i];

			Intent intent = new Intent();
			intent.setAction("net.velrotor.android.action.ARRIVAL_UPDATE");
			intent.setPackage(context.getPackageName());
			intent.putExtra("appWidgetId", appWidgetId);
			intent.putExtra("mode", 1);
			SharedPreferences preferences = context.getSharedPreferences("net.velrotor.incheonBus", 0);
			// The stored index is the one the receiver last wrote after wrapping it, so each
			// widget reopens on the entry it showed before.
			intent.putExtra("index", preferences.getInt("arrivalAppWidgetIndex", 0));
			context.sendBroadcast(intent);
		}
	}
}
