/*
 * Binds a device's timer list to list rows. Each row shows a timer's time, its on/off action and
 * its repeat days, and its switch enables or disables that timer through Device.setTimerState.
 * That call updates the timer, sends it to the lamp when connected and notifies listeners.
 */
package com.torsavo.streetlamp.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.torsavo.streetlamp.R;
import com.torsavo.streetlamp.device.Device;
import com.torsavo.streetlamp.device.Timer;

import java.text.SimpleDateFormat;
import java.util.List;

public class TimerListAdapter extends BaseAdapter {

    /**
     * Receives the enable changes made through each row's switch.
     */
    private Device mDevice;
    /**
     * The same list object the caller passed in; the adapter keeps no copy of its own.
     */
    private List<Timer> mTimerList;

    public TimerListAdapter(Device device, List<Timer> timers) {
        mDevice = device;
        mTimerList = timers;
    }

    @Override
    public int getCount() {
        return mTimerList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTimerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when timers are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Timer timer = mTimerList.get(position);
        View view = View.inflate(parent.getContext(), R.layout.timer_list_item, null);
        Switch enable_switch = (Switch) view.findViewById(R.id.timer_enable);
        enable_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener is attached before the setChecked call below, so that first call
                // fires it too; this check keeps it from sending the unchanged state back to the
                // lamp.
                if (isChecked != timer.isEnable()) {
                    mDevice.setTimerState(timer, isChecked, true);
                }
            }
        });
        enable_switch.setChecked(timer.isEnable());

        TextView timer_view = (TextView) view.findViewById(R.id.text_time);
        // The pattern kk gives hours 1 to 24, so a timer at 00:30 is shown as 24:30.
        SimpleDateFormat format = new SimpleDateFormat("kk:mm");
        timer_view.setText(format.format(timer.getTime()));
        TextView power_view = (TextView) view.findViewById(R.id.text_power);
        String power_text = timer.getPower() ? "ON" : "OFF";
        power_view.setText(power_text);

        // Only the repeat days are made visible; the other day markers keep the visibility set in
        // the layout.
        for (Timer.Weekday weekday : timer.getRepeat()) {
            View item = null;
            switch (weekday) {
            case SUN:
                item = view.findViewById(R.id.item_sun);
                break;
            case MON:
                item = view.findViewById(R.id.item_mon);
                break;
            case TUE:
                item = view.findViewById(R.id.item_tue);
                break;
            case WED:
                item = view.findViewById(R.id.item_wed);
                break;
            case THU:
                item = view.findViewById(R.id.item_thu);
                break;
            case FRI:
                item = view.findViewById(R.id.item_fri);
                break;
            case SAT:
                item = view.findViewById(R.id.item_sat);
                break;
            default:
                break;
            }
            item.setVisibility(View.VISIBLE);
        }
        return view;
    }

}
