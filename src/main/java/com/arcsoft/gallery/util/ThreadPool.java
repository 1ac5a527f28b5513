package com.arcsoft.gallery.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on two background threads, which end when idle for ten seconds.
 */
public class ThreadPool {
	public interface Job<T> {
		T run(JobContext jc);
	}

	public interface JobContext {
		boolean isCancelled();
	}

	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	public ThreadPool() {
		mExecutor.allowCoreThreadTimeOut(true);
	}

	/**
	 * The listener is called on the worker thread once the job has run, or has been skipped for
	 * being cancelled before it started.
	 */
	public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
		Worker<T> worker = new Worker<T>(job, listener);
		mExecutor.execute(worker);
		return worker;
	}

	private static class Worker<T> implements Runnable, Future<T>, JobContext {
		private final Job<T> mJob;
		private final FutureListener<T> mListener;
		private volatile boolean mCancelled;
		private volatile T mResult;

		Worker(Job<T> job, FutureListener<T> listener) {
			mJob = job;
			mListener = listener;
		}

		@Override
		public void run() {
			if (!mCancelled) {
				mResult = mJob.run(this);
			}
			mListener.onFutureDone(this);
		}

		@Override
		public void cancel() {
			mCancelled = true;
		}

		@Override
		public boolean isCancelled() {
			return mCancelled;
		}

		@Override
		public T get() {
			return mResult;
		}
	}
}
