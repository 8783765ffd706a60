// Stand-in for the Google Maps Android API (no map renderer can run here): the settings a marker
// is added with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;
    float mAnchorU = 0.5f;
    float mAnchorV = 1.0f;
    boolean mFlat;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
