// Stand-in for the Google Maps renderer: keeps markers, circles, lines, camera and listeners; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private LatLng mCameraTarget = new LatLng(0, 0);
    private float mCameraZoom;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap() {
    }

    public interface OnMapClickListener {
        /** Called when the map is tapped. */
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        /** Called when the map is long-pressed. */
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** Called when a marker is tapped; true consumes the tap. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        /** Called once the map is loaded. */
        void onMapLoaded();
    }

    /** Adds a marker. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** Adds a circle. */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    /** Adds a line. */
    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, circle and line. */
    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
    }

    /** Moves the camera. */
    public void animateCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
        if (!Float.isNaN(update.mZoom)) {
            mCameraZoom = update.mZoom;
        }
    }

    /** Sets the tap listener. */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    /** Sets the long-press listener. */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    /** Sets the marker tap listener. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** Nothing is drawn, so the map is loaded at once: the callback runs next on the main thread. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** Plays a tap on the map at the point. */
    public void performMapClick(LatLng latLng) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(latLng);
        }
    }

    /** Plays a long press on the map at the point. */
    public void performMapLongClick(LatLng latLng) {
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(latLng);
        }
    }

    /** Plays a tap on the marker; unless the listener consumes it, centres on it. */
    public void performMarkerClick(Marker marker) {
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            mCameraTarget = marker.getPosition();
        }
    }

    /** Returns the markers on the map. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    /** Returns the circles on the map. */
    public List<Circle> getCircles() {
        return mCircles;
    }

    /** Returns the lines on the map. */
    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    /** Returns the point the camera is centred on. */
    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    /** Returns the camera's zoom level. */
    public float getCameraZoom() {
        return mCameraZoom;
    }
}
