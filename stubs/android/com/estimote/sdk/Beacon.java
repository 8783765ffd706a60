// Stand-in for the Estimote beacon SDK (Bluetooth beacons are on no machine here): one beacon as
// ranged. measuredPower is the signal strength at 1 m and rssi the received one, both in dBm.
package com.estimote.sdk;

public final class Beacon {
    private final String mProximityUUID;
    private final int mMajor;
    private final int mMinor;
    private final int mMeasuredPower;
    private final int mRssi;

    public Beacon(String proximityUUID, int major, int minor, int measuredPower, int rssi) {
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
        mMeasuredPower = measuredPower;
        mRssi = rssi;
    }

    public String getProximityUUID() {
        return mProximityUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getMeasuredPower() {
        return mMeasuredPower;
    }

    public int getRssi() {
        return mRssi;
    }
}
