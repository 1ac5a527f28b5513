package com.arcsoft.arcnote.photopicker.base;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lets one thread cancel the bitmap decoding of another: a cancelled thread decodes nothing more,
 * and the decode it is running is asked to stop.
 */
public class BitmapManager {
	private static BitmapManager sInstance;

	// Threads that may no longer decode, and the options of the decode each one is running.
	private final Map<Thread, BitmapFactory.Options> mDecoding = new WeakHashMap<Thread, BitmapFactory.Options>();
	private final Map<Thread, Boolean> mCancelled = new WeakHashMap<Thread, Boolean>();

	public static synchronized BitmapManager instance() {
		if (sInstance == null) {
			sInstance = new BitmapManager();
		}
		return sInstance;
	}

	@SuppressWarnings("deprecation")
	public synchronized void cancelThreadDecoding(Thread t, ContentResolver cr) {
		mCancelled.put(t, Boolean.TRUE);
		BitmapFactory.Options options = mDecoding.get(t);
		if (options != null) {
			options.requestCancelDecode();
		}
	}

	Bitmap decodeFile(String path, BitmapFactory.Options options) {
		Thread t = Thread.currentThread();
		synchronized (this) {
			if (mCancelled.containsKey(t)) {
				return null;
			}
			mDecoding.put(t, options);
		}
		try {
			return BitmapFactory.decodeFile(path, options);
		} finally {
			synchronized (this) {
				mDecoding.remove(t);
			}
		}
	}
}
