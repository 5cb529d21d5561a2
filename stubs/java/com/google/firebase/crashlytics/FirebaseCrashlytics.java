// Stand-in for Firebase, which needs Google's servers (see README).
package com.google.firebase.crashlytics;

/** Crash reporting is not sent anywhere here. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
    }
}
