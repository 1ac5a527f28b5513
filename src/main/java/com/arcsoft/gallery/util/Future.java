package com.arcsoft.gallery.util;

/**
 * A job handed to the ThreadPool.
 */
public interface Future<T> {
	/**
	 * The job sees it through its JobContext; the listener is still called.
	 */
	void cancel();

	/**
	 * The job's result once it is done, null before.
	 */
	T get();
}
