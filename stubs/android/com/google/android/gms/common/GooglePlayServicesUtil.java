// Stand-in for Google Play services' common API (the Play services app that it talks to is on no
// machine here): this stand-in always serves the APIs, so it answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
