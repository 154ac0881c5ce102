// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), which cannot be used here (the
// served play-services-maps is androidx-based and needs Play services): the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
