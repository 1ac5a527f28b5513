package com.arcsoft.gallery.util;

import android.content.Context;

public class GalleryUtils {
	/**
	 * Nothing to set up: the viewer loads files at FileItem's target sizes.
	 */
	public static void initialize(Context context) {
	}
}
