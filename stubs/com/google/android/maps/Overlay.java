// Stand-in for Google Maps Android API v1: something drawn over the map; the MapView calls draw for
// the shadow pass and then the normal pass each time it draws.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
