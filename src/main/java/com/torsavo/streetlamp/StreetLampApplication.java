/*
 * Runs at process start, before any activity exists, so LifeCycleCallbacks counts every activity.
 */
package com.torsavo.streetlamp;

import android.app.Application;

/**
 * Registers the app's one LifeCycleCallbacks.
 */
public class StreetLampApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new LifeCycleCallbacks());
    }
}
