/*
 * A single, eagerly created instance holds four listener lists and one click listener. Add methods
 * skip a listener that is already in the list, as judged by equals, and removing an absent
 * listener does nothing. The getters hand out the live lists. Because a copy-on-write list
 * iterates over a snapshot, a listener added or removed during a callback does not disturb a loop
 * already running, such as the per-frame loop in CameraSource.
 */
package com.drasarex.sdk.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners of the SDK. The lists are walked on the camera and worker threads while the
 * UI thread changes them, so each is a copy-on-write list.
 */
public class ListenerManager {
    private static ListenerManager _instance = new ListenerManager();

    private final List<SingleProcessListener> singleProcessListeners = new CopyOnWriteArrayList<>();
    private final List<ProcessListener> processListeners = new CopyOnWriteArrayList<>();
    private final List<NewFrameListener> newFrameListeners = new CopyOnWriteArrayList<>();
    private final List<OnModelClickedListener> modelClickedListeners = new CopyOnWriteArrayList<>();
    private OnModelClickListener modelClickListener;

    public static ListenerManager Instance() {
        return _instance;
    }

    /**
     * A listener already registered is not added twice.
     */
    public void addSingleProcessListener(SingleProcessListener listener) {
        // Each add copies the backing array, which costs little because registration is rare
        // compared with iteration.
        if (!singleProcessListeners.contains(listener)) singleProcessListeners.add(listener);
    }

    public void addSingleProcessListener(SingleProcessListener listener, int index) {
        // The index must lie between 0 and the current size, or the list throws. A duplicate is
        // ignored and keeps its old position.
        if (!singleProcessListeners.contains(listener)) singleProcessListeners.add(index, listener);
    }

    public void removeSingleProcessListener(SingleProcessListener listener) {
        singleProcessListeners.remove(listener);
    }

    public List<SingleProcessListener> getSingleProcessListeners() {
        // The live list, not a copy: changes made through it affect every caller.
        return singleProcessListeners;
    }

    public List<ProcessListener> getProcessListeners() {
        return processListeners;
    }

    public void addNewFrameListener(NewFrameListener listener) {
        if (!newFrameListeners.contains(listener)) newFrameListeners.add(listener);
    }

    public void removeNewFrameListener(NewFrameListener listener) {
        newFrameListeners.remove(listener);
    }

    /**
     * Walked once per preview frame by CameraSource.onPreviewFrame.
     */
    public List<NewFrameListener> getNewFrameListeners() {
        return newFrameListeners;
    }

    public void addModelClickedListener(OnModelClickedListener listener) {
        if (!modelClickedListeners.contains(listener)) modelClickedListeners.add(listener);
    }

    public void removeModelClickedListener(OnModelClickedListener listener) {
        modelClickedListeners.remove(listener);
    }

    public List<OnModelClickedListener> getModelClickedListeners() {
        return modelClickedListeners;
    }

    public OnModelClickListener getModelClickListener() {
        // Returns whatever is stored, which may be null; nothing shown here assigns it.
        return modelClickListener;
    }
}
