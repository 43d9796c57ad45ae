/*
 * Finds nearby devices that advertise the name "APP INVERTER", wraps each in a Device and reports
 * it to the DiscoverCallback passed to startDiscover. On Lollipop and later it uses
 * BluetoothLeScanner with a device-name filter and low-latency settings; on older systems it runs
 * the legacy startLeScan on a new thread, and onLeScan does the name check and drops addresses it
 * has already reported. Both paths also start classic discovery on the adapter. The constructor
 * reads the static context, so getDiscoverService must set it before the instance is built.
 */
package com.torsavo.streetlamp.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torsavo.streetlamp.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEDiscoverService extends DeviceDiscoverService implements BluetoothAdapter.LeScanCallback {

    private final static String TAG = BLEDiscoverService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private List<BluetoothDevice> mBLEDeviceList;
    /**
     * These fields belong to this class and are separate from the fields of the same name in
     * DeviceDiscoverService.
     */
    private boolean isDiscover;


    private static final int APP_INVERTER_SERVICE_UUID = 0x3800;

    BLEDiscoverService() {
        initDevices();
    }

    private void initDevices() {

        if (mBluetoothManager == null) {
            isDiscover = false;
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            } else {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                }
            }
        }
        // The address list is only built here, at construction, so a device reported once through
        // onLeScan is skipped in every later scan as well.
        mBLEDeviceList = new ArrayList<>();
    }
    private DiscoverCallback mDiscoverCallback;
    private ScanCallback mScanCallback;
    @Override
    public void startDiscover(DiscoverCallback discoverListener) {
        Log.d(TAG,"startDiscover ");
        // Repeated calls do nothing while a Lollipop scan is running; stopDiscover clears the flag
        // so the next call can start a new scan.
        if(!isDiscover){
            mDiscoverCallback = discoverListener;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                ScanSettings scanSettings = new ScanSettings.Builder().setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName("APP INVERTER").build();
                // One callback object is made and reused because stopScan must receive the same
                // instance that startScan was given.
                if (mScanCallback == null) {
                    mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult scanResult) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                   // This path does not check mBLEDeviceList, so the same device
                                   // can be reported once for each scan result it produces.
                                   Device device = new Device(mContext, scanResult.getDevice());
                                    mDiscoverCallback.onDeviceDiscover(device);
                                }

                        }
                    };
                }
                // getBluetoothLeScanner returns null while Bluetooth is off; the flag then stays
                // false, so a later call tries again.
                if (scanner != null) {
                    scanner.startScan(Arrays.asList(scanFilter), scanSettings, mScanCallback);
                    isDiscover=true;

                }else{
                    isDiscover=false;
                }

            }else {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.startLeScan(BLEDiscoverService.this);

                    }
                })).start();
            }

            // Classic discovery is started in both branches, even when no LE scan could start.
            mBluetoothAdapter.startDiscovery();
        }
    }


    @Override
    public void stopDiscover() {
        isDiscover = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Null while Bluetooth is off, and then no scan runs.
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }else {
            mBluetoothAdapter.stopLeScan(this);
        }
    }

    @Override
    public void disconnectDevice(Device device) {
        device.disconnect();
        // The callback only exists after startDiscover has run, hence the null check.
        if(mDiscoverCallback!=null) mDiscoverCallback.onDeviceDisconnect(device);
    }

    @Override
    public void connectToDevice(Device device) {
        device.setting();
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(TAG,"onLeScan "+device.getName());
        // Only the advertised name decides whether a device counts; devices with no name are
        // ignored.
        if(device!=null&&"APP INVERTER".equals(device.getName())){

            // Skip devices already reported
            for(BluetoothDevice d: mBLEDeviceList){
                // Devices are matched by address, because BluetoothDevice objects for the same
                // hardware may be distinct instances.
                if(d.getAddress().equals(device.getAddress())){
                    return;
                }
            }

            mBLEDeviceList.add(device);
            Device dev = new Device(mContext,device);
            mDiscoverCallback.onDeviceDiscover(dev);
        }
    }

}
