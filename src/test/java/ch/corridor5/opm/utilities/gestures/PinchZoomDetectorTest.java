package ch.corridor5.opm.utilities.gestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A two-finger pinch drives the PinchZoomListener as SimpleMapPanel uses it. The listener here
 * does what the panel does with the calls: it multiplies a pinch scale by getScaleFactor() on every
 * onScale and takes it over on onScaleEnd. (The panel itself needs the running main activity.)
 */
@RunWith(RobolectricTestRunner.class)
public class PinchZoomDetectorTest {

	private static class MapPanelListener implements PinchZoomListener {
		float scale = 1f;
		float inScaleValue = 1f;
		boolean isInScaling = false;
		int scaleCalls = 0;

		@Override
		public boolean onScroll(MotionEvent firstEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
			return true;
		}

		@Override
		public boolean onScaleBegin(PinchZoomDetector detector) {
			isInScaling = true;
			return true;
		}

		@Override
		public boolean onScale(PinchZoomDetector detector) {
			inScaleValue *= detector.getScaleFactor();
			scaleCalls++;
			return true;
		}

		@Override
		public void onScaleEnd(PinchZoomDetector detector, boolean onDoubleTap) {
			isInScaling = false;
			scale = inScaleValue;
		}
	}

	private long downTime = SystemClock.uptimeMillis();

	private MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	@Test
	public void pinchOpenZoomsIn() {
		MapPanelListener panel = new MapPanelListener();
		PinchZoomDetector detector = new PinchZoomDetector(RuntimeEnvironment.getApplication(), panel);

		// One finger alone is left to the panel's gesture detector.
		assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 500)));
		detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				200, 500, 400, 500));

		// The pinch begins once the fingers are 280 pixels apart, then they move on to 560.
		assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 160, 500, 440, 500)));
		assertTrue(panel.isInScaling);
		assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 90, 500, 510, 500)));
		assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 500, 580, 500)));
		assertTrue(panel.scaleCalls >= 2);

		detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				20, 500, 580, 500));
		detector.onTouchEvent(event(MotionEvent.ACTION_UP, 20, 500));

		assertFalse(panel.isInScaling);
		// Twice the finger distance doubles the scale.
		assertEquals(2f, panel.scale, 0.01f);

		// After destroy the detector lets every event pass.
		detector.destroy();
		assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 500)));
	}
}
