// Stand-in for the crash-report service (not served here): it writes what it is given to the
// Android log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
