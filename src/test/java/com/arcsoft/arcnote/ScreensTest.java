package com.arcsoft.arcnote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Screens that nothing starts in this version, opened by intent. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void categoryInfoOpens() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryInfo.class);
		CategoryInfo page = Robolectric.buildActivity(CategoryInfo.class, intent).setup().get();
		assertFalse(page.isFinishing());
		List<String> texts = texts(page.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(page.getString(R.string.category_information)) && texts.contains("Meeting"));
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
