// Stand-in for Google Places (not servable here): builds the search Intent and reads a result Intent.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * No search screen exists here. The request Intent carries its settings as extras under the
 * keys below; a result Intent is read from "stub.places.PLACE_NAME" (String),
 * "stub.places.PLACE_LATITUDE" and "stub.places.PLACE_LONGITUDE" (double, both or neither) and
 * "stub.places.STATUS_MESSAGE" (String).
 */
public final class Autocomplete {
    private static final String PREFIX = "stub.places.";
    private static final String ACTION = PREFIX + "AUTOCOMPLETE";
    private static final String MODE = PREFIX + "MODE";
    private static final String FIELDS = PREFIX + "FIELDS";
    private static final String INITIAL_QUERY = PREFIX + "INITIAL_QUERY";
    private static final String BIAS = PREFIX + "LOCATION_BIAS";
    private static final String PLACE_NAME = PREFIX + "PLACE_NAME";
    private static final String PLACE_LATITUDE = PREFIX + "PLACE_LATITUDE";
    private static final String PLACE_LONGITUDE = PREFIX + "PLACE_LONGITUDE";
    private static final String STATUS_MESSAGE = PREFIX + "STATUS_MESSAGE";

    private Autocomplete() {
    }

    /**
     * Reads the place from plain extras, so absent extras give a Place with a null name or
     * position rather than an error, unlike the Google library, which unparcels a Place written by
     * its own search screen.
     */
    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = null;
        if (intent.hasExtra(PLACE_LATITUDE) && intent.hasExtra(PLACE_LONGITUDE)) {
            latLng = new LatLng(intent.getDoubleExtra(PLACE_LATITUDE, 0), intent.getDoubleExtra(PLACE_LONGITUDE, 0));
        }
        return new Place(intent.getStringExtra(PLACE_NAME), latLng);
    }

    /**
     * Only a message is kept; this Status has no status code, unlike the library's, and a missing
     * extra gives a null message.
     */
    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent.getStringExtra(STATUS_MESSAGE));
    }

    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;
        private String initialQuery;
        private RectangularBounds locationBias;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public IntentBuilder setInitialQuery(String query) {
            initialQuery = query;
            return this;
        }

        public IntentBuilder setLocationBias(RectangularBounds bias) {
            locationBias = bias;
            return this;
        }

        /** An Intent for an activity that does not exist in this build. */
        public Intent build(Context context) {
            Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
            intent.putExtra(MODE, mode.name());
            String[] names = new String[fields.size()];
            for (int i = 0; i < names.length; i++) names[i] = fields.get(i).name();
            intent.putExtra(FIELDS, names);
            if (initialQuery != null) intent.putExtra(INITIAL_QUERY, initialQuery);
            if (locationBias != null) {
                intent.putExtra(BIAS, new double[]{
                        locationBias.getSouthwest().latitude, locationBias.getSouthwest().longitude,
                        locationBias.getNortheast().latitude, locationBias.getNortheast().longitude});
            }
            return intent;
        }
    }
}
