// Stand-in for Google Play services Maps (not servable here): Web-Mercator view of a camera snapshot.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** Width of the whole world in dp at zoom 0. */
    private static final double TILE_DP = 256.0;

    private final CameraPosition camera;
    private final double widthDp;
    private final double heightDp;

    Projection(CameraPosition camera, double widthDp, double heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** The bounds the viewport (centred on the camera target) covers at the camera zoom. */
    public VisibleRegion getVisibleRegion() {
        double world = TILE_DP * Math.pow(2.0, camera.zoom);
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        double centerY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double centerX = (camera.target.longitude + 180.0) / 360.0 * world;

        double north = latitudeAt(Math.max(0.0, centerY - heightDp / 2) / world);
        double south = latitudeAt(Math.min(world, centerY + heightDp / 2) / world);
        double west;
        double east;
        if (widthDp >= world) {
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = (centerX - widthDp / 2) / world * 360.0 - 180.0;
            east = (centerX + widthDp / 2) / world * 360.0 - 180.0;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static double latitudeAt(double fractionFromTop) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fractionFromTop))));
    }
}
