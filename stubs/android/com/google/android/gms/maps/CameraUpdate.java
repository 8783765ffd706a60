// Stand-in for the Google Maps Android API (no map renderer can run here): a camera move, kept as
// a value (a target with a zoom, or bounds with a padding in pixels).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /** The target of newLatLngZoom, null for a bounds update. */
    public LatLng getTarget() {
        return mTarget;
    }

    public float getZoom() {
        return mZoom;
    }

    /** The bounds of newLatLngBounds, null for a target update. */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    public int getPadding() {
        return mPadding;
    }

    @Override
    public String toString() {
        return mBounds != null ? "CameraUpdate{bounds=" + mBounds + ", padding=" + mPadding + "}"
                : "CameraUpdate{target=" + mTarget + ", zoom=" + mZoom + "}";
    }
}
