// Stand-in for Google Maps' BitmapDescriptor: a marker image, as a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /** Returns the bitmap, or null for a resource image. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Returns the drawable resource id, or 0 for a bitmap image. */
    public int getResourceId() {
        return mResourceId;
    }
}
