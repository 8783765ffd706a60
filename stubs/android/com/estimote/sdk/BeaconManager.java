// Stand-in for the Estimote beacon SDK (Bluetooth beacons are on no machine here): keeps the
// ranging listener and the ranged regions. No radio scans, so no beacon is reported until a test
// hands beacons to getRangingListener().
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BeaconManager {

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Region> mRangedRegions = new ArrayList<Region>();
    private RangingListener mRangingListener;
    private boolean mConnected;

    public BeaconManager(Context context) {
    }

    public void setRangingListener(RangingListener listener) {
        mRangingListener = listener;
    }

    /** Reports onServiceReady on the main looper. */
    public void connect(final ServiceReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnected = true;
                callback.onServiceReady();
            }
        });
    }

    /** A region with the identifier of one already ranged replaces it. */
    public void startRanging(Region region) throws RemoteException {
        if (!mConnected) {
            throw new RemoteException("not connected to the beacon service");
        }
        removeRegion(region.getIdentifier());
        mRangedRegions.add(region);
    }

    public void stopRanging(Region region) throws RemoteException {
        if (!mConnected) {
            throw new RemoteException("not connected to the beacon service");
        }
        removeRegion(region.getIdentifier());
    }

    public void disconnect() {
        mHandler.removeCallbacksAndMessages(null);
        mConnected = false;
        mRangedRegions.clear();
    }

    private void removeRegion(String identifier) {
        for (Iterator<Region> it = mRangedRegions.iterator(); it.hasNext(); ) {
            String id = it.next().getIdentifier();
            if (id == null ? identifier == null : id.equals(identifier)) {
                it.remove();
            }
        }
    }

    // Read-back for tests (no radio here).

    public RangingListener getRangingListener() {
        return mRangingListener;
    }

    /** The regions now being ranged. */
    public List<Region> getRangedRegions() {
        return new ArrayList<Region>(mRangedRegions);
    }
}
