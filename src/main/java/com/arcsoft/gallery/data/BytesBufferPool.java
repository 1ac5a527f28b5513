package com.arcsoft.gallery.data;

/**
 * Size of a pool of reusable byte buffers.
 */
public class BytesBufferPool {
	private final int mPoolSize;
	private final int mBufferSize;

	public BytesBufferPool(int poolSize, int bufferSize) {
		mPoolSize = poolSize;
		mBufferSize = bufferSize;
	}
}
