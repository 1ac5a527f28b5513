package com.arcsoft.arcnote.photopicker.base;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Process;

import java.util.ArrayList;

/**
 * Decodes the thumbnails of single images on a low priority thread, in the order asked, and hands
 * each one to its callback on the handler's thread. After stop() the next request starts a new
 * thread, so one loader serves album after album.
 */
public class ImageLoader {

	public interface LoadedCallback {
		public void run(Bitmap bitmap);
	}

	private final ContentResolver mCr;
	private final Handler mHandler;
	private Thread mDecodeThread;
	private boolean mDone;

	private static class WorkItem {
		IImage mImage;
		LoadedCallback mOnLoadedRunnable;
		int mTag;

		WorkItem(IImage image, LoadedCallback onLoadedRunnable, int tag) {
			mImage = image;
			mOnLoadedRunnable = onLoadedRunnable;
			mTag = tag;
		}
	}

	private final ArrayList<WorkItem> mQueue = new ArrayList<WorkItem>();

	private class WorkerThread implements Runnable {
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				WorkItem workItem;
				synchronized (mQueue) {
					if (mDone) {
						break;
					}
					if (mQueue.isEmpty()) {
						try {
							mQueue.wait();
						} catch (InterruptedException ex) {
							// nop
						}
						continue;
					}
					workItem = mQueue.remove(0);
				}

				final Bitmap bitmap = workItem.mImage.miniThumbBitmap();
				final LoadedCallback cb = workItem.mOnLoadedRunnable;
				mHandler.post(new Runnable() {
					public void run() {
						cb.run(bitmap);
					}
				});
			}
		}
	}

	public ImageLoader(ContentResolver cr, Handler handler) {
		mCr = cr;
		mHandler = handler;
	}

	public void getBitmap(IImage image, LoadedCallback imageLoadedRunnable, int tag) {
		if (mDecodeThread == null) {
			start();
		}
		synchronized (mQueue) {
			mQueue.add(new WorkItem(image, imageLoadedRunnable, tag));
			mQueue.notifyAll();
		}
	}

	/**
	 * Drops the requests not started yet and returns their tags, in queue order.
	 */
	public int[] clearQueue() {
		synchronized (mQueue) {
			int n = mQueue.size();
			int[] tags = new int[n];
			for (int i = 0; i < n; i++) {
				tags[i] = mQueue.get(i).mTag;
			}
			mQueue.clear();
			return tags;
		}
	}

	private void start() {
		mDone = false;
		Thread t = new Thread(new WorkerThread());
		t.setName("image-loader");
		mDecodeThread = t;
		t.start();
	}

	public void stop() {
		synchronized (mQueue) {
			mDone = true;
			mQueue.clear();
			mQueue.notifyAll();
		}
		if (mDecodeThread != null) {
			try {
				Thread t = mDecodeThread;
				BitmapManager.instance().cancelThreadDecoding(t, mCr);
				t.join();
				mDecodeThread = null;
			} catch (InterruptedException ex) {
				// ok
			}
		}
	}
}
