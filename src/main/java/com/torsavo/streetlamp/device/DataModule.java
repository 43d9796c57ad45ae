/*
 * Base for observable data: holds an id and a set of listeners, and dataChange calls each of them
 * with this object when a subclass reports a change.
 */
package com.torsavo.streetlamp.device;

import java.util.HashSet;

public class DataModule {

    String mId;
    /**
     * A set, so a listener registered twice gets one callback per change, and the order of the
     * callbacks is not defined.
     */
    private HashSet<OnDataChangeListener> mOnDataChangeListeners = new HashSet<>();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public HashSet<OnDataChangeListener> getOnDataChangeListeners() {
        return mOnDataChangeListeners;
    }

    void dataChange() {
        for (OnDataChangeListener listener : mOnDataChangeListeners) {
            listener.onDataChangeListener(this);
        }
    }

    public void addDataChangeListener(OnDataChangeListener listener) {
        mOnDataChangeListeners.add(listener);
    }

    public void removeDataChangeListener(OnDataChangeListener listener) {
        mOnDataChangeListeners.remove(listener);
    }

}
