// Stand-in for the Google Maps Android API (no map renderer can run here): the callback of
// MapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
