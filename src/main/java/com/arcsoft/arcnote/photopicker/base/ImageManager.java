/*
 * Turns a request for media-store images into an IImageList, and answers whether external storage
 * is mounted and whether the media scanner is busy. Callers either fill an ImageListParam through
 * getImageListParam or getEmptyImageListParam and pass it to makeImageList, or call the
 * five-argument makeImageList directly. Both routes give an EmptyImageList for location NONE or an
 * inclusion without the image bit. Otherwise an ImageList is built over the chosen content URIs
 * and bucket id.
 */
package com.arcsoft.arcnote.photopicker.base;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import java.io.File;
import java.util.Locale;

/**
 * Builds the image lists of the media store and answers questions about the storage.
 */
public class ImageManager {
	// The media store's bucket id of a folder is the hash of its lower-cased path.
	public static final String CAMERA_IMAGE_BUCKET_ID = String.valueOf(
			(Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera")
					.toLowerCase(Locale.ROOT).hashCode());

	// Inclusion bits: 1 images, 2 DRM images, 4 videos. Only plain images are listed.
	private static final int INCLUDE_IMAGES = 1;
	/**
	 * Only a sort of exactly 1 passes true to ImageList; any other value passes false.
	 */
	private static final int SORT_ASCENDING = 1;

	public enum DataLocation {
		NONE, INTERNAL, EXTERNAL, ALL
	}

	public static class ImageListParam {
		DataLocation mLocation;
		int mInclusion;
		int mSort;
		String mBucketId;
		/**
		 * Set only by getEmptyImageListParam; when true, makeImageList ignores every other field.
		 */
		boolean mIsEmptyImageList;
	}

	public static ImageListParam getImageListParam(DataLocation location,
			int inclusion, int sort, String bucketId) {
		ImageListParam param = new ImageListParam();
		param.mLocation = location;
		param.mInclusion = inclusion;
		param.mSort = sort;
		param.mBucketId = bucketId;
		return param;
	}

	public static ImageListParam getEmptyImageListParam() {
		ImageListParam param = new ImageListParam();
		param.mIsEmptyImageList = true;
		return param;
	}

	public static IImageList makeImageList(ContentResolver cr, ImageListParam param) {
		if (param.mIsEmptyImageList) {
			return makeEmptyImageList();
		}
		return makeImageList(cr, param.mLocation, param.mInclusion, param.mSort, param.mBucketId);
	}

	public static IImageList makeImageList(ContentResolver cr, DataLocation location,
			int inclusion, int sort, String bucketId) {
		Uri[] uris;
		switch (location) {
			case INTERNAL:
				uris = new Uri[] { Images.Media.INTERNAL_CONTENT_URI };
				break;
			case EXTERNAL:
				uris = new Uri[] { Images.Media.EXTERNAL_CONTENT_URI };
				break;
			case ALL:
				// ALL passes the external URI ahead of the internal one.
				uris = new Uri[] { Images.Media.EXTERNAL_CONTENT_URI, Images.Media.INTERNAL_CONTENT_URI };
				break;
			default:
				return makeEmptyImageList();
		}
		// Only bit 1 matters: inclusion 3 lists images, while 2 or 4 alone give an empty list.
		if ((inclusion & INCLUDE_IMAGES) == 0) {
			return makeEmptyImageList();
		}
		return new ImageList(cr, uris, bucketId, sort == SORT_ASCENDING);
	}

	public static IImageList makeEmptyImageList() {
		return new EmptyImageList();
	}

	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
		Cursor cursor = cr.query(MediaStore.getMediaScannerUri(),
				new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
		if (cursor != null) {
			// True only for a single row naming the "external" volume; a null cursor or an
			// internal scan gives false.
			if (cursor.getCount() == 1 && cursor.moveToFirst()) {
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	public static boolean hasStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Makes sure DCIM has a folder of the "nnnAAAAA" form that OS X expects of a camera card.
	 */
	public static boolean ensureOSXCompatibleFolder() {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/100ANDRO");
		// An existing folder returns true without mkdirs; a plain file at that path gives false.
		return dir.isDirectory() || dir.mkdirs();
	}
}
