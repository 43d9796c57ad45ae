package com.torsavo.streetlamp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavo.streetlamp.MainActivity;
import com.torsavo.streetlamp.R;
import com.torsavo.streetlamp.view.DeviceListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/**
 * The README's start, not part of the test suite: runs MainActivity in Robolectric with two
 * stand-in lamps in range, selects the first lamp and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // As a phone beside the lamps: the app and the lamp take a timer's hour in GMT+8.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        StandInLamp porch = new StandInLamp(RuntimeEnvironment.getApplication(), "00:11:22:33:44:01", "0000");
        StandInLamp gate = new StandInLamp(RuntimeEnvironment.getApplication(), "00:11:22:33:44:02", "0000");
        // What the lamps were set to before: one is on with a timer at 07:30, ON, Mon and Fri; the
        // other is off with a timer at 22:05, OFF, Sun and Sat.
        porch.receive(StandInLamp.POWER, new byte[] {1});
        porch.receive(StandInLamp.TIMERS, new byte[] {0, (byte) 0xA2, 7, 30, 0x03});
        gate.receive(StandInLamp.TIMERS, new byte[] {0, 0x41, 22, 5, 0x03});

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DeviceListView lamps = (DeviceListView) activity.findViewById(R.id.device_list);
        System.out.println("Lamps listed: " + lamps.getChildCount());
        lamps.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The scan gives no order, so the first cell is either lamp.
        System.out.println("Selected the first lamp listed, the stand-in at "
                + (porch.isConnected() ? "00:11:22:33:44:01" : "00:11:22:33:44:02") + ":");
        print(activity.findViewById(R.id.device_panel), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            System.out.println(indent + "Timers: " + adapter.getCount());
            for (int i = 0; i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            StringBuilder row = new StringBuilder();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && !(child instanceof Button)
                        && child.getVisibility() == View.VISIBLE) {
                    row.append(((TextView) child).getText()).append(' ');
                } else if (child instanceof CompoundButton) {
                    row.append(((CompoundButton) child).isChecked() ? "[enabled] " : "[disabled] ");
                } else {
                    print(child, indent);
                }
            }
            if (row.length() > 0) {
                System.out.println(indent + row.toString().trim());
            }
        }
    }
}
