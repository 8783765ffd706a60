// Stand-in for the Google Maps Android API (no map renderer can run here): a map that draws
// nothing and keeps what was put on it (markers, polygons, listeners, settings, last camera
// update) so that the app and tests can read it back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polygon> mPolygons = new ArrayList<Polygon>();
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private CameraUpdate mLastCameraUpdate;
    private boolean mMyLocationEnabled;
    private boolean mBuildingsEnabled = true;
    private boolean mIndoorEnabled = true;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mPolygons);
        mPolygons.add(polygon);
        return polygon;
    }

    public void animateCamera(CameraUpdate update) {
        mLastCameraUpdate = update;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    // Read-back for tests (no member of this name on the real map).

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
    }

    /** The polygons now on the map, in the order they were added. */
    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<Polygon>(mPolygons));
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return mOnMapLongClickListener;
    }

    /** The last update given to animateCamera, or null. */
    public CameraUpdate getLastCameraUpdate() {
        return mLastCameraUpdate;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public boolean isBuildingsEnabled() {
        return mBuildingsEnabled;
    }

    public boolean isIndoorEnabled() {
        return mIndoorEnabled;
    }
}
