// Stand-in for the Google Maps Android API (no map renderer can run here): a polygon on a
// GoogleMap. It keeps its state; remove() takes it off the map it was added to.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
    private final Collection<Polygon> mShownOn;
    private final List<LatLng> mPoints;
    private final float mStrokeWidth;
    private final int mFillColor;
    private final int mStrokeColor;
    private final float mZIndex;
    private boolean mVisible = true;

    /** Made by GoogleMap.addPolygon; shownOn is the map's list of polygons. */
    public Polygon(PolygonOptions options, Collection<Polygon> shownOn) {
        mShownOn = shownOn;
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mStrokeWidth = options.mStrokeWidth;
        mFillColor = options.mFillColor;
        mStrokeColor = options.mStrokeColor;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mShownOn.remove(this);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
