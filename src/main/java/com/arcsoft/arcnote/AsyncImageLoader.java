package com.arcsoft.arcnote;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

/**
 * Decodes images of about reqW x reqH on a thread pool and keeps them in a memory cache keyed by
 * path. With bCrop the picture is cut to the asked aspect (covers, thumbnails); without it the
 * whole picture is kept (pages).
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap, String imagePath);
	}

	private final int mReqWidth;
	private final int mReqHeight;
	private final boolean mbCrop;
	private final ExecutorService mThreadPool = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Object mPauseLock = new Object();
	private boolean mbPaused = false;
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public AsyncImageLoader(int reqWidth, int reqHeight, boolean bCrop) {
		mReqWidth = reqWidth;
		mReqHeight = reqHeight;
		mbCrop = bCrop;
	}

	/** Returns the cached bitmap, or null and calls back on the UI thread once it is decoded. */
	public Bitmap loadBitmap(final String path, final ImageCallback callback) {
		Bitmap bitmap = mCache.get(path);
		if (bitmap != null)
			return bitmap;
		mThreadPool.execute(new Runnable() {
			public void run() {
				synchronized (mPauseLock) {
					while (mbPaused) {
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				final Bitmap decoded = decode(path);
				if (decoded == null)
					return;
				mCache.put(path, decoded);
				mHandler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(decoded, path);
					}
				});
			}
		});
		return null;
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int w = opts.outWidth, h = opts.outHeight;
		if (w <= 0 || h <= 0)
			return null;
		int sample = 1;
		while (w / (sample * 2) >= mReqWidth && h / (sample * 2) >= mReqHeight)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap src = BitmapFactory.decodeFile(path, opts);
		if (src == null)
			return null;
		w = src.getWidth();
		h = src.getHeight();
		if (mbCrop) {
			int cw = Math.min(w, h * mReqWidth / mReqHeight);
			int ch = Math.min(h, w * mReqHeight / mReqWidth);
			src = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
			return Bitmap.createScaledBitmap(src, mReqWidth, mReqHeight, true);
		}
		float scale = Math.min((float) mReqWidth / w, (float) mReqHeight / h);
		if (scale >= 1)
			return src;
		return Bitmap.createScaledBitmap(src, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
	}

	public void clearCacheBitmap(String path) {
		// A page whose import is still running has no path yet.
		if (path != null) {
			mCache.remove(path);
		}
	}

	public void clearAllCacheBitmap() {
		mCache.evictAll();
	}

	public void onPause() {
		synchronized (mPauseLock) {
			mbPaused = true;
		}
	}

	public void onResume() {
		synchronized (mPauseLock) {
			mbPaused = false;
			mPauseLock.notifyAll();
		}
	}

	public void shutdownThreadPool() {
		mThreadPool.shutdownNow();
	}
}
