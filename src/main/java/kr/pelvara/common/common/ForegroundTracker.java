/*
 * Only the start and stop callbacks act, moving one counter that isInForeground reads; counting
 * begins once this object is registered with the Application.
 */
package kr.pelvara.common.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities of the app; the app is in the foreground while at least one is
 * started.
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private int startedActivities;

    public boolean isInForeground() {
        return startedActivities > 0;
    }

    /**
     * When one activity of the app opens another, the new one starts before the old one stops, so
     * the count does not drop to zero in between.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
