// Stand-in for the Crashlytics crash-report SDK (its report service is not reachable here): keeps
// the custom keys that would go with a crash report.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public final class Crashlytics {
    private static final Map<String, String> sKeys = new HashMap<String, String>();

    private Crashlytics() {}

    public static synchronized void setString(String key, String value) {
        sKeys.put(key, value);
    }

    /** The keys set so far (read-back for tests). */
    public static synchronized Map<String, String> getKeys() {
        return new HashMap<String, String>(sKeys);
    }
}
