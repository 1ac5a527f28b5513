package com.arcsoft.gallery.data;

/**
 * Size of a pool of reusable bitmaps: fixed width and height, or any size when both are -1.
 */
public class BitmapPool {
	private final int mWidth;
	private final int mHeight;
	private final int mPoolLimit;

	public BitmapPool(int width, int height, int poolLimit) {
		mWidth = width;
		mHeight = height;
		mPoolLimit = poolLimit;
	}

	public BitmapPool(int poolLimit) {
		this(-1, -1, poolLimit);
	}
}
