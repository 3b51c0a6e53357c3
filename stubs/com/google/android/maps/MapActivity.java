// Stand-in for Google Maps Android API v1 (a system add-on library, served nowhere): the activity that
// hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    /** Whether the activity shows route information (the v1 terms of use ask for it). */
    protected abstract boolean isRouteDisplayed();
}
