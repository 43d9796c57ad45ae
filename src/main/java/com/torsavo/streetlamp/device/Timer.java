/*
 * Holds one on/off schedule entry for a device: a time of day, the power state to switch to, the
 * weekdays it repeats on, and whether it is active. Repeat days live in a list, but when parcelled
 * they travel as one int bitmask, built by OR-ing each Weekday value and decoded again by
 * setRepeat. The private Parcel constructor reads back the same Bundle keys that writeToParcel
 * writes, so the two must be changed together.
 */
package com.torsavo.streetlamp.device;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timer implements Parcelable {

	private Date mTime;
	private boolean mPower;
	private List<Weekday> mRepeat;
	private boolean isEnable;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		Bundle bundle = new Bundle();
		bundle.putLong("time", mTime.getTime());
		bundle.putBoolean("power", mPower);

		// Duplicate entries collapse here, since OR-ing the same bit twice changes nothing; for
		// MON and SUN the mask is 32 | 64 = 96.
		int weekDays = 0;
		for (Weekday weekday : mRepeat) {
			weekDays |= weekday.getValue();
		}
		bundle.putInt("repeat", weekDays);
		bundle.putBoolean("enable", isEnable);
		out.writeBundle(bundle);
	}

	public static final Creator<Timer> CREATOR = new Creator<Timer>() {
		@Override
		public Timer createFromParcel(Parcel in) {
			return new Timer(in);
		}

		@Override
		public Timer[] newArray(int size) {
			return new Timer[size];
		}
	};

	private Timer(Parcel in) {
		Bundle bundle = in.readBundle();
		mTime = new Date(bundle.getLong("time"));
		mPower = bundle.getBoolean("power");
		mRepeat = new ArrayList<>();
		// Decoding fills the list in enum order, SUN first, no matter what order the days were
		// added in.
		setRepeat(bundle.getInt("repeat"));
		isEnable = bundle.getBoolean("enable");
	}

	public Timer(Date time, boolean power) {
		mTime = time;
		mPower = power;
		mRepeat = new ArrayList<>();
		isEnable = true;
	}

	/**
	 * Each day owns one bit of a seven-bit mask, with SUN the highest (64) and SAT the lowest (1),
	 * so any set of days fits in 0 to 127.
	 */
	public enum Weekday {
		SUN(1 << 6),
		MON(1 << 5),
		TUE(1 << 4),
		WED(1 << 3),
		THU(1 << 2),
		FRI(1 << 1),
		SAT(1 << 0);

		private int value;
		Weekday(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public Date getTime() {
		return mTime;
	}

	public void setTime(Date time) {
		mTime = time;
	}

	public boolean getPower() {
		return mPower;
	}

	public void setPower(boolean power) {
		mPower = power;
	}

	public List<Weekday> getRepeat() {
		return mRepeat;
	}

	public void setRepeat(int repeatValue) {
		mRepeat.clear();
		for (Weekday weekday : Weekday.values() ) {
			// Every value is a positive single bit, so a nonzero AND means the day is set; bits
			// above 64 match no day and are dropped.
			if ((weekday.value & repeatValue) > 0) {
				mRepeat.add(weekday);
			}
		}
	}

	/**
	 * Unlike setRepeat, this appends without checking, so the same day can appear twice in the
	 * list.
	 */
	public void addRepeat(Timer.Weekday weekday) {
		mRepeat.add(weekday);
	}

	public void removeRepeat(Timer.Weekday weekday) {
		mRepeat.remove(weekday);
	}

	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}
}
