/*
 * The application class that the manifest names. It counts the activities that are started, so
 * Notifier.show can tell whether the app is on screen.
 */
package com.AlreZo.ktmarkeetapk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Приложение: знает, видно ли оно на экране. */
public final class KtApp extends Application {
    /**
     * Activities between onStart and onStop; written on the main thread and read by the polling
     * threads, hence volatile.
     */
    private static volatile int started;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                started++;
            }

            @Override public void onActivityStopped(Activity activity) {
                started = Math.max(0, started - 1);
            }

            @Override public void onActivityCreated(Activity activity, Bundle saved) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** True while at least one of the app's activities is visible. */
    static boolean foreground() {
        return started > 0;
    }
}
