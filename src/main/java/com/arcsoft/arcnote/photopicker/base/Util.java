package com.arcsoft.arcnote.photopicker.base;

import android.net.Uri;

/**
 * Helpers shared by the photo picker.
 */
public class Util {
	public static void Assert(boolean cond) {
		if (!cond) {
			throw new AssertionError();
		}
	}

	/**
	 * One picked photo, as the selection map keeps it.
	 */
	public static class MediaImageInfo {
		public long id;
		public Uri uri;
		public String dataPath;
		public long dateTaken;
		public String mimeType;
		public int rotation;
		public String title;
		public String bucketID;
	}
}
