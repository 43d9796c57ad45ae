/*
 * Stands in for Bluetooth discovery on phones with no adapter by handing out six prebuilt Device
 * objects. Two of them get a name, an icon, a timer that repeats on Monday and Sunday, and a power
 * state. startDiscover sends the devices one per second from a background thread, posting each to
 * the UI thread, and stopDiscover ends the run by clearing a flag that the loop checks. Connecting
 * and disconnecting only change each Device's connected flag.
 */
package com.torsavo.streetlamp.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torsavo.streetlamp.R;
import com.torsavo.streetlamp.device.Device;
import com.torsavo.streetlamp.device.Timer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FakeDiscoverService extends DeviceDiscoverService{
    private List<Device> mDeviceList;

    FakeDiscoverService() {
        initDevices();
    }

    private void initDevices() {
        mDeviceList = new ArrayList<>();

        // Only indexes 1 and 3 are filled in; the other four stay default devices.
        for (int i = 0; i < 6; i++) {
            Device new_device = new Device(mContext.getApplicationContext());
            switch (i) {
                case 1:
                    new_device.setName("inverter");
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.inverter);
                    new_device.setIcon(icon);
                    Timer timer = new Timer(new Date(),true);
                    // Parcelling this timer encodes MON and SUN as the mask 96.
                    timer.addRepeat(Timer.Weekday.MON);
                    timer.addRepeat(Timer.Weekday.SUN);
                    new_device.addTimer(timer, false);
                    new_device.setPowerState(false, false);
                    break;
                case 3:
                    new_device.setName("camping car");
                    Bitmap icon_cc = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.camping_car);
                    new_device.setIcon(icon_cc);
                    Timer timer_cc = new Timer(new Date(),true);
                    timer_cc.addRepeat(Timer.Weekday.MON);
                    timer_cc.addRepeat(Timer.Weekday.SUN);
                    new_device.addTimer(timer_cc,false);
                    new_device.setPowerState(true, false);
                    break;
            }
            mDeviceList.add(new_device);
        }
    }
    @Override
    public void startDiscover(DiscoverCallback discoverListener) {
        Log.d("test","startDiscover "+this);
        if(!isDiscover){
            mDiscoverCallback = discoverListener;

            isDiscover = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Device device : mDeviceList) {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDiscoverCallback.onDeviceDiscover(device);
                            }
                        });

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored){}

                        // The flag is checked only after the one-second sleep, so the device
                        // already posted stays reported and any later ones are skipped.
                        if (!isDiscover) break;
                    }
                    // Called on the background thread, not the UI thread, and also after a stop.
                    // The flag stays true afterwards, so startDiscover is ignored until
                    // stopDiscover is called.
                    mDiscoverCallback.onDiscoverFinish();
                }
            }).start();

        }
    }


    @Override
    public void stopDiscover() {
        isDiscover=false;

    }

    @Override
    public void disconnectDevice(Device device) {
        device.setConnected(false);
        if(mDiscoverCallback!=null) mDiscoverCallback.onDeviceDisconnect(device);
    }

    @Override
    public void connectToDevice(Device device) {
        device.setConnected(true);

        if(mDiscoverCallback!=null){

        }

    }




}
