// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps), which cannot be used here (the
// served play-services-maps is androidx-based and needs Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Makes an update even before the maps library is initialized, unlike Google Maps, whose
        // factory throws until it is.
        return new CameraUpdate(latLng, zoom);
    }
}
