package com.arcsoft.arcnote.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.arcsoft.arcnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {
	@Test
	public void zoomBarRunsFromBottomToTopAndReportsItself() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Inflated as CameraApp does.
		View layout = View.inflate(activity, R.layout.vertical_seekbar, null);
		activity.setContentView(layout);
		final VerticalSeekBar bar = (VerticalSeekBar) layout.findViewById(R.id.vert_seekbar);
		bar.setMax(30);
		final List<String> calls = new ArrayList<>();
		bar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				calls.add((seekBar == bar) + " " + progress + " " + fromUser);
			}

			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				calls.add("start");
			}

			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				calls.add("stop");
			}
		});
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

		bar.setProgress(5);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, bar.getHeight(), 0));
		assertEquals(List.of("true 5 false", "start", "true 30 true", "true 0 true", "stop"), calls);
		assertEquals(0, bar.getProgress());
	}
}
