/*
 * Callback interface that is given a Future once that future has finished.
 */
package com.arcsoft.gallery.util;

public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
