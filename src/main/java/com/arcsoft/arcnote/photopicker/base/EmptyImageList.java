/*
 * Answers every query as a list with no rows: the count is zero, lookups give null or -1, removals
 * report false, and the cursor and close calls do nothing. getBucketIds returns a new empty map
 * each call.
 */
package com.arcsoft.arcnote.photopicker.base;

import android.net.Uri;

import java.util.HashMap;

/**
 * The list of no images, used while storage is missing or being scanned.
 */
class EmptyImageList implements IImageList {
	public void openCursor() {
	}

	public void closeCursor() {
	}

	public void close() {
	}

	public int getCount() {
		return 0;
	}

	public IImage getImageAt(int index) {
		return null;
	}

	public IImage getImageForUri(Uri uri) {
		return null;
	}

	public boolean isEmpty() {
		return true;
	}

	public HashMap<String, String> getBucketIds() {
		return new HashMap<String, String>();
	}

	public boolean removeImage(IImage image) {
		return false;
	}

	public boolean removeImageAt(int i) {
		return false;
	}

	public int getImageIndex(IImage image) {
		return -1;
	}
}
