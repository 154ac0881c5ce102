// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), which cannot be used here (the
// served play-services-maps is androidx-based and needs Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
