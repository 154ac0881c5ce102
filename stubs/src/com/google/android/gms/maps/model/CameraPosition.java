// Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model), which cannot be used here (the
// served play-services-maps is androidx-based and needs Play services): where the camera looks and its zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // A null target is kept in this stub, unlike Google Maps' CameraPosition, which throws
        // NullPointerException for it.
        this.target = target;
        this.zoom = zoom;
    }
}
