package net.velrotor.android.incheonBus.data;

import android.app.Activity;
import android.content.Context;

import net.velrotor.android.incheonBus.AppConstants;
import net.velrotor.android.incheonBus.R;
import net.velrotor.android.koreabus.manager.DatabaseManager;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.kotlin.koreabus.model.Area;

/**
 * A bus stop of one area, as the older screens hold it: the ids they set, and the stop model of
 * the core library that load() finds in the app database.
 */
public class BusStopData {

	private final int area;
	protected Context context;
	private String bstopId;
	private String shortBstopId;
	private BusStop stop;
	private String message;

	/**
	 * The per-area classes in AppConstants pass their area here.
	 */
	protected BusStopData(int area) {
		this.area = area;
	}

	/**
	 * Creates the class of the stop's area and holds the stop as it is.
	 */
	public static BusStopData from(Context context, BusStop stop) throws Exception {
		BusStopData data = (BusStopData)AppConstants.busStopClasses[stop.getArea().getCode()].newInstance();
		data.context = context;
		data.setStop(stop);
		return data;
	}

	public void setActivity(Activity activity) {
		context = activity;
	}

	public void setBstopId(String bstopId) {
		this.bstopId = bstopId;
	}

	public void setShortBstopId(String shortBstopId) {
		this.shortBstopId = shortBstopId;
	}

	public void setShortId(String shortId) {
		setShortBstopId(shortId);
	}

	protected final void setStop(BusStop stop) {
		this.stop = stop;
		bstopId = stop.getBstopId();
		shortBstopId = stop.getShortBstopId();
	}

	/**
	 * The core model of this stop; before load() only its area and ids are set.
	 */
	public BusStop getStop() {
		if (stop == null) {
			BusStop item = BusStop.createInstance(Area.from(area));
			item.setBstopId(bstopId);
			item.setShortBstopId(shortBstopId);
			return item;
		}
		return stop;
	}

	/**
	 * Finds the stop's row in the app database by its ids. Not found, the stop keeps only its ids
	 * and getMessage() says so.
	 */
	public void load() {
		message = null;
		BusStop found = null;
		try {
			DatabaseManager manager = DatabaseManager.Companion.getInstance();
			if (manager != null) found = manager.reloadFromDatabase(getStop());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (found != null) {
			setStop(found);
		} else if (context != null) {
			message = context.getString(R.string.old_data_msg_bus_stop_not_found);
		}
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The database row id, 0 before the stop is found.
	 */
	public long getId() {
		Long id = stop == null ? null : stop.get_id();
		return id == null ? 0 : id;
	}

	public String getName() {
		return getStop().getTitle();
	}

	public String getSubtitle() {
		return getStop().getSubtitle();
	}

	public int getAreaIndex() {
		return area;
	}

	public String getLatitude() {
		return String.valueOf(getStop().getLatitude());
	}

	public String getLongitude() {
		return String.valueOf(getStop().getLongitude());
	}

	public String getShortId() {
		return shortBstopId;
	}

	public String getShortBusStopId() {
		return getShortId();
	}

	public boolean isValid() {
		return getStop().isValid();
	}

	@Override
	public String toString() {
		return getName();
	}
}
