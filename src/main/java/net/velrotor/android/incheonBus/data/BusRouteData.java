package net.velrotor.android.incheonBus.data;

import android.app.Activity;
import android.content.Context;

import net.velrotor.android.incheonBus.AppConstants;
import net.velrotor.android.koreabus.manager.DatabaseManager;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.kotlin.koreabus.model.Area;

/**
 * A route of one area, as the older screens hold it: the ids they set, and the route model of the
 * core library that load() finds in the app database.
 */
public class BusRouteData {

	private final int area;
	protected Context context;
	private String routeId;
	private String routeNo;
	private Route route;
	private long updatedTime;

	/**
	 * The per-area classes in AppConstants pass their area here.
	 */
	protected BusRouteData(int area) {
		this.area = area;
	}

	/**
	 * Creates the class of the route's area and holds the route as it is.
	 */
	public static BusRouteData from(Context context, Route route) throws Exception {
		BusRouteData data = (BusRouteData)AppConstants.busRouteClasses[route.getArea().getCode()].newInstance();
		data.context = context;
		data.setRoute(route);
		return data;
	}

	public void setActivity(Activity activity) {
		context = activity;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public void setRouteNo(String routeNo) {
		this.routeNo = routeNo;
	}

	protected final void setRoute(Route route) {
		this.route = route;
		routeId = route.getRouteId();
		routeNo = route.getRouteNo();
	}

	/**
	 * The core model of this route; before load() only its area and ids are set.
	 */
	public Route getRoute() {
		if (route == null) {
			Route item = Route.createInstance(Area.from(area));
			item.setRouteId(routeId);
			item.setRouteNo(routeNo);
			return item;
		}
		return route;
	}

	/**
	 * Finds the route's row in the app database by its id (or number without an id); found, the
	 * time of the load is kept.
	 */
	public void load() {
		try {
			DatabaseManager manager = DatabaseManager.Companion.getInstance();
			Route found = manager == null ? null : manager.reloadFromDatabase(getRoute());
			if (found != null) {
				setRoute(found);
				updatedTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When load() last found the route, 0 if never.
	 */
	public long getUpdatedTime() {
		return updatedTime;
	}

	/**
	 * The database row id, 0 before the route is found.
	 */
	public long getRowId() {
		Long id = route == null ? null : route.get_id();
		return id == null ? 0 : id;
	}

	public String getName() {
		return getRoute().getTitle();
	}

	public String getSubtitle() {
		return getRoute().getSubtitle();
	}

	/**
	 * Whether the bus positions along the route can be requested.
	 */
	public boolean isArrivalsSupported() {
		return getRoute().isSupportBusLocation();
	}

	public boolean isValid() {
		return getRoute().isValid();
	}

	public int getArea() {
		return area;
	}

	public String getRouteId() {
		return routeId;
	}

	public String getRouteNo() {
		return routeNo;
	}

	@Override
	public String toString() {
		return getName();
	}
}
