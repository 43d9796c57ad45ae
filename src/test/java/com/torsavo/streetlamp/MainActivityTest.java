/*
 * Each test builds StandInLamp objects before the activity starts, since each queues its scan
 * result when constructed. It then drives MainActivity through its views and dialogs and checks
 * what each lamp kept. GATT callbacks are posted to the main looper, so idle() runs after each
 * action and before asserting. Timer records are five bytes: slot, flags with power in bit 7 and
 * SUN to SAT in bits 6 to 0, hour, minute and state; a state without 0x02 clears the slot.
 */
package com.torsavo.streetlamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torsavo.streetlamp.device.Device;
import com.torsavo.streetlamp.device.Timer;
import com.torsavo.streetlamp.service.DeviceDiscoverService;
import com.torsavo.streetlamp.stubs.StandInLamp;
import com.torsavo.streetlamp.view.Checkbox;
import com.torsavo.streetlamp.view.DeviceListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * What MainActivity does, each case run through the app's own classes against stand-in lamps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two addresses let gatt() tell the lamps' clients apart; listsEachLamp reuses FIRST to report
     * one lamp twice.
     */
    private static final String FIRST = "00:11:22:33:44:01";
    private static final String SECOND = "00:11:22:33:44:02";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private StandInLamp mFirst;

    @Before
    public void setUp() {
        // Clearing the static mInstance keeps an earlier test's service, and the lamps it found,
        // out of this one.
        DeviceDiscoverService.mInstance = null;
        // The app and the lamp take a timer's hour in GMT+8: a phone beside the lamp.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        // Built before any activity, so its scan result is waiting when discovery starts; its code
        // is 1234.
        mFirst = new StandInLamp(mContext, FIRST, "1234");
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault is process-wide, so the zone setUp replaced is restored for later
        // tests.
        TimeZone.setDefault(mTimeZone);
    }

    private static void idle() {
        // Runs what StandInLamp's Link has posted, delivering the GATT callbacks; asserting before
        // this sees the state from before the action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The app's latest GATT client for the lamp at address. */
    private BluetoothGatt gatt(String address) {
        // An address can collect several clients over a test; the last is the one from the app's
        // latest connection.
        List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(address)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private static MainActivity selectFirst() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Cell 0 is mFirst only where it is the only lamp; selectingAnotherLamp works out which
        // lamp this picked.
        lamps(activity).getChildAt(0).performClick();
        idle();
        return activity;
    }

    private static DeviceListView lamps(Activity activity) {
        return (DeviceListView) activity.findViewById(R.id.device_list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView timers(Activity activity) {
        return (ListView) activity.findViewById(R.id.timer_list);
    }

    private static View timerRow(Activity activity, int position) {
        ListView list = timers(activity);
        return list.getAdapter().getView(position, null, list);
    }

    private static void answerDialog(String input) {
        // The dialog the last action opened; the assert fails if none is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(input);
        // Confirming runs the OnConfirmCallback, and idle lets the writes it starts reach the
        // lamp.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static byte[] record(int slot, int flags, int hour, int minute, int state) {
        return new byte[] {(byte) slot, (byte) flags, (byte) hour, (byte) minute, (byte) state};
    }

    @Test
    public void listsEachLampOnceThoughTheScanReportsItAgain() {
        new StandInLamp(mContext, SECOND, "0000");
        // Reports FIRST a second time; lamps are keyed by address, so this adds no cell.
        new StandInLamp(mContext, FIRST, "1234");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, lamps(activity).getChildCount());
    }

    @Test
    public void theAppClosesWhileBluetoothIsOff() {
        // There is no assertion: the test passes when create through destroy throws nothing.
        shadowOf(adapter()).setEnabled(false);
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        // No scanner and no scan: closing must not stop one.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void selectingALampConnectsItAndShowsItsState() {
        // Set before connecting, so the app's first read of 3A01 returns 1.
        mFirst.receive(StandInLamp.POWER, new byte[] {1});
        // 07:30, power on, MON and FRI, enabled.
        mFirst.receive(StandInLamp.TIMERS, record(0, 0xA2, 7, 30, 0x03));
        MainActivity activity = selectFirst();

        assertTrue(mFirst.isConnected());
        // The name the lamp advertises.
        assertEquals("APP INVERTER", text(activity, R.id.device_name));
        assertEquals("Power: ON", text(activity, R.id.power_state));
        assertEquals(1, timers(activity).getAdapter().getCount());
        View row = timerRow(activity, 0);
        // StandInLamp answers with the days shifted up one bit and power in bit 0; the row shows
        // the timer as written, 07:30 with power ON.
        assertEquals("07:30", ((TextView) row.findViewById(R.id.text_time)).getText().toString());
        assertEquals("ON", ((TextView) row.findViewById(R.id.text_power)).getText().toString());
        // 0xA2 sets bits 5 and 1, MON and FRI, so those marks show, while SUN, bit 6, stays gone.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_mon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_fri).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_sun).getVisibility());
    }

    @Test
    public void selectingAnotherLampLetsTheFirstGo() {
        StandInLamp second = new StandInLamp(mContext, SECOND, "0000");
        MainActivity activity = selectFirst();
        // The scan gives no order: the first cell is either lamp.
        StandInLamp selected = mFirst.isConnected() ? mFirst : second;
        StandInLamp other = selected == mFirst ? second : mFirst;
        // Selecting one lamp connects only that lamp.
        assertFalse(other.isConnected());
        lamps(activity).getChildAt(1).performClick();
        idle();

        assertFalse(selected.isConnected());
        // onDeviceSelected hands the old lamp to disconnectDevice, which leaves its client closed.
        assertTrue(shadowOf(gatt(selected == mFirst ? FIRST : SECOND)).isClosed());
        assertTrue(other.isConnected());
    }

    @Test
    public void aLampThatDropsMidRequestAnswersAgainOnReconnect() {
        MainActivity activity = selectFirst();
        BluetoothGatt gatt = gatt(FIRST);
        // The link drops under the power write, which gets no answer.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        activity.findViewById(R.id.btn_power).performClick();
        // The saved code is still wrong, so the first press asks for it; the retry after
        // confirming is the write that goes unanswered.
        answerDialog("1234");
        // The drop comes while that write is still open.
        shadowOf(gatt).notifyDisconnection(FIRST);
        idle();
        // The lamp comes back, and the client connects again as autoConnect does.
        shadowOf(gatt).setWriteCharacteristicResult(0);
        gatt.connect();
        idle();

        // No dialog this time: the code saved before the drop is sent, and power reaching 1 shows
        // the open write did not block this one.
        activity.findViewById(R.id.btn_power).performClick();
        idle();
        assertEquals(1, mFirst.getPower());
    }

    @Test
    public void aCharacteristicOfNoKnownTypeHoldsUpNoRequest() {
        MainActivity activity = selectFirst();
        BluetoothGatt gatt = gatt(FIRST);
        // Found again after a drop, the lamp offers one characteristic more.
        gatt.getService(StandInLamp.SERVICE).addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("00003a05-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        // The added characteristic's value stays null, so, as StandInLamp notes, a read of it is
        // never answered; the power write after reconnecting must still go through.
        shadowOf(gatt).notifyDisconnection(FIRST);
        idle();
        gatt.connect();
        idle();

        activity.findViewById(R.id.btn_power).performClick();
        // The saved code is still wrong, so this first press asks for it.
        answerDialog("1234");
        assertEquals(1, mFirst.getPower());
    }

    @Test
    public void closingTheAppLetsTheLampGoAndTheNextStartTakesItBack() {
        // A controller keeps hold of this activity so it can be destroyed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        lamps(controller.get()).getChildAt(0).performClick();
        idle();
        assertTrue(mFirst.isConnected());

        // Destroying the only activity brings LifeCycleCallbacks' count to zero, which disconnects
        // the lamp Device handed it.
        controller.pause().stop().destroy();
        idle();
        assertFalse(mFirst.isConnected());

        // Remembered as set up, the lamp is selected and connected as soon as it is found.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        assertTrue(mFirst.isConnected());
        // Only showDevice makes the panel visible, so this proves the lamp was selected without a
        // tap.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_panel).getVisibility());
    }

    @Test
    public void switchingPowerAsksForTheCodeWhereTheSavedOneIsWrong() {
        MainActivity activity = selectFirst();
        // The app's saved code is not 1234 yet, so switchPowerState fails and the power stays 0.
        activity.findViewById(R.id.btn_power).performClick();
        idle();
        assertEquals(0, mFirst.getPower());

        // Confirming saves 1234 and retries; the label can change only through the redraw
        // onDataChangeListener posts.
        answerDialog("1234");
        assertEquals(1, mFirst.getPower());
        assertEquals("Power: ON", text(activity, R.id.power_state));

        // The right code is saved: the next switch needs no dialog.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btn_power).performClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Toggled back from 1.
        assertEquals(0, mFirst.getPower());
    }

    @Test
    public void aNewNameStaysWithTheLamp() {
        MainActivity activity = selectFirst();
        activity.findViewById(R.id.device_name).performClick();
        answerDialog("Porch");

        assertEquals("Porch", text(activity, R.id.device_name));
        // A new Device for the same address reads the name back, so the name outlives the Device
        // the activity holds.
        assertEquals("Porch", new Device(mContext, adapter().getRemoteDevice(FIRST)).getName());
    }

    @Test
    public void changingTheCodeWritesItToTheLamp() {
        MainActivity activity = selectFirst();
        activity.findViewById(R.id.btn_code).performClick();
        // btn_code goes through setDeviceCode, which writes 3A02 on the lamp.
        answerDialog("4321");

        assertEquals("4321", mFirst.getCode());
    }

    @Test
    public void aCodeChangedWhileTheLinkIsDownReachesTheLampOnReconnect() {
        MainActivity activity = selectFirst();
        BluetoothGatt gatt = gatt(FIRST);
        shadowOf(gatt).notifyDisconnection(FIRST);
        idle();
        // The code is changed while the lamp is down.
        activity.findViewById(R.id.btn_code).performClick();
        answerDialog("4321");
        // The code waits for the lamp to come back.
        gatt.connect();
        idle();

        assertEquals("4321", mFirst.getCode());
    }

    @Test
    public void aPickedImageBecomesTheLampsIcon() throws Exception {
        MainActivity activity = selectFirst();
        activity.findViewById(R.id.device_icon).performClick();
        // The icon click started the picker for a result; its intent is kept to answer it below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A real 40 × 30 PNG in the cache directory gives BitmapFactory something to decode.
        File file = new File(mContext.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering with the same intent matches the request to REQUEST_ICON.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The first child of the first cell is its icon, which updateView refreshes after setIcon.
        ImageView cell = (ImageView) ((ViewGroup) lamps(activity).getChildAt(0)).getChildAt(0);
        assertEquals(480, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void switchingATimerOffWritesItsSlot() {
        mFirst.receive(StandInLamp.TIMERS, record(0, 0xA2, 7, 30, 0x03));
        MainActivity activity = selectFirst();
        ((Switch) timerRow(activity, 0).findViewById(R.id.timer_enable)).performClick();
        idle();

        // Switching off drops bit 0x01 of the state and keeps 0x02, so the lamp keeps the record:
        // 0x03 becomes 0x02.
        assertArrayEquals(record(0, 0xA2, 7, 30, 0x02), mFirst.getTimer(0));
    }

    @Test
    public void removingATimerMovesTheLaterOnesDown() {
        mFirst.receive(StandInLamp.TIMERS, record(0, 0xA2, 7, 30, 0x03));
        mFirst.receive(StandInLamp.TIMERS, record(1, 0x41, 22, 5, 0x03));
        MainActivity activity = selectFirst();
        ListView list = timers(activity);
        // Long-clicking row 0 removes the 07:30 timer.
        list.getOnItemLongClickListener().onItemLongClick(list, timerRow(activity, 0), 0, 0);
        idle();

        // The later timer, 0x41, is SUN and SAT with power off; it now sits in slot 0 with its
        // slot byte rewritten to 0.
        assertArrayEquals(record(0, 0x41, 22, 5, 0x03), mFirst.getTimer(0));
        // Null means slot 1 got a write whose state lacked 0x02, which clears it.
        assertNull(mFirst.getTimer(1));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void anAddedTimerGoesToTheNextSlot() {
        // Slot 0 is taken, so the new timer should go to slot 1.
        mFirst.receive(StandInLamp.TIMERS, record(0, 0xA2, 7, 30, 0x03));
        MainActivity activity = selectFirst();
        activity.findViewById(R.id.btn_add_timer).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Built from the intent MainActivity started, as the system would build it.
        TimerSettingActivity setting = Robolectric.buildActivity(TimerSettingActivity.class, add).setup().get();
        idle();
        TimePicker picker = (TimePicker) setting.findViewById(R.id.timePicker);
        picker.setHour(18);
        picker.setMinute(45);
        // btn_off sets the timer's power to off.
        setting.findViewById(R.id.btn_off).performClick();
        // RepeatFragment starts with every day; unticking Wednesday takes it off the timer.
        Checkbox wednesday = (Checkbox) setting.findViewById(R.id.check_wed);
        assertTrue(wednesday.isChecked());
        wednesday.performClick();
        setting.findViewById(R.id.btn_confirm).performClick();
        // Confirm set the result and called finish.
        assertTrue(setting.isFinishing());

        // The Timer crosses to MainActivity in a parcel, as between the activities on a phone.
        Parcel parcel = Parcel.obtain();
        // A round trip through a Parcel takes the Timer through its Parcelable code, so
        // MainActivity gets a rebuilt Timer, not the same object.
        shadowOf(setting).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        // The rebuilt extras need Timer's class loader for getParcelableExtra to recreate it.
        result.setExtrasClassLoader(Timer.class.getClassLoader());
        // Answering with the add intent matches REQUEST_TIMER in onActivityResult.
        shadowOf(activity).receiveResult(add, shadowOf(setting).getResultCode(), result);
        // The flags expected below, 0x77, are 0x7F for SUN to SAT less WED's 0x08, with bit 7
        // clear for power off.
        idle();
        // Power off, every day but WED (bit 3), enabled.
        assertArrayEquals(record(1, 0x77, 18, 45, 0x03), mFirst.getTimer(1));
        assertEquals(2, timers(activity).getAdapter().getCount());
        assertEquals("18:45", ((TextView) timerRow(activity, 1).findViewById(R.id.text_time)).getText().toString());
    }
}
