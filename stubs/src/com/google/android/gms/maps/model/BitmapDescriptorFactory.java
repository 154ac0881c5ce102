// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model), which cannot be used here
// (the served play-services-maps is androidx-based and needs Play services).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Works before the maps library is initialized, unlike Google Maps, whose factory throws
        // until it is.
        return new BitmapDescriptor(image);
    }
}
