/*
 * Discovery callbacks fill mDevices, one entry per key, and each change is pushed to
 * DeviceListView as a fresh list. Choosing a cell comes back through onDeviceSelected, which moves
 * the data-change listener and the connection to the new lamp. Each change the lamp reports is
 * redrawn on the UI thread by showDevice. The panel's controls either open a dialog that writes
 * through mSelected, or start an activity whose result onActivityResult applies to the selected
 * lamp. Disconnecting on exit is left to LifeCycleCallbacks.
 */
package com.torsavo.streetlamp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavo.streetlamp.adapter.TimerListAdapter;
import com.torsavo.streetlamp.device.DataModule;
import com.torsavo.streetlamp.device.Device;
import com.torsavo.streetlamp.device.OnDataChangeListener;
import com.torsavo.streetlamp.device.Timer;
import com.torsavo.streetlamp.service.DeviceDiscoverService;
import com.torsavo.streetlamp.utillity.DialogFactory;
import com.torsavo.streetlamp.view.DeviceListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The launcher. Lists the lamps that the discover service finds, connects the selected one and
 * shows its name, power state and timers, with the controls that change them.
 */
public class MainActivity extends Activity implements DeviceDiscoverService.DiscoverCallback,
        DeviceListView.DeviceSelectedListener, OnDataChangeListener, View.OnClickListener {

    /**
     * The two request codes let onActivityResult tell the image picker's result from the timer
     * editor's, since both arrive in one callback.
     */
    private static final int REQUEST_ICON = 1;
    private static final int REQUEST_TIMER = 2;

    private DeviceDiscoverService mDiscoverService;
    /**
     * One Device per lamp, keyed by its BLE address, or by its id when it has none.
     */
    private Map<String, Device> mDevices = new LinkedHashMap<>();
    /**
     * Null until the first selection. The panel's handlers below read it as set: showDevice is
     * what makes that panel visible.
     */
    private Device mSelected;

    private DeviceListView mDeviceListView;
    private View mDevicePanel;
    private ImageView mIconView;
    private TextView mNameView;
    private TextView mPowerView;
    private ListView mTimerList;
    /**
     * Rebuilt on each new selection over that lamp's own timer list, so notifyDataSetChanged after
     * addTimer or removeTimer shows the change.
     */
    private TimerListAdapter mTimerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDeviceListView = (DeviceListView) findViewById(R.id.device_list);
        mDeviceListView.setDeviceSelectedListener(this);
        mDevicePanel = findViewById(R.id.device_panel);
        mIconView = (ImageView) findViewById(R.id.device_icon);
        mIconView.setOnClickListener(this);
        mNameView = (TextView) findViewById(R.id.device_name);
        mNameView.setOnClickListener(this);
        mPowerView = (TextView) findViewById(R.id.power_state);
        findViewById(R.id.btn_power).setOnClickListener(this);
        findViewById(R.id.btn_code).setOnClickListener(this);
        findViewById(R.id.btn_add_timer).setOnClickListener(this);
        mTimerList = (ListView) findViewById(R.id.timer_list);
        // Position indexes getTimers(), the same list the adapter was built on, so the row and the
        // removed timer match; returning true consumes the long click.
        mTimerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mSelected.removeTimer(mSelected.getTimers().get(position));
                mTimerAdapter.notifyDataSetChanged();
                return true;
            }
        });

        mDiscoverService = DeviceDiscoverService.getDiscoverService(this);
        // Started last, so mDeviceListView and its listener are in place before any discovery
        // callback uses them.
        mDiscoverService.startDiscover(this);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed so later lamp callbacks do not redraw a destroyed screen; the
        // lamp itself is disconnected by LifeCycleCallbacks once the last activity is gone.
        mDiscoverService.stopDiscover();
        if (mSelected != null) {
            mSelected.removeDataChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDeviceDiscover(Device device) {
        // A lamp the scan reports twice gives the same address both times, so the second report
        // returns below and the list keeps one cell.
        String key = device.getBLEDevice() != null ? device.getBLEDevice().getAddress() : device.getId();
        if (mDevices.containsKey(key)) {
            return;
        }
        mDevices.put(key, device);
        // LinkedHashMap keeps insertion order, so cells stay in the order lamps were first found.
        mDeviceListView.setDevices(new ArrayList<>(mDevices.values()));
        // A lamp for which isSetting holds is selected at once; as the restart test in
        // MainActivityTest shows, it is connected without a tap.
        if (device.isSetting()) {
            mDeviceListView.select(device);
        }
    }

    @Override
    public void onDiscoverFinish() {
    }

    @Override
    public void onDeviceDisconnect(Device device) {
    }

    /**
     * Connects a newly selected lamp and lets the one selected before go. DeviceListView also
     * calls this again for the selected lamp when the list is rebuilt: that only shows it again.
     */
    @Override
    public void onDeviceSelected(Device device) {
        // Reselecting the current lamp skips the reconnect and only redraws.
        if (device != mSelected) {
            if (mSelected != null) {
                // The listener goes before the disconnect, so a late callback from the old lamp
                // cannot redraw the panel with the new one's state.
                mSelected.removeDataChangeListener(this);
                mDiscoverService.disconnectDevice(mSelected);
            }
            mSelected = device;
            mTimerAdapter = new TimerListAdapter(device, device.getTimers());
            mTimerList.setAdapter(mTimerAdapter);
            device.addDataChangeListener(this);
            mDiscoverService.setCurrentConnected(device);
            mDiscoverService.connectToDevice(device);
        }
        showDevice();
    }

    /**
     * GATT callbacks come on another thread, so the screen follows them on the UI thread.
     */
    @Override
    public void onDataChangeListener(DataModule data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The DataModule is not read: every change redraws the whole panel.
                showDevice();
            }
        });
    }

    /**
     * Needs mSelected and mTimerAdapter both set, which onDeviceSelected does before its first
     * call and before registering the listener that calls it again.
     */
    private void showDevice() {
        mDevicePanel.setVisibility(View.VISIBLE);
        mIconView.setImageBitmap(mSelected.getIcon());
        mNameView.setText(mSelected.getName());
        mPowerView.setText(mSelected.getPowerState() ? R.string.power_on : R.string.power_off);
        mTimerAdapter.notifyDataSetChanged();
    }

    /**
     * Where the saved code is not the lamp's, asks for the code, saves it and tries again.
     */
    private void switchPower() {
        // With a wrong saved code, switchPowerState returns false and the dialog opens; confirming
        // "1234" saves it with setCode and calls this again, which then succeeds. Each wrong
        // answer opens the dialog once more.
        if (!mSelected.switchPowerState()) {
            DialogFactory.showCodeEditDialog(this, new DialogFactory.OnConfirmCallback() {
                @Override
                public void onConfirm(String input) {
                    mSelected.setCode(input);
                    switchPower();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.device_icon:
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any image type is offered; the picked URI comes back under REQUEST_ICON.
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_ICON);
            break;
        case R.id.device_name:
            DialogFactory.showNameEditDialog(this, new DialogFactory.OnConfirmCallback() {
                @Override
                public void onConfirm(String input) {
                    mSelected.setName(input);
                }
            });
            break;
        case R.id.btn_power:
            switchPower();
            break;
        case R.id.btn_code:
            DialogFactory.showCodeEditDialog(this, new DialogFactory.OnConfirmCallback() {
                @Override
                public void onConfirm(String input) {
                    // Unlike setCode in switchPower, which saves the code the app sends,
                    // setDeviceCode changes the lamp's own code, as
                    // changingTheCodeWritesItToTheLamp checks.
                    mSelected.setDeviceCode(input);
                }
            });
            break;
        case R.id.btn_add_timer:
            startActivityForResult(new Intent(this, TimerSettingActivity.class), REQUEST_TIMER);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or editor, or a result with no lamp selected, changes nothing.
        if (resultCode != RESULT_OK || mSelected == null) {
            return;
        }
        if (requestCode == REQUEST_ICON) {
            // try-with-resources closes the stream; on an IOException the icon stays as it was.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                mSelected.setIcon(BitmapFactory.decodeStream(in));
                // Refreshes the lamp's cell in the list, which showDevice does not touch.
                mDeviceListView.updateView(mSelected);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_TIMER) {
            // TimerSettingActivity puts the Timer under EXTRA_TIMER as a Parcelable.
            Timer timer = data.getParcelableExtra(TimerSettingActivity.EXTRA_TIMER);
            mSelected.addTimer(timer, true);
            mTimerAdapter.notifyDataSetChanged();
        }
    }
}
