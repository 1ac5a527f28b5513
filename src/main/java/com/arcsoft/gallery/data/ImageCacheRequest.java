package com.arcsoft.gallery.data;

import android.graphics.Bitmap;

import com.arcsoft.gallery.app.AbstractActivityIn;
import com.arcsoft.gallery.util.ThreadPool;

/**
 * Job giving the image of one type for an item. The app keeps no image cache, so each request
 * decodes the original.
 */
public abstract class ImageCacheRequest implements ThreadPool.Job<Bitmap> {
	private final int mType;

	public ImageCacheRequest(AbstractActivityIn activity, String identity, int type, int targetSize,
			boolean bUpdatePic) {
		mType = type;
	}

	public abstract Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type);

	@Override
	public Bitmap run(ThreadPool.JobContext jc) {
		return jc.isCancelled() ? null : onDecodeOriginal(jc, mType);
	}
}
