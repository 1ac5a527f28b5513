/*
 * Feeds hand-built MotionEvents to TouchEventDetector and records each callback in order, plus the
 * current span at every begin and next. The test checks that lifting the second finger ends a
 * pinch and that putting it down again begins a new one. It also checks the spans measured along
 * the way.
 */
package com.arcsoft.arcnote.systemmgr;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchEventDetectorTest {
	private final List<String> calls = new ArrayList<>();
	private final List<Float> spans = new ArrayList<>();

	private final TouchEventDetector detector = new TouchEventDetector(
			new TouchEventDetector.TouchEventCallback() {
				public boolean OnMultiTouchBegin(TouchEventDetector d) {
					calls.add("begin");
					spans.add(d.getCurrentSpan());
					return false;
				}

				public boolean OnMultiTouchNext(TouchEventDetector d) {
					calls.add("next");
					spans.add(d.getCurrentSpan());
					return true;
				}

				public void OnMultiTouchEnd(TouchEventDetector d) {
					calls.add("end");
				}

				public void onSingleTouchDown(int x, int y) {
					calls.add("down " + x + "," + y);
				}

				public void onSingleTouchMove(int x, int y) {
					calls.add("move " + x + "," + y);
				}

				public void onSingleTouchUp(int x, int y) {
					calls.add("up " + x + "," + y);
				}
			});

	/** One touch event of one or two fingers at the given x, y pairs. */
	public static MotionEvent event(int action, float... xy) {
		// Integer division pairs values into pointers with ids 0, 1 in argument order; a trailing
		// odd value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The event starts and happens now, with no meta or button state, precision 1, device 0,
		// and no edge flags, source or flags.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Puts pointer index 1 in the action's index bits, so the event is the second finger going
	 * down or up.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	@Test
	public void aSecondFingerPutDownAgainAfterAPinchBeginsANewOne() {
		detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		detector.onTouchEvent(event(SECOND_DOWN, 100, 100, 200, 100));
		detector.onTouchEvent(event(SECOND_UP, 100, 100, 200, 100));
		detector.onTouchEvent(event(SECOND_DOWN, 100, 100, 100, 150));
		detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 100, 200));
		// The expected spans match the distance between the fingers: 100 between (100,100) and
		// (200,100), 50 at the new begin with (100,150), then 100 after the move to (100,200).
		assertEquals(List.of("down 100,100", "begin", "end", "begin", "next"), calls);
		// CameraApp zooms by the span against the one measured at the latest begin.
		assertEquals(List.of(100f, 50f, 100f), spans);
	}
}
