/*
 * Contract for a detector that takes touch events and reports drag, fling and scale to a listener.
 */
package com.quanotia.photo.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean isScaling();
    boolean onTouchEvent(MotionEvent ev);
    void setOnGestureListener(OnGestureListener listener);
}
