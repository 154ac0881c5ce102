// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), which cannot be used here (the served
// play-services-maps is androidx-based and needs Play services). Made by GoogleMap.addMarker, which passes the
// map's marker list; remove() takes the marker off it. Stand-in hook: getTitle().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMapMarkers;
    private final LatLng mPosition;
    private final String mTitle;

    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /** Stand-in hook: the title from MarkerOptions.title. */
    public String getTitle() {
        return mTitle;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
