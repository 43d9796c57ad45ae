package com.torsavo.streetlamp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for one Bluetooth LE street lamp, played on Robolectric's Bluetooth shadows: a device
 * is not rebuilt, and this is not the lamp's firmware, only what the app sees of a lamp.
 *
 * Made before the app's scan starts, it advertises as "APP INVERTER" at its own address. When the
 * app connects it offers service 0x3800 with four readable and writable characteristics: 3A01
 * power (one byte), 3A02 code (text), 3A03 clock (four bytes) and 3A04 timers (four 5-byte slots).
 * It keeps what the app writes and answers reads from it. Its GATT callbacks reach the app later,
 * on the main looper, as a phone hands them on from its own thread.
 */
public class StandInLamp {

    public static final UUID SERVICE = uuid("3800");
    public static final UUID POWER = uuid("3A01");
    public static final UUID CODE = uuid("3A02");
    public static final UUID CLOCK = uuid("3A03");
    public static final UUID TIMERS = uuid("3A04");

    private static final String NAME = "APP INVERTER";
    private static final int SLOTS = 4;
    private static final int RECORD = 5;

    private byte mPower;
    private byte[] mCode;
    private byte[] mClock = new byte[4];
    /** Each slot holds the timer record as the app wrote it, or null where the slot is clear. */
    private final byte[][] mTimers = new byte[SLOTS][];
    private boolean mConnected;

    public StandInLamp(Context context, String address, String code) {
        mCode = code.getBytes(StandardCharsets.UTF_8);
        BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connect);

        // One advertising field: length, type 0x09 (complete local name), the name.
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[name.length + 2];
        advertisement[0] = (byte) (name.length + 1);
        advertisement[1] = 0x09;
        System.arraycopy(name, 0, advertisement, 2, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {POWER, CODE, CLOCK, TIMERS}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Robolectric answers no read of a characteristic whose value is null.
            characteristic.setValue(read(uuid));
            service.addCharacteristic(characteristic);
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        gatt.connect();
    }

    /**
     * Keeps a value written to the characteristic uuid. A timer record (slot, flags, hour, minute,
     * state) goes into the slot its first byte names, or clears that slot when its state lacks 0x02.
     */
    public void receive(UUID uuid, byte[] value) {
        if (POWER.equals(uuid)) {
            mPower = value[0];
        } else if (CODE.equals(uuid)) {
            mCode = value.clone();
        } else if (CLOCK.equals(uuid)) {
            mClock = value.clone();
        } else if (TIMERS.equals(uuid) && value[0] >= 0 && value[0] < SLOTS) {
            mTimers[value[0]] = (value[4] & 0x02) != 0 ? value.clone() : null;
        }
    }

    /**
     * What a read of the characteristic uuid answers. Timers are read back slot by slot as slot,
     * repeat days shifted up one bit with power in bit 0, hour, minute and state; a clear slot
     * starts with 0xFF.
     */
    private byte[] read(UUID uuid) {
        if (POWER.equals(uuid)) {
            return new byte[] {mPower};
        } else if (CODE.equals(uuid)) {
            return mCode.clone();
        } else if (CLOCK.equals(uuid)) {
            return mClock.clone();
        }
        byte[] slots = new byte[SLOTS * RECORD];
        for (int slot = 0; slot < SLOTS; slot++) {
            byte[] record = mTimers[slot];
            if (record == null) {
                slots[slot * RECORD] = (byte) 0xFF;
                continue;
            }
            // As written, bit 7 of the flags is power and bits 6 to 0 are SUN to SAT.
            slots[slot * RECORD] = (byte) slot;
            slots[slot * RECORD + 1] = (byte) (((record[1] & 0x7F) << 1) | ((record[1] >> 7) & 0x01));
            System.arraycopy(record, 2, slots, slot * RECORD + 2, 3);
        }
        return slots;
    }

    public byte getPower() {
        return mPower;
    }

    public String getCode() {
        return new String(mCode, StandardCharsets.UTF_8);
    }

    /** The timer record in slot as the app wrote it, or null where the slot is clear. */
    public byte[] getTimer(int slot) {
        return mTimers[slot];
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Between the shadow and the app's callback: keeps each write, fills in each read, and posts
     * every callback to the main looper.
     */
    private class Link extends BluetoothGattCallback {

        private final BluetoothGattCallback mApp;
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mConnected = newState == BluetoothProfile.STATE_CONNECTED;
            mHandler.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            receive(characteristic.getUuid(), characteristic.getValue());
            mHandler.post(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> {
                characteristic.setValue(read(characteristic.getUuid()));
                mApp.onCharacteristicRead(gatt, characteristic, status);
            });
        }
    }
}
