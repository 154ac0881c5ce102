// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which cannot be used here (the served
// play-services-maps is androidx-based and needs Play services). Nothing is drawn; the map keeps its camera
// position, markers and listeners. moveCamera and animateCamera set the camera at once and then, as a real map does
// when the camera stops, call the camera-idle listener from a message posted to the main looper (several moves
// before it runs give one call).
// Stand-in hooks for tests (a user pan is moveCamera): getMarkers(), performCameraIdle(),
// performMarkerClick(Marker). The my-location layer is not drawn. A marker click only calls the listener; no info window is
// shown and the camera does not move.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private boolean mCameraIdlePending;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        // No main-thread check here, unlike Google Maps, which throws IllegalStateException when a
        // map method is called from another thread.
        mCameraPosition = new CameraPosition(update.mTarget, update.mZoom);
        fncPostCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * The argument is ignored and no permission is checked, unlike Google Maps, which throws
     * SecurityException when enabling this without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    private void fncPostCameraIdle() {
        if (mCameraIdlePending) {
            return;
        }
        mCameraIdlePending = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraIdlePending = false;
                performCameraIdle();
            }
        });
    }

    /** Stand-in hook: the markers on the map, oldest first (a copy). */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /** Stand-in hook: calls the camera-idle listener now, if one is set. */
    public void performCameraIdle() {
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    /** Stand-in hook: a tap on the marker; returns what the click listener returns (false without one). */
    public boolean performMarkerClick(Marker marker) {
        return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
    }
}
