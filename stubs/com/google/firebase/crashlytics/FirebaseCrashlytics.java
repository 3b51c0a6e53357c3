// Stand-in for Firebase Crashlytics (not servable here): reports are only logged.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Exceptions log as warnings with stack traces; messages as info.
 */
public final class FirebaseCrashlytics {
    private static final String TAG = "CrashlyticsStub";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
