/*
 * Lets the user pick a time of day and an on or off state for a Timer. The 24-hour picker's
 * listener writes each new time straight to the timer. The on and off text buttons restyle
 * themselves as a pair and set the timer's power. setTimer must be called before the picker or
 * buttons are used.
 */
package com.torsavo.streetlamp.view;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torsavo.streetlamp.R;
import com.torsavo.streetlamp.device.Timer;

import java.util.Calendar;
import java.util.Date;

public class TimerSettingFragment extends Fragment implements View.OnClickListener {

	private TextView mButtonOn;
	private TextView mButtonOff;
	private TimePicker mTimerPicker;
	private Timer mTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		View rootView = inflater.inflate(R.layout.time_setting, container,
				false);
		mTimerPicker = (TimePicker) rootView.findViewById(R.id.timePicker);
		mTimerPicker.setIs24HourView(true);
		mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				Calendar calendar = Calendar.getInstance();
				// Only hour and minute matter: year 0, month 0 and day 0 are filler, and seconds
				// and milliseconds stay at the current time, so picking 18:30 gives a Date whose
				// time of day is 18:30.
				calendar.set(0, 0, 0, hourOfDay, minute);
				Log.d("test", " time " + calendar.getTime());
				mTimer.setTime(calendar.getTime());
			}
		});
		
		mButtonOn = (TextView) rootView.findViewById(R.id.btn_on);
		mButtonOn.setOnClickListener(this);
		mButtonOff = (TextView) rootView.findViewById(R.id.btn_off);
		mButtonOff.setOnClickListener(this);
		return rootView;
	}

	/**
	 * Reads the picker the same way the time listener does, without touching the timer.
	 */
	public Date getDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(0, 0, 0, mTimerPicker.getCurrentHour(),
				mTimerPicker.getCurrentMinute());
		return calendar.getTime();
	}

	public void setTimer(Timer timer) {
		mTimer = timer;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The pressed button gets the selected style and the other goes back to normal, so exactly
		// one looks active.
		case R.id.btn_on:
			mButtonOff.setTextAppearance(getActivity(), R.style.normalText);
			mButtonOn.setTextAppearance(getActivity(), R.style.selectedText);
			mTimer.setPower(true);
			break;
		case R.id.btn_off:
			mButtonOn.setTextAppearance(getActivity(), R.style.normalText);
			mButtonOff.setTextAppearance(getActivity(), R.style.selectedText);
			mTimer.setPower(false);
			break;
		}

	}
}
