// Stand-in for the Google Maps Android API (no map renderer can run here): a marker image, kept
// as what it was made from (a default-marker hue or a drawable resource id).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float mHue;
    private final int mResourceId;

    BitmapDescriptor(float hue, int resourceId) {
        mHue = hue;
        mResourceId = resourceId;
    }

    /** The hue of a default marker; NaN for a resource image. */
    public float getHue() {
        return mHue;
    }

    /** The drawable id of a resource image; 0 for a default marker. */
    public int getResourceId() {
        return mResourceId;
    }
}
