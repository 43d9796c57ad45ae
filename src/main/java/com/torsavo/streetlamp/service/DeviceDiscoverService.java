package com.torsavo.streetlamp.service;

import android.content.Context;

import com.torsavo.streetlamp.device.Device;

public abstract class DeviceDiscoverService {

    public static DeviceDiscoverService mInstance;
    static Context mContext;
    boolean isDiscover = false;
    /**
     * Each call replaces the shared static context, even when the instance already exists. The
     * instance is created on the first call and is always a BLEDiscoverService.
     */
    public static DeviceDiscoverService getDiscoverService(Context context) {

        mContext = context;

        if (mInstance == null) {
            mInstance = new BLEDiscoverService();
        }
        return mInstance;
    }

    public abstract void startDiscover(DiscoverCallback discoverListener);
    public abstract void stopDiscover();
    public abstract void disconnectDevice(Device device);
    public abstract void connectToDevice(Device device);


    DiscoverCallback mDiscoverCallback;

    Device mCurrentConnected;
    public void setCurrentConnected(Device device) {
        mCurrentConnected = device;
    }


    public interface DiscoverCallback {
        void onDeviceDiscover(Device device);
        void onDiscoverFinish();
        void onDeviceDisconnect(Device device);
    }

}
