// Stand-in for the Estimote beacon SDK (Bluetooth beacons are on no machine here): the distance
// estimate of a beacon.
package com.estimote.sdk;

public final class Utils {
    /** Path-loss exponent of free space. */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private Utils() {}

    /**
     * Distance in metres by the log-distance path-loss model,
     * 10 ^ ((measuredPower - rssi) / (10 * n)); -1 when no signal was received (rssi 0).
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / (10.0 * PATH_LOSS_EXPONENT));
    }
}
