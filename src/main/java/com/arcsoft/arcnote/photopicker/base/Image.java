/*
 * Holds the column values of one media store row and decodes a reduced, upright bitmap from its
 * file on request. Each getter returns a constructor value; only isValid and miniThumbBitmap touch
 * the file.
 */
package com.arcsoft.arcnote.photopicker.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;

/**
 * An image row of MediaStore.Images, read from its file on storage.
 */
class Image implements IImage {
	private static final int MINI_THUMB_MAX = 512;

	private final Uri mUri;
	private final long mId;
	private final String mDataPath;
	private final long mDateTaken;
	private final String mMimeType;
	private final int mRotation;
	private final String mTitle;

	Image(Uri uri, long id, String dataPath, long dateTaken, String mimeType,
			int rotation, String title) {
		mUri = uri;
		mId = id;
		mDataPath = dataPath;
		mDateTaken = dateTaken;
		mMimeType = mimeType;
		mRotation = rotation;
		mTitle = title;
	}

	public Uri fullSizeImageUri() {
		return mUri;
	}

	public long getId() {
		return mId;
	}

	public String getDataPath() {
		return mDataPath;
	}

	public long getDateTaken() {
		return mDateTaken;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public int getDegreesRotated() {
		return mRotation;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isValid() {
		return mDataPath != null && new File(mDataPath).isFile();
	}

	public Bitmap miniThumbBitmap() {
		if (!isValid()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so the sample factor is chosen without decoding
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mDataPath, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		if (longer <= 0) {
			return null;
		}
		int sample = 1;
		// Doubles while the halved side stays at least 512: a 4000 pixel side gives sample 4 (1000
		// pixels), since 4000 / 8 = 500 is below.
		while (longer / (sample * 2) >= MINI_THUMB_MAX) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		// Decoding through BitmapManager lets the loader's stop cancel it, which yields null.
		Bitmap b = BitmapManager.instance().decodeFile(mDataPath, options);
		if (b == null || mRotation % 360 == 0) {
			return b;
		}
		Matrix m = new Matrix();
		m.setRotate(mRotation);
		Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		// The check keeps the returned bitmap from being recycled if createBitmap gives back its
		// source.
		if (rotated != b) {
			b.recycle();
		}
		return rotated;
	}
}
