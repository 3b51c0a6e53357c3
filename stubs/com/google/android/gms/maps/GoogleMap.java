// Stand-in for Google Play services Maps (not servable here): keeps what the app sets, renders nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleMap {
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        /** The reason this stand-in reports: every move comes from the app's own code. */
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Viewport used while the map's view has no laid-out size (e.g. in a unit test). */
    private static final double FALLBACK_WIDTH_DP = 360;
    private static final double FALLBACK_HEIGHT_DP = 640;

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Set<Marker> markers = new LinkedHashSet<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;
    private CancelableCallback pendingCallback;
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            CancelableCallback callback = pendingCallback;
            pendingCallback = null;
            if (callback != null) callback.onFinish();
            if (idleListener != null) idleListener.onCameraIdle();
        }
    };

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Fixed at 21 in this stub, unlike the Maps SDK, where the maximum depends on the map type and
     * the current camera position.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, callback);
    }

    /**
     * The camera jumps at once; the finish callback and the idle listener follow on the main
     * looper (one idle call for several moves in a row). A move interrupts the previous animation.
     */
    private void move(CameraUpdate update, CancelableCallback callback) {
        final CancelableCallback interrupted = pendingCallback;
        pendingCallback = null;
        if (interrupted != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    interrupted.onCancel();
                }
            });
        }
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        camera = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom)));
        pendingCallback = callback;
        handler.removeCallbacks(settle);
        handler.post(settle);
    }

    public Projection getProjection() {
        View view = fragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            float density = view.getResources().getDisplayMetrics().density;
            return new Projection(camera, view.getWidth() / density, view.getHeight() / density);
        }
        return new Projection(camera, FALLBACK_WIDTH_DP, FALLBACK_HEIGHT_DP);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Turning the layer on needs a location permission, as on a device. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = fragment.getContext();
        if (enabled && context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my-location layer needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    /** Kept only: nothing here taps markers, so this listener is never called by the stand-in. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
