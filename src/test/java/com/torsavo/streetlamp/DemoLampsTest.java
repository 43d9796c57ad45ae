/*
 * Starts MainActivity with Bluetooth unsupported and waits for the demo lamps. It then selects
 * one, switches its power and removes its only timer, checking the screen after each step.
 */
package com.torsavo.streetlamp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavo.streetlamp.service.DeviceDiscoverService;
import com.torsavo.streetlamp.view.DeviceListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * On a phone without Bluetooth the app shows FakeDiscoverService's demo lamps.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLampsTest {

    @Test
    public void aPhoneWithoutBluetoothShowsTheSixDemoLamps() throws InterruptedException {
        // Clears the shared discovery service, so this run builds one for the Bluetooth state set
        // next.
        DeviceDiscoverService.mInstance = null;
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DeviceListView lamps = (DeviceListView) activity.findViewById(R.id.device_list);
        // One demo lamp a second.
        for (int i = 0; i < 200 && lamps.getChildCount() < 6; i++) {
            // Waits at most 200 × 100 ms, 20 seconds, leaving once six cells exist; each round
            // idles the main looper so that discoveries posted to it reach the list.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(6, lamps.getChildCount());

        // Cell 1 is the second demo lamp found.
        lamps.getChildAt(1).performClick();
        assertEquals("inverter", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        // No code dialog is answered: the demo lamp switches on the first press.
        activity.findViewById(R.id.btn_power).performClick();
        assertEquals("Power: ON", ((TextView) activity.findViewById(R.id.power_state)).getText().toString());

        ListView timers = (ListView) activity.findViewById(R.id.timer_list);
        assertEquals(1, timers.getAdapter().getCount());
        // The listener reads only the position, so a null view and id do.
        timers.getOnItemLongClickListener().onItemLongClick(timers, null, 0, 0);
        assertEquals(0, timers.getAdapter().getCount());
    }
}
