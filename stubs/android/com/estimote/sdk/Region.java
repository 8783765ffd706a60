// Stand-in for the Estimote beacon SDK (Bluetooth beacons are on no machine here): a region to
// range, named by an identifier; a null UUID, major or minor matches any value.
package com.estimote.sdk;

public final class Region {
    private final String mIdentifier;
    private final String mProximityUUID;
    private final Integer mMajor;
    private final Integer mMinor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        mIdentifier = identifier;
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getProximityUUID() {
        return mProximityUUID;
    }

    public Integer getMajor() {
        return mMajor;
    }

    public Integer getMinor() {
        return mMinor;
    }
}
