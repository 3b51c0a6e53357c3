// Stand-in for Google Maps Android API v1 (a system add-on library, served nowhere): a map view that
// draws no map. It keeps what the code sets (center, zoom, overlays, zoom controls), lays out its
// child views at their map points, and calls its overlays' draw each time it draws.
package com.google.android.maps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final String apiKey;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;
    private boolean builtInZoomControls;

    /** A child placed at a map point, aligned to it as the alignment (Gravity bits) says. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int CENTER = Gravity.CENTER;
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }

    public MapView(Context context, String apiKey) {
        super(context);
        this.apiKey = apiKey;
    }

    /** From a layout, with android:apiKey. */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.apiKey});
        apiKey = a.getString(0);
        a.recycle();
        if (apiKey == null) throw new IllegalArgumentException("MapViews must have an android:apiKey");
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /**
     * Only stored in this stub: no zoom buttons are shown or handled, unlike the v1 library, which
     * draws its built-in zoom controls on the map when this is on.
     */
    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    int setZoom(int level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        requestLayout();
        return zoomLevel;
    }

    void setCenter(GeoPoint point) {
        center = point;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point point = new Point();
        Rect bounds = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
                projection.toPixels(((LayoutParams) params).point, point);
                Gravity.apply(((LayoutParams) params).alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
                        new Rect(point.x, point.y, point.x, point.y), bounds);
            } else {
                bounds.set(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
            child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Each overlay gets its shadow pass and then its normal pass before the next overlay
        // starts. The v1 library instead calls every overlay with shadow true, then every overlay
        // with shadow false, so overlapping overlays may stack differently in this stub.
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }
}
