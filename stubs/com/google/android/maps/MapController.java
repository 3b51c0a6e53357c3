// Stand-in for Google Maps Android API v1: moves the map of a MapView (at once, no animation).
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Sets the zoom level, kept within 1..21; returns the level set. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }
}
