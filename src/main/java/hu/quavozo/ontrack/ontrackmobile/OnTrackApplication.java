/*
 * Registers itself for the lifecycle callbacks of every activity so that Common holds the
 * application context and the activity in front. Of the callbacks, only resume and destroy change
 * anything.
 */
package hu.quavozo.ontrack.ontrackmobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Sets the process-wide Common.context at start and keeps Common.currentActivity on the activity
 * that resumed last, until it is destroyed.
 */
public class OnTrackApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so activities can already read
        // Common.context.
        Common.context = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Common.currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the field only if it still points at this activity. An activity that resumed
        // later, before this one was destroyed, stays recorded.
        if (Common.currentActivity == activity) {
            Common.currentActivity = null;
        }
    }
}
