package com.arcsoft.gallery.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.arcsoft.gallery.data.FileItem;

/**
 * Decodes images subsampled by a power of two to a target size, which they never fall below
 * unless the source is smaller.
 */
public class DecodeUtils {
	/**
	 * Null when the image's shorter side is below targetSize.
	 */
	public static Bitmap decodeIfBigEnough(ThreadPool.JobContext jc, byte[] data,
			BitmapFactory.Options options, int targetSize) {
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int side = Math.min(options.outWidth, options.outHeight);
		if (jc.isCancelled() || side < targetSize) {
			return null;
		}
		options.inSampleSize = sampleSize(side, targetSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * A micro-thumbnail is sized by its shorter side, other types by the longer side. Null when
	 * the file does not decode.
	 */
	public static Bitmap decodeThumbnail(ThreadPool.JobContext jc, String path,
			BitmapFactory.Options options, int targetSize, int type) {
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (jc.isCancelled() || options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int side = type == FileItem.TYPE_MICROTHUMBNAIL
				? Math.min(options.outWidth, options.outHeight)
				: Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = sampleSize(side, targetSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static RegionDecoder createBitmapRegionDecoder(ThreadPool.JobContext jc, String path,
			boolean shareable) {
		return RegionDecoder.newInstance(path, shareable);
	}

	/**
	 * Largest power of two that keeps side at or above targetSize, e.g. 4000 to 1280 gives 2.
	 */
	private static int sampleSize(int side, int targetSize) {
		return Math.max(1, Integer.highestOneBit(side / targetSize));
	}
}
