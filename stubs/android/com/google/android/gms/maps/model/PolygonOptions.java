// Stand-in for the Google Maps Android API (no map renderer can run here): the settings a polygon
// is added with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> mPoints = new ArrayList<LatLng>();
    float mStrokeWidth = 10f;
    int mFillColor = 0x00000000;
    int mStrokeColor = 0xff000000;
    float mZIndex;

    public PolygonOptions add(LatLng... points) {
        Collections.addAll(mPoints, points);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
