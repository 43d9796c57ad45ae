package com.torsavo.streetlamp.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.torsavo.streetlamp.device.Device;

public abstract class DeviceDiscoverService {

    public static DeviceDiscoverService mInstance;
    static Context mContext;
    boolean isDiscover = false;
    /**
     * Each call replaces the shared static context, even when the instance already exists. The
     * instance is created on the first call: a FakeDiscoverService with demo devices on a phone
     * without a Bluetooth adapter, a BLEDiscoverService otherwise.
     */
    public static DeviceDiscoverService getDiscoverService(Context context) {

        mContext = context;

        if (mInstance == null) {
            if (BluetoothAdapter.getDefaultAdapter() == null) {
                mInstance = new FakeDiscoverService();
            } else {
                mInstance = new BLEDiscoverService();
            }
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
