package com.arcsoft.gallery.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class GalleryUtils {
	private static int sScreenLongSide;

	/**
	 * Reads the screen size; call it before the viewer decodes anything.
	 */
	public static void initialize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		sScreenLongSide = Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	public static int getScreenLongSide() {
		return sScreenLongSide;
	}
}
