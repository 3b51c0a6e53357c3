package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.data.ArrivalInfo;
import net.velrotor.android.incheonBus.data.BusRouteData;
import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.koreabus.KoreaBusApplication;
import net.velrotor.koreabusappcore.model.BaseInfo;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.BusStopRouteArrival;
import net.velrotor.koreabusappcore.model.Route;

/**
 * The recent stops and routes and the favourites of the older screens, each list a JSON array of
 * the core models under its key in the old app's preferences file, newest first.
 */
public class HistoryManager {

	static final String PREFERENCES = "net.velrotor.incheonBus";
	public static final String FAVORITE_BUS_STOPS = "favoriteBusStops";
	public static final String FAVORITE_ROUTES = "favoriteRoutes";
	public static final String FAVORITE_ARRIVALS = "favoriteArrivals";
	/** A history keeps this many entries; favourites are not limited. */
	static final int MAX_HISTORY = 20;

	private static List<BaseInfo> load(Context context, String key) {
		List<BaseInfo> items = new ArrayList<BaseInfo>();
		String json = context.getSharedPreferences(PREFERENCES, 0).getString(key, null);
		if (json == null || json.length() == 0) return items;
		try {
			JsonElement element = JsonParser.parseString(json);
			if (!element.isJsonArray()) return items;
			for (JsonElement itemJson : (JsonArray)element) {
				BaseInfo item = KoreaBusApplication.Companion.itemFrom(itemJson.getAsJsonObject());
				if (item != null) items.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	public static List<BusStopData> loadStops(Context context, String key) {
		List<BusStopData> stops = new ArrayList<BusStopData>();
		for (BaseInfo item : load(context, key)) {
			try {
				if (item instanceof BusStop) stops.add(BusStopData.from(context, (BusStop)item));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return stops;
	}

	public static List<BusRouteData> loadRoutes(Context context, String key) {
		List<BusRouteData> routes = new ArrayList<BusRouteData>();
		for (BaseInfo item : load(context, key)) {
			try {
				if (item instanceof Route) routes.add(BusRouteData.from(context, (Route)item));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return routes;
	}

	/**
	 * The favourite arrivals (a route at a stop), which the arrival widget pages through.
	 */
	public static List<ArrivalInfo> getArrivalList(Context context) {
		List<ArrivalInfo> arrivals = new ArrayList<ArrivalInfo>();
		for (BaseInfo item : load(context, FAVORITE_ARRIVALS)) {
			try {
				if (item instanceof BusStopRouteArrival) {
					BusStopRouteArrival arrival = (BusStopRouteArrival)item;
					arrivals.add(new ArrivalInfo(BusRouteData.from(context, arrival.getRoute()), BusStopData.from(context, arrival.getBusStop())));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrivals;
	}

	/**
	 * Puts the item (a data.BusStopData, data.BusRouteData or data.ArrivalInfo) first in the list
	 * of the key, under the given name, removing an equal entry; a history (not favorite) keeps
	 * its newest MAX_HISTORY entries.
	 */
	public static synchronized void addHistory(Object item, String name, boolean favorite, String key) {
		BaseInfo info;
		if (item instanceof BusStopData) info = ((BusStopData)item).getStop();
		else if (item instanceof BusRouteData) info = ((BusRouteData)item).getRoute();
		else if (item instanceof ArrivalInfo) info = ((ArrivalInfo)item).getArrival();
		else return;
		BaseInfo entry = (BaseInfo)info.clone();
		entry.clearTemporaryValues();
		entry.setBookmarkName(name);

		Context context = KoreaBusApplication.Companion.getContext();
		List<BaseInfo> items = load(context, key);
		items.remove(entry);
		items.add(0, entry);
		while (!favorite && items.size() > MAX_HISTORY) items.remove(items.size() - 1);

		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, 0).edit();
		editor.putString(key, new Gson().toJson(items));
		editor.commit();
	}

	/**
	 * Empties the lists of the keys.
	 */
	public static void clear(Context context, String... keys) {
		for (String key : keys) saveList(context, key, new ArrayList<Object>());
	}

	/**
	 * Replaces the list of the key by the items (data.BusStopData, data.BusRouteData or
	 * data.ArrivalInfo, as loaded), in their order; an empty list clears it.
	 */
	public static synchronized void saveList(Context context, String key, List<?> items) {
		List<BaseInfo> entries = new ArrayList<BaseInfo>();
		for (Object item : items) {
			if (item instanceof BusStopData) entries.add(((BusStopData)item).getStop());
			else if (item instanceof BusRouteData) entries.add(((BusRouteData)item).getRoute());
			else if (item instanceof ArrivalInfo) entries.add(((ArrivalInfo)item).getArrival());
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, 0).edit();
		editor.putString(key, new Gson().toJson(entries));
		editor.commit();
	}

	/**
	 * The route screen's name for addHistory.
	 */
	public static void save(net.velrotor.android.incheonBus.route.BusRouteData route, String name, boolean favorite, String key) {
		addHistory(route, name, favorite, key);
	}

	/**
	 * Adds the stop, route or arrival to its favourites list and says so.
	 */
	public static void addFavorite(Activity activity, Object item) {
		String key = item instanceof BusStopData ? FAVORITE_BUS_STOPS : item instanceof BusRouteData ? FAVORITE_ROUTES : FAVORITE_ARRIVALS;
		addHistory(item, item.toString(), true, key);
		Toast.makeText(activity, R.string.old_data_msg_added_to_favorites, Toast.LENGTH_SHORT).show();
	}
}
