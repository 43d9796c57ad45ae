/*
 * Models one Bluetooth LE street lamp. Its name, code, icon and setting flag are kept in shared
 * preferences under keys built from the lamp's address, and its power state and timers are read
 * from and written to GATT characteristics. After connect, the callback stores the GATT client,
 * discovers services, picks up the known characteristics, and queues a time write and a read of
 * each characteristic. Every read and write passes through updateData, which keeps one request
 * outstanding and starts the next one from each read or write callback. Every visible change ends
 * in dataChange so listeners can redraw.
 */
package com.torsavo.streetlamp.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.torsavo.streetlamp.LifeCycleCallbacks;
import com.torsavo.streetlamp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Device extends DataModule {

    private Context mContext;
    private String mName;
    /**
     * The code entered by the user, saved per lamp; switchPowerState compares it with mDeviceCode.
     */
    private String mCode;
    private boolean isConnected;

    /**
     * Short hex ids matched as substrings of full UUID strings, not whole UUIDs; see
     * checkCharacteristic.
     */
    public final static String INVERTER_SERVICE = "3800";
    public final static String POWER_UUID = "3A01";
    public final static String CODE_UUID = "3A02";
    public final static String TIME_UUID = "3A03";
    public final static String TIMER_UUID = "3A04";

    private enum CharacteristicType {
        POWER,
        CODE,
        TIME,
        TIMER,
        UNKNOW,
    }

    /**
     * Set by the second constructor or by setBLEDevice. Its address keys every preference, and
     * while it is null every key is the empty string.
     */
    private BluetoothDevice mBLEDevice;
    /**
     * Non-null only from the connected callback until a disconnect; the write paths test it to
     * decide whether to talk to the lamp.
     */
    private BluetoothGatt mBLEDeviceGatt;
    /**
     * These four are filled in by onServicesDiscovered and stay null until the lamp's service has
     * been found.
     */
    private BluetoothGattCharacteristic mPowerCharacteristic;
    private BluetoothGattCharacteristic mCodeCharacteristic;
    private BluetoothGattCharacteristic mTimeCharacteristic;
    private BluetoothGattCharacteristic mTimerCharacteristic;
    private Bitmap mIcon;

    private List<Timer> mTimers;

    private boolean isSetting;
    private boolean mPowerState;
    /**
     * The code last read from the lamp's code characteristic, or the one last passed to
     * setDeviceCode.
     */
    private String mDeviceCode;

    /**
     * Pending GATT requests, oldest first, guarded by this object's lock.
     */
    private LinkedList<Request> mQueue;
    /**
     * True while a GATT read or write is outstanding. Nothing else is dispatched until a read or
     * write callback, or the end of the connection, clears it.
     */
    private boolean isRead;

    /**
     * Each field gets its own prefix, e.g. a lamp at address A uses the keys "name_A", "code_A",
     * "icon_A" and "setting_A".
     */
    private String getNamePreference() {
        Log.d("device", mBLEDevice + "");
        return mBLEDevice != null ? "name_" + mBLEDevice.getAddress() : "";
    }

    private String getCodePreference() {
        return mBLEDevice != null ? "code_" + mBLEDevice.getAddress() : "";
    }

    private String getIconPreference() {
        return mBLEDevice != null ? "icon_" + mBLEDevice.getAddress() : "";
    }

    private String getSettingPreference() {
        return mBLEDevice != null ? "setting_" + mBLEDevice.getAddress() : "";
    }


    /**
     * Defaults used whenever nothing is stored: the queue starts empty and no request is
     * outstanding.
     */
    public Device(Context context) {
        mContext = context;
        mId = UUID.randomUUID().toString();
        mName = mContext.getString(R.string.default_app_inverter_name);
        mCode = "0000";
        mDeviceCode = "0000";
        mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.disconnect);
        mTimers = new ArrayList<>();
        isSetting = false;
        mPowerState = false;
        isConnected = false;
        mQueue = new LinkedList<>();
        isRead = false;
    }

    /**
     * A stored value replaces its default only when its key exists, so a lamp seen for the first
     * time keeps every default.
     */
    public Device(Context context, BluetoothDevice device) {
        this(context);
        mBLEDevice = device;
        SharedPreferences settings = getPreferences();
        if (settings.contains(getNamePreference())) {
            mName = settings.getString(getNamePreference(), mName);
            Log.d("device", mName);
        }
        if (settings.contains(getCodePreference())) {
            mCode = settings.getString(getCodePreference(), mCode);
            Log.d("device", "code loaded");
        }
        if (settings.contains(getSettingPreference())) {
            isSetting = settings.getBoolean(getSettingPreference(), isSetting);
            Log.d("device", isSetting + "");
        }
        if (settings.contains(getIconPreference())) {
            String path = settings.getString(getIconPreference(), "");
            Log.i("icon", path);
            if (path != "")
                mIcon = BitmapFactory.decodeFile(path);
        }
    }

    public void setName(String name) {
        mName = name;
        SharedPreferences settings = getPreferences();
        // commit writes synchronously, so the value is stored before listeners are told of the
        // change.
        settings.edit().putString(getNamePreference(), mName).commit();
        Log.d("test", settings.contains(getNamePreference()) + " " + settings.getString(getNamePreference(), "abc"));
        dataChange();
    }

    public String getName() {
        return mName;
    }

    /**
     * Only the local copy changes here; setDeviceCode is the path that also writes the code to the
     * lamp.
     */
    public void setCode(String code) {
        mCode = code;
        SharedPreferences settings = getPreferences();
        settings.edit().putString(getCodePreference(), mCode).commit();
        dataChange();
    }

    public String getCode() {
        return mCode;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
        dataChange();
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Packs one timer slot into five bytes: slot number, a flags byte, hour, minute and a state
     * byte. In the flags byte, bit 7 is the power action and bits 6 to 0 are Sunday to Saturday,
     * e.g. power on repeating Monday and Friday gives 0x80|0x20|0x02 = 0xA2. Hour and minute are
     * taken in GMT+8. The write is queued, so it goes out after any pending request.
     */
    private void updateTimer(byte num, List<Timer.Weekday> repeats, boolean power, Date date, byte state) {
        Log.d("device", "updateTimer");
        byte weekdays = 0;
        if (power)
            weekdays |= 1 << 7;
        for (Timer.Weekday day : repeats) {
            switch (day) {
            case SUN:
                weekdays |= 1 << 6;
                break;
            case MON:
                weekdays |= 1 << 5;
                break;
            case TUE:
                weekdays |= 1 << 4;
                break;
            case WED:
                weekdays |= 1 << 3;
                break;
            case THU:
                weekdays |= 1 << 2;
                break;
            case FRI:
                weekdays |= 1 << 1;
                break;
            case SAT:
                weekdays |= 1 << 0;
                break;
            default:
                break;
            }
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.setTime(date);
        byte[] values = {
            num,
            weekdays,
            (byte) (calendar.get(Calendar.HOUR_OF_DAY)),
            (byte) (calendar.get(Calendar.MINUTE)),
            state,
        };
        mTimerCharacteristic.setValue(values);
        updateData(mTimerCharacteristic, true);
    }

    /**
     * The new timer takes the next slot, which is the current list size, e.g. slot 2 when two
     * timers exist, and its state byte has both low bits set. With isUpdate false, as when timers
     * are rebuilt from a read, only the local list changes.
     */
    public void addTimer(Timer timer, boolean isUpdate) {
        if (mBLEDeviceGatt != null && isUpdate) {
            updateTimer((byte)mTimers.size(), timer.getRepeat(), timer.getPower(), timer.getTime(), (byte) (0x02 | 0x01));
        }
        mTimers.add(timer);
    }

    public void removeTimer(Timer timer) {
        if (mBLEDeviceGatt != null) {
            // Each timer after the removed one is rewritten one slot lower and keeps its enabled
            // bit, e.g. removing slot 1 of 3 rewrites slot 2 into slot 1.
            for (int num = mTimers.indexOf(timer) + 1; num < mTimers.size(); ++num) {
                updateTimer((byte)(num-1), mTimers.get(num).getRepeat(), mTimers.get(num).getPower(), mTimers.get(num).getTime(), (byte) (0x02 | (mTimers.get(num).isEnable() ? 1 : 0)));
            }
            // The last slot, which the shift has emptied, is overwritten with a fixed record whose
            // state byte has only bit 0 set.
            updateTimer((byte) (mTimers.size() - 1), Arrays.asList(Timer.Weekday.FRI), true, new Date(), (byte) 0x01);
        }
        // The list is changed only after the writes, because the indexes used above refer to the
        // list before removal.
        mTimers.remove(timer);
    }

    public List<Timer> getTimers() {
        return mTimers;
    }
    
    /**
     * The slot is the timer's position in the list; the state byte keeps bit 1 set and carries the
     * new enabled flag in bit 0.
     */
    public void setTimerState(Timer timer, boolean state, boolean update) {
        int index = mTimers.indexOf(timer);
        timer.setEnable(state);
        if (mBLEDeviceGatt != null && update) {
            updateTimer((byte)index, timer.getRepeat(), timer.getPower(), timer.getTime(), (byte) (0x02 | (state ? 1: 0)));
        }
        dataChange();
    }

    public boolean getPowerState() {
        return mPowerState;
    }

    /**
     * The toggle is refused, returning false, unless the user's saved code matches the code read
     * from the lamp.
     */
    public boolean switchPowerState() {
        if (checkDeviceCode(mCode)) {
            setPowerState(!mPowerState, true);
            return true;
        }
        return false;
    }

    public void setPowerState(boolean power, boolean update) {
        mPowerState = power;
        if (mBLEDeviceGatt != null && update) {
            // Sent as one unsigned byte: 1 for on, 0 for off.
            mPowerCharacteristic.setValue(mPowerState ? 1 : 0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            updateData(mPowerCharacteristic, true);
        }
        dataChange();
    }

    /**
     * Scales the image to 480 by 480 whatever its aspect ratio, saves it as JPEG in app storage
     * and stores the path under the icon key so the constructor can load it again. Without a
     * connection the file gets a random name. A failed save is only logged; the scaled bitmap is
     * still kept and listeners are still notified.
     */
    public void setIcon(Bitmap image) {
        mIcon = image;
        final int max_size = 480;
        mIcon = Bitmap.createScaledBitmap(image, max_size, max_size, false);

        File file;
        if (mBLEDeviceGatt != null) {
            file = new File(mContext.getFilesDir(), mBLEDeviceGatt.getDevice().getAddress() + ".jpg");
        } else {
            file = new File(mContext.getFilesDir(), UUID.randomUUID().toString() + ".jpg");
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            mIcon.compress(Bitmap.CompressFormat.JPEG, 100, out);
            SharedPreferences settings = getPreferences();
            settings.edit().putString(getIconPreference(), file.getAbsolutePath()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        dataChange();
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    /**
     * Sets the comparison code and the user's saved code together, so checkDeviceCode passes right
     * after. The write is queued whenever the characteristic is known, even while disconnected,
     * and then waits in the queue until a link exists.
     */
    public void setDeviceCode(String code) {
        mDeviceCode = code;
        setCode(code);
        if (mCodeCharacteristic != null) {
            mCodeCharacteristic.setValue(mCode);
            updateData(mCodeCharacteristic, true);
        }
    }

    public boolean checkDeviceCode(String code) {
        Log.d("test", "checkDeviceCode");
        // A null device code fails every check.
        return mDeviceCode != null ? mDeviceCode.equals(code) : false;
    }

    public boolean isSetting() {
        return isSetting;
    }

    public void setBLEDevice(BluetoothDevice bleDevice) {
        mBLEDevice = bleDevice;
    }

    public BluetoothDevice getBLEDevice() {
        return mBLEDevice;
    }

    /**
     * Starts a connection if needed and stores the setting flag for this lamp.
     */
    public void setting() {
        if (!isConnected()) {
            connect();
        }
        isSetting = true;
        SharedPreferences settings = getPreferences();
        settings.edit().putBoolean(getSettingPreference(), true).commit();
    }

    private SharedPreferences getPreferences() {
        // A single preference file named after the app package holds the values for every lamp.
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public void connect() {
        if (mBLEDevice != null) {
            // With autoConnect set to true, the platform connects when the lamp is in range; the
            // results arrive in the callback below.
            mBLEDevice.connectGatt(mContext, true, new BluetoothGattCallback());
        }
    }

    public void disconnect() {
        if (mBLEDeviceGatt != null) {
            mBLEDeviceGatt.disconnect();
            // close() frees the client, and its callback then hears no more, so the state a
            // disconnect leaves is set here.
            mBLEDeviceGatt.close();
            mBLEDeviceGatt = null;
            isRead = false;
            setConnected(false);
        }
    }

    /**
     * Queues reads of power and code; the code read refreshes mDeviceCode for checkDeviceCode.
     */
    public void updatePowerState() {
        if (mPowerCharacteristic != null) {
            updateData(mPowerCharacteristic, false);
            updateData(mCodeCharacteristic, false);
        }
    }

    // Queues a GATT request and starts the next one when no request is pending
    private synchronized void updateData(BluetoothGattCharacteristic characteristic, boolean isWrite) {
        // A read is skipped when any request of the same type, read or write, is already queued,
        // since a write also ends in a fresh read (see onCharacteristicWrite). For example, two
        // updatePowerState calls in a row queue only one power read. Writes are always queued and
        // keep their order.
        if (characteristic != null) {
            if (!isWrite) {
                boolean isContain = false;
                for (Request request : mQueue) {
                    if (request.characteristicType == checkCharacteristic(characteristic)) {
                        isContain = true;
                        break;
                    }
                }
                if (!isContain) {
                    Request request = new Request(characteristic, characteristic.getValue(), isWrite);
                    mQueue.add(request);
                }
            } else {
                Request request = new Request(characteristic, characteristic.getValue(), isWrite);
                mQueue.add(request);
            }
        }
        // A null characteristic only advances the queue. Requests wait in it while no lamp is
        // connected.
        if (!isRead && mQueue.size() > 0 && mBLEDeviceGatt != null) {
            // Marked before dispatch; the matching read or write callback clears it and calls back
            // here with null to start the next request.
            isRead = true;
            Request request = mQueue.removeFirst();
            BluetoothGattCharacteristic tmp = null;
            switch (request.characteristicType) {
            case POWER:
                tmp = mPowerCharacteristic;
                break;
            case CODE:
                tmp = mCodeCharacteristic;
                break;
            case TIME:
                tmp = mTimeCharacteristic;
                break;
            case TIMER:
                tmp = mTimerCharacteristic;
                break;
            case UNKNOW:
                tmp = null;
                break;
            default:
                break;
            }
            if (tmp != null) {
                if (request.isWrite) {
                    // The bytes stored with the request are applied first, since the same
                    // characteristic object may have been given other values by later requests.
                    tmp.setValue(request.data);
                    mBLEDeviceGatt.writeCharacteristic(tmp);
                } else {
                    mBLEDeviceGatt.readCharacteristic(tmp);
                }
            } else {
                // No GATT call is made for a characteristic of no known type, so no callback
                // would clear isRead: the next request goes on.
                isRead = false;
                updateData(null, false);
            }
        }
    }

    /**
     * One queued GATT operation. The characteristic is kept only as its type and is looked up
     * again at dispatch, so the request goes to the characteristic found by the latest service
     * discovery.
     */
    class Request {
        CharacteristicType characteristicType;
        byte[] data;
        boolean isWrite;

        Request(BluetoothGattCharacteristic characteristic, byte[] data, boolean isWrite) {
            characteristicType = checkCharacteristic(characteristic);
            this.data = data;
            this.isWrite = isWrite;
        }
    }

    class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // The connected flag is not raised here; onServicesDiscovered raises it once the
            // lamp's service is found.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBLEDeviceGatt = gatt;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LifeCycleCallbacks.setConnectedDevice(Device.this);
                }
                mBLEDeviceGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The characteristics and the queue are kept, so queued requests go out after the
                // next connection.
                mBLEDeviceGatt = null;
                // A request still outstanding when the link dropped gets no answer.
                isRead = false;
                setConnected(false);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("device", "onServicesDiscovered");
            // Only the first service whose UUID contains the service id is used; the break below
            // ends the loop after it.
            for (BluetoothGattService service : gatt.getServices()) {
                if (!service.getUuid().toString().contains(INVERTER_SERVICE))
                    continue;
                setConnected(true);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    switch (checkCharacteristic(characteristic)) {
                    case POWER:
                        mPowerCharacteristic = characteristic;
                        break;
                    case CODE:
                        mCodeCharacteristic = characteristic;
                        break;
                    case TIME:
                        mTimeCharacteristic = characteristic;
                        // The time value is the current time in seconds since the epoch, minus
                        // 3600, sent as an unsigned 32-bit field.
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                        int timestamp = (int) (calendar.getTimeInMillis() / 1000) - 3600;
                        Log.d("test", "TIME " + timestamp);
                        mTimeCharacteristic.setValue(timestamp, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                        // Unless this is the first request, the write waits in the queue, and the
                        // TIME read queued just below is then skipped because a TIME request is
                        // already there.
                        updateData(mTimeCharacteristic, true);
                        break;
                    case TIMER:
                        mTimerCharacteristic = characteristic;
                        break;
                    default:
                        break;
                    }
                    // Every characteristic of the service is queued for a read; the first call
                    // dispatches at once and the rest wait.
                    updateData(characteristic, false);
                }
                break;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("device", "onCharacteristicRead");
            CharacteristicType type = checkCharacteristic(characteristic);
            // If a request of the same type is still queued, this result is dropped, since a newer
            // value is pending. The app's own requests reach the queue from another thread.
            synchronized (Device.this) {
                for (Request request : mQueue) {
                    if (request.characteristicType == type) {
                        isRead = false;
                        updateData(null, false);
                        return;
                    }
                }
            }
            switch (type) {
            case POWER:
                int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                setPowerState(state > 0, false);
                break;
            case CODE:
                String code = characteristic.getStringValue(0);
                // Only the comparison code changes; the user's saved code is left as it is.
                mDeviceCode = code;
                break;
            case TIMER:
                Log.d("test", "get timers");
                // The list is rebuilt from scratch on each read.
                mTimers.clear();
                byte[] values = characteristic.getValue();
                if (values == null) {
                    values = new byte[0];
                }
                Log.d("timers", " timers " + values + " " + values.length);
                // Reads up to four records of five bytes each and ignores a trailing partial
                // record, e.g. 12 bytes yield records 0 and 1 only. A record whose first byte is
                // -1 is skipped.
                for (int i = 0; i < 4 && i * 5 + 4 < values.length; ++i) {
                    if (values[i * 5] == -1)
                        continue;
                    boolean power_state;
                    // Here the power action comes from bit 0 of the flags byte, and the byte
                    // shifted right by one goes to setRepeat.
                    if ((values[i * 5 + 1] & 0x01) == 1) {
                        power_state = true;
                    } else {
                        power_state = false;
                    }
                    int hour = values[i * 5 + 2];
                    int min = values[i * 5 + 3];
                    boolean enabled = (values[i * 5 + 4] & 0x01) == 1;
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                    // Only hour and minute matter here; the date fields are fixed.
                    calendar.set(0, 0, 0, hour, min);

                    Timer timer = new Timer(calendar.getTime(), power_state);
                    timer.setEnable(enabled);
                    int weekdays = (values[i * 5 + 1] >> 1);
                    timer.setRepeat(weekdays);
                    // Added without a write back to the lamp, so the list holds the kept records
                    // in the order they were read.
                    addTimer(timer, false);
                }
                dataChange();
                break;
            default:
                break;
            }
            isRead = false;
            updateData(null, false);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == mCodeCharacteristic) {
                Log.d("device", "onCharacteristicWrite code");
            } else if (characteristic == mTimerCharacteristic) {
                Log.d("device", "onCharacteristicWrite timer");
            } else if (characteristic == mTimeCharacteristic) {
                Log.d("device", "onCharacteristicWrite time");
            } else if (characteristic == mPowerCharacteristic) {
                Log.d("device", "onCharacteristicWrite power");
            }
            isRead = false;
            // Clears the pending flag and queues a read of the same characteristic, unless one is
            // already queued, so local state is refreshed from the lamp after each write. The same
            // call starts the next request.
            updateData(characteristic, false);
        }
    }

    /**
     * The substring tests run in the order power, time, code, timer, so a UUID that holds more
     * than one id is classed by its first match; any other UUID is UNKNOW.
     */
    private static CharacteristicType checkCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().toString().toUpperCase().contains(POWER_UUID)) {
            return CharacteristicType.POWER;
        } else if (characteristic.getUuid().toString().toUpperCase().contains(TIME_UUID)) {
            return CharacteristicType.TIME;
        } else if (characteristic.getUuid().toString().toUpperCase().contains(CODE_UUID)) {
            return CharacteristicType.CODE;
        } else if (characteristic.getUuid().toString().toUpperCase().contains(TIMER_UUID)) {
            return CharacteristicType.TIMER;
        } else {
            return CharacteristicType.UNKNOW;
        }
    }

}
