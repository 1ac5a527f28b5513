package com.arcsoft.gallery.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.arcsoft.gallery.ctrl.PhotoDataAdapter;
import com.arcsoft.gallery.data.FileItem;
import com.arcsoft.gallery.data.FolderItem;
import com.arcsoft.gallery.opengl.GLView;
import com.arcsoft.gallery.util.Future;
import com.arcsoft.gallery.util.FutureListener;
import com.arcsoft.gallery.util.ThreadPool;

/**
 * Shows one file of a folder at a time, full screen and turned upright by its orientation. A
 * horizontal swipe of a fifth of the width moves to the neighbour. Files load in the background
 * as the item's thumbnail image; a file that no longer decodes shows nothing.
 */
public class PhotoState extends State {
	/**
	 * changeType reported with onPhotoChanged after a swipe.
	 */
	private static final int CHANGE_SWIPE = 1;
	private static final ThreadPool sThreadPool = new ThreadPool();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private FolderItem mFolder;
	private int mIndex;
	private PhotoDataAdapter.DataListener mListener;
	private ImageView mImage;
	private Future<Bitmap> mLoading;

	/**
	 * Before onCreate this only records the folder; afterwards it shows the item at index.
	 */
	public void setData(FolderItem folder, int index) {
		mFolder = folder;
		mIndex = index;
		if (mImage != null) {
			showCurrent();
		}
	}

	@Override
	public void onCreate(PhotoDataAdapter.DataListener dataListener) {
		mListener = dataListener;
		Context context = (Activity) mActivity;
		PhotoView view = new PhotoView(context);
		mImage = new ImageView(context);
		view.addView(mImage, new PhotoView.LayoutParams(PhotoView.LayoutParams.MATCH_PARENT,
				PhotoView.LayoutParams.MATCH_PARENT));
		setContentPane(view);
		showCurrent();
	}

	/**
	 * Drops the item from the folder's list. When it was the one shown, the next item takes its
	 * place, or the previous one when it was the last. No onPhotoChanged is reported: the caller
	 * moves its own position.
	 */
	public void removeFileByIndex(int index) {
		mFolder.mFileList.remove(index);
		if (index < mIndex) {
			mIndex--;
		} else if (index == mIndex) {
			if (mIndex == mFolder.getFileItemCount()) {
				mIndex--;
			}
			showCurrent();
		}
	}

	@Override
	protected void onDestroy() {
		if (mLoading != null) {
			mLoading.cancel();
			mLoading = null;
		}
		super.onDestroy();
	}

	private void swipe(int step) {
		int next = mIndex + step;
		if (next < 0 || next >= mFolder.getFileItemCount()) {
			return;
		}
		mIndex = next;
		showCurrent();
		mListener.onPhotoChanged(mIndex, mFolder.mFileList.get(mIndex).mIdentity, CHANGE_SWIPE);
	}

	/**
	 * A load still running for another item is cancelled, and its result is never shown.
	 */
	private void showCurrent() {
		if (mLoading != null) {
			mLoading.cancel();
			mLoading = null;
		}
		mImage.setImageDrawable(null);
		if (mIndex < 0 || mIndex >= mFolder.getFileItemCount()) {
			return;
		}
		final FileItem item = mFolder.mFileList.get(mIndex);
		mListener.onLoadingStarted();
		mLoading = sThreadPool.submit(new ThreadPool.Job<Bitmap>() {
			@Override
			public Bitmap run(ThreadPool.JobContext jc) {
				Bitmap bitmap = item.requestImage(FileItem.TYPE_THUMBNAIL).run(jc);
				if (bitmap == null || item.mOrientation == 0) {
					return bitmap;
				}
				Matrix matrix = new Matrix();
				matrix.postRotate(item.mOrientation);
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
						matrix, true);
			}
		}, new FutureListener<Bitmap>() {
			@Override
			public void onFutureDone(final Future<Bitmap> future) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (future == mLoading) {
							mLoading = null;
							mImage.setImageBitmap(future.get());
							mListener.onLoadingFinished();
						}
					}
				});
			}
		});
	}

	private class PhotoView extends GLView {
		private float mDownX;

		PhotoView(Context context) {
			super(context);
		}

		/**
		 * The picture follows the finger while it moves and springs back when it lifts.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				mImage.setTranslationX(event.getX() - mDownX);
				break;
			case MotionEvent.ACTION_UP:
				mImage.setTranslationX(0);
				float dx = event.getX() - mDownX;
				if (Math.abs(dx) > getWidth() / 5) {
					swipe(dx < 0 ? 1 : -1);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mImage.setTranslationX(0);
				break;
			}
			return true;
		}
	}
}
