package com.torsavo.streetlamp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.torsavo.streetlamp.device.Device;

/**
 * Registered once for the app by StreetLampApplication. Holds the lamp that Device hands it on
 * connecting, and disconnects it when the app's last activity is destroyed.
 */
public class LifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static Device sConnectedDevice;
    private int mActivityCount = 0;

    public static void setConnectedDevice(Device device) {
        sConnectedDevice = device;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivityCount++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivityCount--;
        if (mActivityCount == 0 && sConnectedDevice != null) {
            sConnectedDevice.disconnect();
            sConnectedDevice = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
