package net.velrotor.android.incheonBus;

import android.app.Activity;

import com.google.android.maps.MapView;

/**
 * The Google map made in code (the screens place it in their own layouts).
 */
public class GoogleMapView extends MapView {

	public GoogleMapView(Activity activity, String apiKey) {
		super(activity, apiKey);
	}
}
