// Stand-in for Google Places (not servable here): remembers that it was initialized, nothing more.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.util.Log;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        if (context == null || apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Places.initialize needs a context and an API key");
        }
        Log.i("PlacesStub", "initialized (no Places server here)");
    }
}
