/*
 * Stand-in for com.google.android.gms.vision.Tracker (play-services-vision), which the package
 * registry here does not serve. A tracker follows one detected item from frame to frame.
 */
package com.google.android.gms.vision;

public class Tracker<T> {

    /**
     * The item is seen for the first time.
     */
    public void onNewItem(int id, T item) {
    }

    /**
     * The item is seen again in a later frame.
     */
    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    /**
     * The item is no longer seen.
     */
    public void onDone() {
    }
}
