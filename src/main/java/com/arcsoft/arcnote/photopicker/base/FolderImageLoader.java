package com.arcsoft.arcnote.photopicker.base;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Process;

import java.util.ArrayList;

/**
 * This class provides an asynchronous loader for an IImageList that runs in
 * lower priority background thread.
 */
public class FolderImageLoader {

	public interface LoadedCallback {
		public void run(Bitmap bitmap, int count);
	}

	@SuppressWarnings("unused")
	private static final String TAG = "FolderImageLoader";
	private Thread mDecodeThread;
	private boolean mDone;
	private ContentResolver mCr;

	private static class WorkItem {
		IImageList mList;
		LoadedCallback mOnLoadedRunnable;
		int mTag;

		WorkItem(IImageList list, LoadedCallback onLoadedRunnable, int tag) {
			mList = list;
			mOnLoadedRunnable = onLoadedRunnable;
			mTag = tag;
		}
	};

	private final ArrayList<WorkItem> mQueue = new ArrayList<WorkItem>();

	private class FolderWorkerThread implements Runnable {
		public void run() {
			// Background priority keeps thumbnail work from competing with the UI thread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			while (true) {
				WorkItem workItem;

				// See if we have a request in the queue.
				synchronized (mQueue) {
					if (mDone) {
						break;
					}

					if (mQueue.isEmpty()) {
						try {
							// After waking, the loop continues and re-checks mDone and the queue.
							// This handles both stop() and spurious wakeups.
							mQueue.wait();
						} catch (InterruptedException ex) {
							// nop
						}
						continue;
					}
					// Requests are handled in FIFO order.
					workItem = mQueue.remove(0);
				}

				int count = 0;
				Bitmap bitmap = null;

				if (workItem.mList != null) {
					// The cursor is open only while the count and first thumbnail are read. An
					// empty or null list gives a null bitmap and a count of 0.
					workItem.mList.openCursor();
					count = workItem.mList.getCount();

					if (count > 0) {
						IImage image = workItem.mList.getImageAt(0);

						if (image != null) {
							bitmap = image.miniThumbBitmap();
						}
					}
					workItem.mList.closeCursor();
				}

				final WorkItem finalWorkItem = workItem;
				final int finalCount = count;
				final Bitmap finalBitmap = bitmap;

				// The callback runs on this worker thread.
				if (finalWorkItem.mOnLoadedRunnable != null) {
					// The callback runs on the worker thread, so UI updates must be posted by the
					// callback itself.
					finalWorkItem.mOnLoadedRunnable.run(finalBitmap, finalCount);
				}
			}
		}
	}

	public FolderImageLoader(ContentResolver cr, Handler handler) {
		mCr = cr;
		start();
	}

	/**
	 * Schedules the loading of the specified IImageList in the background
	 * thread. Will start the background thread to process requests if
	 * necessary.
	 */
	public void getBitmap(IImageList list, LoadedCallback imageLoadedRunnable,
			int tag) {
		// Restarts the worker if stop() has cleared it.
		if (mDecodeThread == null) {
			start();
		}

		synchronized (mQueue) {
			WorkItem workItem = new WorkItem(list, imageLoadedRunnable, tag);
			mQueue.add(workItem);
			mQueue.notifyAll();
		}
	}

	/**
	 * Searches for a specific IImageList in the queue of items to process and
	 * removes it.
	 */
	public boolean cancel(IImageList list) {
		synchronized (mQueue) {
			boolean removed = false;

			// Removes only the first queued request for this list, matched by reference. A request
			// already taken by the worker still completes.
			int i = findItem(list);
			if (i >= 0) {
				mQueue.remove(i);
				removed = true;
			}

			return removed;
		}
	}

	private int findItem(IImageList list) {
		for (int i = 0; i < mQueue.size(); i++) {
			if (mQueue.get(i).mList == list) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clears the queue and returns the list of decoder tags which were
	 * cancelled in the process.
	 */
	public int[] clearQueue() {
		// Tags come back in queue order. An empty queue yields an empty array.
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
		if (mDecodeThread == null) {
			mDone = false;

			Thread t = new Thread(new FolderWorkerThread());
			t.setName("folder-image-loader");
			mDecodeThread = t;
			t.start();
		}
	}

	public void stop() {
		synchronized (mQueue) {
			// mDone is set under the queue lock so that a waiting worker sees it once notified.
			// join then waits for any item in progress to finish.
			mDone = true;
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
