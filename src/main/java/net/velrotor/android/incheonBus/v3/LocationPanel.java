package net.velrotor.android.incheonBus.v3;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import net.velrotor.android.incheonBus.AppConstants;
import net.velrotor.android.incheonBus.GoogleMapView;
import net.velrotor.android.incheonBus.R;
import net.velrotor.android.incheonBus.data.BusStopData;
import net.velrotor.android.koreabus.manager.DatabaseManager;
import net.velrotor.android.util.DensityUtil;
import net.velrotor.koreabusappcore.model.BusStop;

/**
 * A map of the stops around one stop (or around the last known location without one): a marker
 * per stop of the app database in view; a marker opens the stop's info.
 */
class LocationPanel implements View.OnClickListener {
	/** Half the side of the square whose stops are marked, in degrees (about 500 m). */
	static final double RANGE = 0.005;

	private Activity activity;
	private BusStopData busStop;
	private FrameLayout container;
	MapView mapView;
	private Thread loader;

	LocationPanel(Activity activity, BusStopData busStop) {
		this.activity = activity;
		this.busStop = busStop;
	}

	/**
	 * @param inflater  unused (the panel is built in code)
	 * @param parent   unused (the caller places the view)
	 */
	View createView(LayoutInflater inflater, ViewGroup parent) {
		container = new FrameLayout(activity);
		mapView = new GoogleMapView(activity, activity.getString(R.string.google_map_api_key));
		mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		container.addView(mapView);
		return container;
	}

	/** 정류장 (또는 현재 위치) 둘레의 정류장을 불러와 표시한다 */
	void resume() {
		if (loader != null) return;
		loader = new Thread(new Runnable() {
			public void run() {
				loadStops();
			}
		});
		loader.start();
	}

	private void loadStops() {
		final Thread self = Thread.currentThread();
		double latitude = 0, longitude = 0;
		if (busStop != null) {
			if (busStop.getId() <= 0) busStop.load();
			latitude = busStop.getStop().getLatitude();
			longitude = busStop.getStop().getLongitude();
		} else {
			Location here = lastLocation(activity);
			if (here != null) {
				latitude = here.getLatitude();
				longitude = here.getLongitude();
			}
		}
		if (latitude == 0 && longitude == 0) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (loader == self) loader = null;
				}
			});
			return;
		}
		final GeoPoint center = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
		BusStop[] stops = new BusStop[0];
		try {
			stops = DatabaseManager.Companion.getInstance().loadBusStopsIn(new LatLngBounds(new LatLng(latitude - RANGE, longitude - RANGE), new LatLng(latitude + RANGE, longitude + RANGE)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		final BusStop[] found = stops;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (loader != self) return;
				mapView.getController().setZoom(busStop != null ? 19 : 17);
				mapView.getController().animateTo(center);
				for (BusStop stop : found) {
					try {
						addMarker(BusStopData.from(activity, stop));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				loader = null;
			}
		});
	}

	/** The newest last known location of the enabled providers, null without one. */
	static Location lastLocation(Context context) {
		Location here = null;
		try {
			LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (here == null || location.getTime() > here.getTime())) here = location;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return here;
	}

	/** A 26dp marker centred on the stop, once per stop (its row id is the view id). */
	private void addMarker(BusStopData stop) {
		if (mapView.findViewById((int)stop.getId()) != null) return;
		ImageView marker = new ImageView(activity);
		marker.setTag(stop);
		marker.setId((int)stop.getId());
		marker.setLayoutParams(new MapView.LayoutParams(DensityUtil.toPixels(activity, 26), DensityUtil.toPixels(activity, 26),
				new GeoPoint((int)(stop.getStop().getLatitude() * 1E6), (int)(stop.getStop().getLongitude() * 1E6)), MapView.LayoutParams.CENTER));
		marker.setBackgroundResource(AppConstants.markerIcons[stop.getAreaIndex()]);
		marker.setContentDescription(stop.getName());
		marker.setOnClickListener(this);
		mapView.addView(marker);
	}

	/** 마커를 누르면 그 정류장의 정보를 연다 */
	public void onClick(View v) {
		BusStopData stop = (BusStopData)v.getTag();
		ItemClickHandler.openStop(activity, stop.getAreaIndex(), stop.getStop().getBstopId(), stop.getShortId());
	}

	void pause() {
	}

	/** 불러오던 정류장은 버린다 */
	void stop() {
		if (loader != null) loader.interrupt();
		loader = null;
	}

	void destroy() {
		stop();
		mapView.removeAllViews();
	}
}
