package com.arcsoft.gallery.data;

/**
 * The pool of reusable bitmaps FileItem names: fixed width and height, or any size when both are
 * -1. Nothing takes bitmaps from it, so it keeps nothing.
 */
public class BitmapPool {
	public BitmapPool(int width, int height, int poolLimit) {
	}

	public BitmapPool(int poolLimit) {
		this(-1, -1, poolLimit);
	}
}
