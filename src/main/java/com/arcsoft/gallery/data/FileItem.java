/*
 * Abstract base for one media file, holding its metadata as public fields (times, size, location,
 * MIME type, orientation, tags, identity) plus selection state, and sharing static thumbnail pools
 * across all instances. Each construction bumps a class-wide version counter, and getTargetSize
 * maps the two thumbnail kinds to pixel sizes. Subclasses supply the image-loading jobs, the
 * update and blur switches, and the ids.
 */
package com.arcsoft.gallery.data;

import android.graphics.Bitmap;

import com.arcsoft.gallery.app.AbstractActivityIn;
import com.arcsoft.gallery.util.RegionDecoder;
import com.arcsoft.gallery.util.ThreadPool;

public abstract class FileItem extends MediaObject {
	public static final String TAG = FileItem.class.getSimpleName();
	
	public long mTakenTime;
	public long mAddedTime;
	public long mModifiedTime;
	public String mLocation;
	public String mModel;
	public int mID;
	public int mWidth; //Picture width
	public int mHeight; //Picture height
	public double mLat;
	public double mLng;
	public String mMimeType;
	public String mLocalPath;

	public int mOrientation;
	public long[] mTags;
	public static final double INVALID_LATLNG = 0f;
	public static final int TYPE_THUMBNAIL = 0x0001;
	public static final int TYPE_MICROTHUMBNAIL = 0x0002;

	public String mIdentity;

	/**
	 * Static, so one lock object is shared by every FileItem.
	 */
	public static final Object LOCK = new Object();
	
	private boolean mIsSelected = false;
	public boolean mIsChecked = false;
	public boolean mIsScreenShot = false;
	/**
	 * Shared by all FileItems; nextVersionNumber is synchronized so concurrent constructions never
	 * receive the same value.
	 */
	private static long sVersionSerial = 0;

	public static class Source {
		public static final String LOCAL = "local";
		public static final String CLOUD = "cloud";
	}

	private static final int BYTESBUFFE_POOL_SIZE = 4;
	/**
	 * 200 * 1024 = 204800 bytes per buffer, with four buffers in the pool below.
	 */
	private static final int BYTESBUFFER_SIZE = 200 * 1024;
	public static final int THUMBNAIL_TARGET_SIZE = 640;
	public static final int MICROTHUMBNAIL_TARGET_SIZE = 200;
	public static final int CACHED_IMAGE_QUALITY = 95;
	
	/**
	 * Static pools live for the whole process and are shared by every item of every subclass.
	 */
	private static final BitmapPool sMicroThumbPool = new BitmapPool(
			MICROTHUMBNAIL_TARGET_SIZE, MICROTHUMBNAIL_TARGET_SIZE, 16);
	private static final BitmapPool sThumbPool = new BitmapPool(4);
	private static final BytesBufferPool sMicroThumbBufferPool = new BytesBufferPool(BYTESBUFFE_POOL_SIZE,
			BYTESBUFFER_SIZE);
	protected AbstractActivityIn mActivityIn;
	
	public FileItem(AbstractActivityIn application) {
		mActivityIn = application;
		// Each new item advances the shared counter, e.g. from 5 to 6; the returned value is not
		// stored.
		nextVersionNumber();
	}

	/**
	 * Only ever sets mIsChecked to true; clearing it means writing the public field directly.
	 */
	public void setCheckedStatus(){
		mIsChecked = true;
	}
	
	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setWidthAndHeight(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	public static synchronized long nextVersionNumber() {
		return ++sVersionSerial;
	}

	/**
	 * Returns the shared counter as it is now, not the value at this item's construction, so it
	 * rises whenever any FileItem is created.
	 */
	public long getDataVersion() {
		return sVersionSerial;
	}

	public void select(boolean isSelected){
		mIsSelected = isSelected;
	}
	
	public boolean isSelected(){
		return mIsSelected;
	}
	public static BitmapPool getMicroThumbPool() {
		return sMicroThumbPool;
	}

	public static BitmapPool getThumbPool() {
		return sThumbPool;
	}

	public static BytesBufferPool getBytesBufferPool() {
		return sMicroThumbBufferPool;
	}

	/**
	 * Maps TYPE_THUMBNAIL (1) to 640 and TYPE_MICROTHUMBNAIL (2) to 200; anything else, including
	 * the combination 3, throws.
	 */
	public static int getTargetSize(int type) {
		int ret = 0;
		switch (type) {
		case TYPE_THUMBNAIL:
			ret = THUMBNAIL_TARGET_SIZE;
			break;
		case TYPE_MICROTHUMBNAIL:
			ret = MICROTHUMBNAIL_TARGET_SIZE;
			break;
		default:
			throw new RuntimeException(
					"should only request thumb/microthumb from cache");
		}
		return ret;
	}

	/**
	 * Both rotation getters return the same mOrientation field.
	 */
	public int getFullImageRotation() {
		return mOrientation;
	}
	
	public int getRotation() {
		return mOrientation;
	}
	
	public String getIdentity() {
		return mIdentity;
	}

	public abstract void needUpdatePic(boolean need);
	public abstract void needBlurPic(boolean need);
	public abstract ThreadPool.Job<Bitmap> requestImage(int type);

	public abstract ThreadPool.Job<RegionDecoder> requestLargeImage();

	public abstract int getMediaId();

	public abstract String getItemId();

}
