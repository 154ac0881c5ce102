// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), which cannot be used here (the served
// play-services-maps is androidx-based and needs Play services): where GoogleMap.moveCamera/animateCamera go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
