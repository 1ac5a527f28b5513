package com.arcsoft.arcnote.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales the sizes of the 800x480 design screen to the real one. The design's long side (its
 * width) is the real screen's long side whatever the orientation, so scaleX serves vertical sizes
 * of the portrait screens and scaleY horizontal ones.
 */
public class ScaleUtils {
	public static int SCREEN_WIDTH = 480;
	public static int SCREEN_HEIGHT = 800;

	private static float mScaleX = 1.0f;
	private static float mScaleY = 1.0f;
	private static float mScale = 1.0f;

	public static void scaleInit(Context context, int baseWidth, int baseHeight, int baseDpi) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		mScaleX = (float) longSide / Math.max(baseWidth, baseHeight);
		mScaleY = (float) shortSide / Math.min(baseWidth, baseHeight);
		mScale = Math.min(mScaleX, mScaleY);
	}

	public static int scale(int size) {
		return Math.round(size * mScale);
	}

	public static int scaleX(int size) {
		return Math.round(size * mScaleX);
	}

	public static int scaleY(int size) {
		return Math.round(size * mScaleY);
	}

	public static float getScale() {
		return mScale;
	}
}
