// Stand-in for Google Maps' BitmapDescriptor: a marker image, as a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** Returns the bitmap, or null for a resource image. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
