// Stand-in for Google Maps Android API v1: converts map points to the MapView's pixels (Web
// Mercator, 256-pixel tiles, the map's center at the view's center).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    private double worldSize() {
        return 256.0 * (1 << mapView.getZoomLevel());
    }

    private double worldX(int longitudeE6) {
        return (longitudeE6 / 1E6 + 180.0) / 360.0 * worldSize();
    }

    private double worldY(int latitudeE6) {
        double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        GeoPoint center = mapView.getMapCenter();
        out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6()) + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6()) + mapView.getHeight() / 2.0);
        return out;
    }
}
