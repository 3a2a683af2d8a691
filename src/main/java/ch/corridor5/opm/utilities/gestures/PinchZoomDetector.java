package ch.corridor5.opm.utilities.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns two-finger touches into the calls of a PinchZoomListener: onScaleBegin, onScale for every
 * change of the finger distance and onScaleEnd when a finger is lifted. While the fingers pinch,
 * a move of their middle point is passed to onScroll, so the map can be moved and zoomed at once.
 */
public class PinchZoomDetector implements ScaleGestureDetector.OnScaleGestureListener {

	private ScaleGestureDetector scaleGestureDetector = null;

	private PinchZoomListener listener = null;

	/**
	 * Copy of the event that began the pinch, and the event being handled, for onScroll.
	 */
	private MotionEvent firstEvent = null;

	private MotionEvent currentEvent = null;

	private float lastFocusX = 0;

	private float lastFocusY = 0;

	public PinchZoomDetector(Context context, PinchZoomListener listener) {
		this.listener = listener;
		scaleGestureDetector = new ScaleGestureDetector(context, this);
		// A double tap stays with the listener's own gesture detector, so only two fingers zoom.
		scaleGestureDetector.setQuickScaleEnabled(false);
	}

	/**
	 * @return true while a pinch is in progress, so the event is consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (scaleGestureDetector == null) {
			return false;
		}
		currentEvent = event;
		scaleGestureDetector.onTouchEvent(event);
		currentEvent = null;
		return scaleGestureDetector.isInProgress();
	}

	/**
	 * @return the change of the finger distance since the previous onScale, e.g. 1.1 when it grew
	 *         by ten percent.
	 */
	public float getScaleFactor() {
		return scaleGestureDetector.getScaleFactor();
	}

	public void destroy() {
		listener = null;
		scaleGestureDetector = null;
		if (firstEvent != null) {
			firstEvent.recycle();
			firstEvent = null;
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (listener == null) {
			return false;
		}
		if (firstEvent != null) {
			firstEvent.recycle();
		}
		firstEvent = MotionEvent.obtain(currentEvent);
		lastFocusX = detector.getFocusX();
		lastFocusY = detector.getFocusY();
		return listener.onScaleBegin(this);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (listener == null) {
			return false;
		}
		// Like GestureDetector, the distance is the previous position minus the current one.
		float distanceX = lastFocusX - detector.getFocusX();
		float distanceY = lastFocusY - detector.getFocusY();
		if (distanceX != 0 || distanceY != 0) {
			listener.onScroll(firstEvent, currentEvent, distanceX, distanceY);
			lastFocusX = detector.getFocusX();
			lastFocusY = detector.getFocusY();
		}
		return listener.onScale(this);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (listener != null) {
			// Quick scale is off, so a pinch never comes from a double tap.
			listener.onScaleEnd(this, false);
		}
		if (firstEvent != null) {
			firstEvent.recycle();
			firstEvent = null;
		}
	}
}
