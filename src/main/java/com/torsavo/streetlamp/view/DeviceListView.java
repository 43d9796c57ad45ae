/*
 * Shows each device as a 150-by-150 icon tile in this layout and keeps a map from device to tile.
 * setDevices rebuilds all tiles, a tap on a tile calls select, and updateView refreshes one tile's
 * icon. select paints the chosen tile black, clears the rest and reports the device to the
 * listener, but does nothing until setDeviceSelectedListener has been called.
 */
package com.torsavo.streetlamp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torsavo.streetlamp.device.Device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Display list of all devices
 */
public class DeviceListView extends LinearLayout {

    public static interface DeviceSelectedListener {
        public void onDeviceSelected(Device data);
    }

    @SuppressWarnings("unused")
    private static final int IMAGE_ID = 0x12;

    /**
     * Lets select and updateView find a device's tile, so lookups depend on Device's equals and
     * hashCode.
     */
    private Map<Device, ViewGroup> mListItems = new HashMap<Device, ViewGroup>();

    /**
     * Last selected device, kept across setDevices so the highlight survives a rebuild.
     */
    private Device mSelected;
    private DeviceSelectedListener mDeviceSelectedListener;

    public DeviceListView(Context context) {
        this(context, null);
    }

    public DeviceListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // consume move events on the list
    public DeviceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true swallows drags on the list, while false leaves down, up and other
                // actions to normal handling.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Select an item on the list
     * @param device Device object to be selected
     */
    public void select(Device device) {
        if (mDeviceSelectedListener != null) {
            mSelected = device;
            for (View view : mListItems.values()) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            // The device must already have a tile from setDevices, since its tile is fetched from
            // the map here.
            mListItems.get(device).setBackgroundColor(Color.BLACK);
            mDeviceSelectedListener.onDeviceSelected(device);
        }
    }

    public void setDevices(List<Device> devices) {
        // Views and map are cleared together so no tile from an earlier list stays reachable.
        removeAllViewsInLayout();
        mListItems.clear();
        for (Device device : devices) {
            RelativeLayout root = new RelativeLayout(this.getContext());
            ImageView view = new ImageView(this.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            params.setMargins(15, 15, 15, 15);
            root.addView(view, params);
            view.setImageBitmap(device.getIcon());
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams l_params = new LinearLayout.LayoutParams(150, 150);
            l_params.gravity = Gravity.CENTER_VERTICAL;
            root.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    select(device);
                }
            });
            mListItems.put(device, root);
            // A rebuilt list that holds the previous selection selects it again, which also calls
            // the listener once more.
            if (device.equals(mSelected)) {
                select(mSelected);
            }
            this.addView(root, l_params);
        }
    }

    public void setDeviceSelectedListener(DeviceSelectedListener listener) {
        mDeviceSelectedListener = listener;
    }

    public void updateView(Device data) {
        ViewGroup layout = mListItems.get(data);
        // The icon is the tile's only child, added first in setDevices.
        ImageView image = (ImageView) layout.getChildAt(0);
        image.setImageBitmap(data.getIcon());
    }
}
