// Stand-in for com.google.android.gms.maps.GoogleMap (Play services can't run under Robolectric): markers, circles, camera, listeners and UI settings kept in memory.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The camera jumps at once; the move and idle listeners are called back on the main looper, as after a frame. */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.bounds == null
                ? CameraPosition.fromLatLngZoom(update.target, update.zoom)
                : CameraPosition.fromLatLngZoom(update.bounds.getCenter(), fitZoom(update));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /**
     * There is no animation here: the camera jumps as in moveCamera, while Play services moves it
     * over time and reports moves along the way.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Not in the real API: the markers on the map now, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Not in the real API: the circles on the map now. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** Not in the real API: what a tap on the map calls, or null. */
    public OnMapClickListener getOnMapClickListener() {
        return mapClickListener;
    }

    /** Not in the real API: what a tap on a marker calls, or null. */
    public OnMarkerClickListener getOnMarkerClickListener() {
        return markerClickListener;
    }

    // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
    private float fitZoom(CameraUpdate update) {
        View view = fragment.getView();
        // With no view and no size given, the size is 0, so with padding 0 the fit gives log2(0) =
        // -Infinity and the zoom clamps to MIN_ZOOM, 2; Play services throws IllegalStateException
        // for a map not yet laid out.
        int width = update.width > 0 ? update.width : view == null ? 0 : view.getWidth();
        int height = update.height > 0 ? update.height : view == null ? 0 : view.getHeight();
        float worldWidthPx = (view == null ? 1 : view.getResources().getDisplayMetrics().density) * 256;
        LatLngBounds bounds = update.bounds;
        double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latSpan = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2((width - 2 * update.padding) / worldWidthPx / lngSpan), log2((height - 2 * update.padding) / worldWidthPx / latSpan));
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Double.isNaN(zoom) ? MIN_ZOOM : zoom));
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
