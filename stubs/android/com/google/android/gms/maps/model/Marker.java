// Stand-in for the Google Maps Android API (no map renderer can run here): a marker on a
// GoogleMap. It keeps its state; remove() takes it off the map it was added to.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> mShownOn;
    private final LatLng mPosition;
    private float mAnchorU;
    private float mAnchorV;
    private boolean mFlat;
    private BitmapDescriptor mIcon;
    private boolean mVisible = true;

    /** Made by GoogleMap.addMarker; shownOn is the map's list of markers. */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        mShownOn = shownOn;
        mPosition = options.mPosition;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mFlat = options.mFlat;
        mIcon = options.mIcon;
    }

    public void remove() {
        mShownOn.remove(this);
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setFlat(boolean flat) {
        mFlat = flat;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public boolean isFlat() {
        return mFlat;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
