// Stand-in for the host app's crash-reporter class, which the SDK's VideoRecorder reaches by
// reflection (setString). It only keeps the values it is given; it is on the example's classpath only.
package com.crashlytics.android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Crashlytics {
    private static final Map<String, String> VALUES = new LinkedHashMap<>();

    private Crashlytics() {
    }

    public static synchronized void setString(String key, String value) {
        VALUES.put(key, value);
    }

    public static synchronized Map<String, String> getValues() {
        return new LinkedHashMap<>(VALUES);
    }
}
