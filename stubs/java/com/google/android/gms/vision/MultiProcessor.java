/*
 * Stand-in for com.google.android.gms.vision.MultiProcessor (play-services-vision), which the
 * package registry here does not serve. It gives each detected item a tracker of its own, made by
 * the factory, and tells the tracker when the item is new, seen again and gone.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public class MultiProcessor<T> implements Detector.Processor<T> {

    private final Factory<T> factory;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(item);
                trackers.put(id, tracker);
                tracker.onNewItem(id, item);
            } else {
                tracker.onUpdate(detections, item);
            }
        }
        for (int i = trackers.size() - 1; i >= 0; i--) {
            if (items.indexOfKey(trackers.keyAt(i)) < 0) {
                trackers.valueAt(i).onDone();
                trackers.removeAt(i);
            }
        }
    }

    @Override
    public synchronized void release() {
        for (int i = 0; i < trackers.size(); i++)
            trackers.valueAt(i).onDone();
        trackers.clear();
    }

    public interface Factory<T> {

        Tracker<T> create(T item);
    }

    public static class Builder<T> {

        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
