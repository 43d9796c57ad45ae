/*
 * Callback that receives the DataModule whose data has just changed.
 */
package com.torsavo.streetlamp.device;

public interface OnDataChangeListener {
    public void onDataChangeListener(DataModule data);
}
