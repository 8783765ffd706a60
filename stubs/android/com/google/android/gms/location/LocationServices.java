// Stand-in for Google Play services location (the fused provider lives in the Play services app,
// which is on no machine here): the entry points; FusedLocationApi serves the fixes of the
// device's own LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {}
}
