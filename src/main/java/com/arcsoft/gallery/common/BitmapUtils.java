/*
 * Names one bitmap config, ARGB_8888, which stores four bytes per pixel with alpha.
 */
package com.arcsoft.gallery.common;

import android.graphics.Bitmap;

public class BitmapUtils {
	public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
}
