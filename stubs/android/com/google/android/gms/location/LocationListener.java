// Stand-in for Google Play services location (the fused provider lives in the Play services app,
// which is on no machine here): receives the fixes of LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
