/*
 * Both fragments get the same Timer, so the days RepeatFragment sets land on mTimer directly,
 * while the time is copied from TimerSettingFragment only on confirm. The finished Timer goes back
 * as a Parcelable extra in the result intent.
 */
package com.torsavo.streetlamp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torsavo.streetlamp.device.Timer;
import com.torsavo.streetlamp.view.RepeatFragment;
import com.torsavo.streetlamp.view.TimerSettingFragment;

import java.util.Date;

/**
 * Edits one new Timer in TimerSettingFragment (time, ON/OFF) and RepeatFragment (weekdays), and
 * on confirm hands it back to MainActivity under EXTRA_TIMER.
 */
public class TimerSettingActivity extends Activity implements View.OnClickListener {

    public static final String EXTRA_TIMER = "timer";

    private Timer mTimer;
    private TimerSettingFragment mTimerSettingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_setting);
        // Starts at the current time; its hour and minute are replaced on confirm.
        mTimer = new Timer(new Date(), true);
        mTimerSettingFragment = new TimerSettingFragment();
        mTimerSettingFragment.setTimer(mTimer);
        RepeatFragment repeatFragment = new RepeatFragment();
        repeatFragment.setTimer(mTimer);
        getFragmentManager().beginTransaction()
                .add(R.id.time_container, mTimerSettingFragment)
                .add(R.id.repeat_container, repeatFragment)
                .commit();
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only btn_confirm has this listener, so every click here is a confirm.
        mTimer.setTime(mTimerSettingFragment.getDate());
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TIMER, mTimer));
        finish();
    }
}
