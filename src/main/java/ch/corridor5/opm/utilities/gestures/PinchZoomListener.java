/*
 * Callbacks for a gesture detector: a scroll with its first and current events and deltas, and the
 * begin, progress and end of a pinch scale.
 */
package ch.corridor5.opm.utilities.gestures;

import android.view.MotionEvent;

public interface PinchZoomListener {
    boolean onScroll(MotionEvent firstEvent, MotionEvent currentEvent, float distanceX, float distanceY);
    boolean onScaleBegin(PinchZoomDetector detector);
    boolean onScale(PinchZoomDetector detector);
    void onScaleEnd(PinchZoomDetector detector, boolean onDoubleTap);
}
