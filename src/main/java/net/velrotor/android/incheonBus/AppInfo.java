package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.android.koreabus.manager.Configuration;
import net.velrotor.kotlin.koreabus.model.Area;

/**
 * Texts and small dialogs of the older screens.
 */
public class AppInfo {

	/**
	 * The notice the server last gave (stored by Configuration, as the current screens show it).
	 */
	public static String getNoticeText(Activity activity) {
		return activity.getSharedPreferences(KoreaBusApplication.Companion.getApplicationID(), 0)
				.getString(Configuration.Key.NOTICE.getString(), activity.getString(R.string.notice_not_found));
	}

	/**
	 * The version of the installed database, null when none is installed.
	 */
	public static String getDbVersion(Activity activity) {
		return DbInstallerHelper.getInstalledVersion(activity);
	}

	/**
	 * Fills the spinner with the area names by area index (AppConstants.areaCodes), index 0 being
	 * every area.
	 */
	public static void setupAreaSpinner(Activity activity, Spinner spinner) {
		List<String> names = new ArrayList<String>();
		for (int code : AppConstants.areaCodes) {
			names.add(Area.from(code).getShortDisplayName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Lists the recently viewed stops and routes (the "historyBusStops" and "historyRoutes"
	 * histories), newest first.
	 */
	public static void showRequestHistory(Activity activity) {
		List<String> items = new ArrayList<String>();
		for (BusStopData stop : HistoryManager.loadStops(activity, "historyBusStops")) {
			items.add(activity.getString(R.string.text_menu_bus_stops) + " " + stop.getName() + " (" + stop.getSubtitle() + ")");
		}
		for (BusRouteData route : HistoryManager.loadRoutes(activity, "historyRoutes")) {
			items.add(activity.getString(R.string.text_menu_routes) + " " + route.getName() + " (" + route.getSubtitle() + ")");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.text_menu_request_history);
		if (items.isEmpty()) builder.setMessage(R.string.old_data_msg_no_request_history);
		else builder.setItems(items.toArray(new String[0]), null);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	public static void openRequestHistory(Activity activity) {
		showRequestHistory(activity);
	}
}
