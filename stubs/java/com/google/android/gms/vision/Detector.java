/*
 * Stand-in for com.google.android.gms.vision.Detector (play-services-vision), which the package
 * registry here does not serve. A detector finds items in a frame (detect) and, for the frames
 * a camera source hands it (receiveFrame), passes what it found to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    /**
     * The items found in the frame, keyed by an id that stays the same while an item is seen.
     */
    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * Detects the items of one frame and hands them to the processor.
     */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> p = processor;
        if (p != null)
            p.receiveDetections(new Detections<>(items));
    }

    public void release() {
        Processor<T> p = processor;
        processor = null;
        if (p != null)
            p.release();
    }

    /**
     * What a detector found in one frame.
     */
    public static class Detections<T> {

        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public interface Processor<T> {

        void receiveDetections(Detections<T> detections);

        void release();
    }
}
