// Stand-in for Crashlytics (crash reporting service): keeps the crash-report keys and user data in memory.
package com.crashlytics.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the values that would be attached to the next crash report. Nothing is sent anywhere.
 */
public class Crashlytics {
    private static final Map<String, Object> sKeys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public static void setBool(String key, boolean value) {
        sKeys.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        sKeys.put("user_identifier", identifier);
    }

    public static void setUserEmail(String email) {
        sKeys.put("user_email", email);
    }

    public static void setUserName(String name) {
        sKeys.put("user_name", name);
    }
}
