/*
 * Runs the same filtered, ordered query on each base table, keeping one cursor per table, and
 * merges the cursors by date taken into one index space. getImageAt walks the merge from the start
 * on every call, and getImageForUri and getImageIndex call it for each index in turn. removeImage
 * closes the cursors so the next call re-queries without the deleted row.
 */
package com.arcsoft.arcnote.photopicker.base;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import java.util.HashMap;

/**
 * The images of one or more MediaStore tables, optionally of one bucket, ordered by the date taken.
 * The cursors are opened on first use and again after closeCursor, so the list works whether or
 * not openCursor was called. All methods are synchronized, as lists are shared by worker threads
 * and the UI thread.
 */
class ImageList implements IImageList {
	/**
	 * getImageAt and getBucketIds read columns by position: 0 id, 1 path, 2 date taken, 3 mime
	 * type, 4 orientation, 5 title, 6 bucket id, 7 bucket name.
	 */
	private static final String[] PROJECTION = new String[] {
		ImageColumns._ID,
		ImageColumns.DATA,
		ImageColumns.DATE_TAKEN,
		ImageColumns.MIME_TYPE,
		ImageColumns.ORIENTATION,
		ImageColumns.TITLE,
		ImageColumns.BUCKET_ID,
		ImageColumns.BUCKET_DISPLAY_NAME,
	};
	private static final String[] MIME_TYPES = new String[] {
		"image/jpeg", "image/png", "image/gif", "image/bmp", "image/webp"
	};
	/**
	 * One placeholder per entry of MIME_TYPES; the counts must match.
	 */
	private static final String WHERE_MIME = ImageColumns.MIME_TYPE + " IN (?, ?, ?, ?, ?)";

	private final ContentResolver mCr;
	private final Uri[] mBaseUris;
	private final String mBucketId;
	private final boolean mAscending;
	private Cursor[] mCursors;

	ImageList(ContentResolver cr, Uri[] baseUris, String bucketId, boolean ascending) {
		mCr = cr;
		mBaseUris = baseUris;
		mBucketId = bucketId;
		mAscending = ascending;
	}

	public synchronized void openCursor() {
		if (mCursors != null) {
			return;
		}
		String where = WHERE_MIME;
		String[] args = MIME_TYPES;
		// The bucket argument goes after the mime arguments to match the placeholder order.
		if (mBucketId != null) {
			where += " AND " + ImageColumns.BUCKET_ID + " = ?";
			args = new String[MIME_TYPES.length + 1];
			System.arraycopy(MIME_TYPES, 0, args, 0, MIME_TYPES.length);
			args[MIME_TYPES.length] = mBucketId;
		}
		// The id breaks ties between equal dates so the order is stable.
		String order = mAscending
				? ImageColumns.DATE_TAKEN + " ASC, " + ImageColumns._ID + " ASC"
				: ImageColumns.DATE_TAKEN + " DESC, " + ImageColumns._ID + " DESC";
		mCursors = new Cursor[mBaseUris.length];
		for (int i = 0; i < mBaseUris.length; i++) {
			// A table that cannot be queried counts as empty.
			mCursors[i] = mCr.query(mBaseUris[i], PROJECTION, where, args, order);
		}
	}

	public synchronized void closeCursor() {
		if (mCursors != null) {
			for (Cursor c : mCursors) {
				if (c != null) {
					c.close();
				}
			}
			mCursors = null;
		}
	}

	public synchronized void close() {
		closeCursor();
	}

	public synchronized int getCount() {
		openCursor();
		int count = 0;
		// Tables whose query returned null add nothing.
		for (Cursor c : mCursors) {
			if (c != null) {
				count += c.getCount();
			}
		}
		return count;
	}

	public synchronized boolean isEmpty() {
		return getCount() == 0;
	}

	public synchronized IImage getImageAt(int index) {
		openCursor();
		if (index < 0) {
			return null;
		}
		// pos holds each cursor's next row; each round picks the earliest date when ascending, the
		// latest otherwise, and advances that cursor, so round n yields merged index n. Ties go to
		// the lower table index.
		int[] pos = new int[mCursors.length];
		for (int n = 0; ; n++) {
			int best = -1;
			int live = 0;
			for (int i = 0; i < mCursors.length; i++) {
				Cursor c = mCursors[i];
				if (c == null || !c.moveToPosition(pos[i])) {
					continue;
				}
				live++;
				if (best < 0 || (mAscending ? c.getLong(2) < mCursors[best].getLong(2)
						: c.getLong(2) > mCursors[best].getLong(2))) {
					best = i;
				}
			}
			// Every cursor is exhausted, so index is past the end.
			if (best < 0) {
				return null;
			}
			// Example: asked for 10, at round 4 with one table left its position moves 6 ahead and
			// n becomes 9, so the increment makes it 10 and the next round reads that row or finds
			// none.
			if (live == 1 && n < index) {
				// Only one table has rows left, so the rest of the order is its own.
				pos[best] += index - n;
				n = index - 1;
				continue;
			}
			if (n == index) {
				Cursor c = mCursors[best];
				long id = c.getLong(0);
				return new Image(ContentUris.withAppendedId(mBaseUris[best], id), id,
						c.getString(1), c.getLong(2), c.getString(3), c.getInt(4), c.getString(5));
			}
			pos[best]++;
		}
	}

	public synchronized IImage getImageForUri(Uri uri) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			IImage image = getImageAt(i);
			if (image.fullSizeImageUri().equals(uri)) {
				return image;
			}
		}
		return null;
	}

	public synchronized int getImageIndex(IImage image) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			if (getImageAt(i).fullSizeImageUri().equals(image.fullSizeImageUri())) {
				return i;
			}
		}
		return -1;
	}

	public synchronized HashMap<String, String> getBucketIds() {
		openCursor();
		HashMap<String, String> ids = new HashMap<String, String>();
		for (Cursor c : mCursors) {
			if (c != null && c.moveToFirst()) {
				do {
					// Keyed by bucket id, so a bucket seen in many rows appears once, with the
					// last name read.
					ids.put(c.getString(6), c.getString(7));
				} while (c.moveToNext());
			}
		}
		return ids;
	}

	/**
	 * Deletes the image from the media store.
	 */
	public synchronized boolean removeImage(IImage image) {
		boolean removed = mCr.delete(image.fullSizeImageUri(), null, null) > 0;
		// Closing makes the next call re-query, so indexes reflect the deletion.
		closeCursor();
		return removed;
	}

	public synchronized boolean removeImageAt(int i) {
		IImage image = getImageAt(i);
		return image != null && removeImage(image);
	}
}
