// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps), which cannot be used here (the served
// play-services-maps is androidx-based and needs Play services): the map's on-screen controls (none are drawn).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMapToolbarEnabled = true;
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
