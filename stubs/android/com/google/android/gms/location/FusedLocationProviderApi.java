// Stand-in for Google Play services location (the fused provider lives in the Play services app,
// which is on no machine here): hands a listener the fixes of Android's own LocationManager, from
// its GPS and network providers, on the main looper, starting with the newest last known fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Forwarder> mForwarders = new HashMap<LocationListener, Forwarder>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** A new request for the same listener replaces the earlier one. */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(client, listener);
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final Forwarder forwarder = new Forwarder(manager, listener);
        mForwarders.put(listener, forwarder);

        Location newest = null;
        for (String provider : PROVIDERS) {
            if (!manager.getAllProviders().contains(provider)) {
                continue;
            }
            // A provider that lacks permission is skipped without a word, whereas the fused
            // provider throws SecurityException from requestLocationUpdates when the app has no
            // location permission.
            try {
                // Only the fastest interval reaches the LocationManager, as its minimum time, and
                // the request's interval and priority go unused. The fused provider instead spaces
                // fixes by the interval and picks sources by priority.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forwarder, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            } catch (SecurityException e) {
                // No location permission for this provider: it is left out.
            }
        }
        if (newest != null) {
            final Location first = new Location(newest);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    forwarder.onLocationChanged(first);
                }
            });
        }
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            forwarder.stop();
        }
        return new PendingResult<Status>(new Status(0));
    }

    private static final class Forwarder implements android.location.LocationListener {
        private final LocationManager mManager;
        private final LocationListener mListener;
        private boolean mStopped;

        Forwarder(LocationManager manager, LocationListener listener) {
            mManager = manager;
            mListener = listener;
        }

        void stop() {
            mStopped = true;
            mManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!mStopped) {
                mListener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }
}
