/*
 * Shows seven weekday checkboxes and keeps a Timer's repeat days in step with them. onCreateView
 * inflates the layout, registers this fragment as each box's listener and maps each box to its
 * weekday. onCheckedChanged then adds or removes that weekday on the timer. setTimer must be
 * called before any box changes, since every change is applied to the timer.
 */
package com.torsavo.streetlamp.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavo.streetlamp.R;
import com.torsavo.streetlamp.device.Timer;

import java.util.HashMap;
import java.util.Map;

public class RepeatFragment extends Fragment implements Checkbox.OnCheckedChangeListener {

	/**
	 * Rebuilt on each onCreateView; a changed box's weekday is looked up here.
	 */
	private Map<Checkbox, Timer.Weekday> mCheckboxMap;
	private Timer mTimer;
	/**
	 * Set after the first onResume so the all-checked default is applied only once per fragment
	 * instance rather than on every resume.
	 */
	private boolean isInit = false;
	
	
	@Override
	public void onCheckedChanged(Checkbox buttonView, boolean isChecked) {
		if(isChecked) {
			// Checking adds the box's weekday to the timer; unchecking removes it again.
			mTimer.addRepeat(mCheckboxMap.get(buttonView));
		}
		else {
			mTimer.removeRepeat(mCheckboxMap.get(buttonView));
		}
		
	}

	public void setTimer(Timer timer) {
		mTimer = timer;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.repeat_list, container, false);
		
		mCheckboxMap = new HashMap<Checkbox, Timer.Weekday>();
		
		Checkbox checkbox = null;
		checkbox = (Checkbox)rootView.findViewById(R.id.check_sun);
		checkbox.setOnCheckedChangeListener(this);
		mCheckboxMap.put(checkbox, Timer.Weekday.SUN);

		checkbox = (Checkbox)rootView.findViewById(R.id.check_mon);
		checkbox.setOnCheckedChangeListener(this);
		mCheckboxMap.put(checkbox, Timer.Weekday.MON);
		
		checkbox = (Checkbox)rootView.findViewById(R.id.check_tue);
		checkbox.setOnCheckedChangeListener(this);
		mCheckboxMap.put(checkbox, Timer.Weekday.TUE);
		
		checkbox = (Checkbox)rootView.findViewById(R.id.check_wed);
		checkbox.setOnCheckedChangeListener(this);
		mCheckboxMap.put(checkbox, Timer.Weekday.WED);
		
		checkbox = (Checkbox)rootView.findViewById(R.id.check_thu);
		checkbox.setOnCheckedChangeListener(this);
		mCheckboxMap.put(checkbox, Timer.Weekday.THU);
		
		checkbox = (Checkbox)rootView.findViewById(R.id.check_fri);
		checkbox.setOnCheckedChangeListener(this);
		mCheckboxMap.put(checkbox, Timer.Weekday.FRI);
		
		checkbox = (Checkbox)rootView.findViewById(R.id.check_sat);
		checkbox.setOnCheckedChangeListener(this);
		mCheckboxMap.put(checkbox, Timer.Weekday.SAT);

		return rootView;
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		if(!isInit) {
			// Every weekday box starts checked.
			for(Checkbox checkbox:mCheckboxMap.keySet()) {
				checkbox.setChecked(true);
			}
			isInit = true;
		}
	}
}
