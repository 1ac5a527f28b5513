package com.arcsoft.gallery.data;

/**
 * The pool of reusable byte buffers FileItem names. Nothing takes buffers from it, so it keeps
 * nothing.
 */
public class BytesBufferPool {
	public BytesBufferPool(int poolSize, int bufferSize) {
	}
}
