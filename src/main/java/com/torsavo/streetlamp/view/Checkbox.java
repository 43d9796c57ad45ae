package com.torsavo.streetlamp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The framework's CheckBox, handing each change of its checked state, by a tap or by setChecked,
 * to a listener that receives this Checkbox.
 */
public class Checkbox extends CheckBox {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(Checkbox buttonView, boolean isChecked);
	}

	public Checkbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
		super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				listener.onCheckedChanged(Checkbox.this, isChecked);
			}
		});
	}
}
