/*
 * Shows a grid of the external-storage images, optionally limited to one bucket, and lets the user
 * toggle them in and out of the selection map held by PhotoSelectorManager. onResume registers
 * media broadcasts and a MediaStore observer and starts a worker thread that builds the image
 * list. The worker posts the list back through mHandler, which binds it to the grid and then
 * starts a stat thread that counts how many selected URIs are in that list. Mount, scanner and
 * database events all go through rebake, which aborts both threads and starts again. onPause must
 * abort the workers and unregister both listeners.
 */
package com.arcsoft.arcnote.photopicker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.arcsoft.arcnote.PhotoSelectorManager;
import com.arcsoft.arcnote.PictureNoteGlobalDef;
import com.arcsoft.arcnote.R;
import com.arcsoft.arcnote.photopicker.base.IImage;
import com.arcsoft.arcnote.photopicker.base.IImageList;
import com.arcsoft.arcnote.photopicker.base.ImageLoader;
import com.arcsoft.arcnote.photopicker.base.ImageManager;
import com.arcsoft.arcnote.photopicker.base.Util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ImageGallery extends Activity
		implements GridViewSpecial.Listener {

	private static final String LOG_TAG = ImageGallery.class.getSimpleName();

	/**
	 * false gives sort code 2 and a first scroll to the top; true gives sort code 1 and a first
	 * scroll to the bottom.
	 */
	boolean mSortAscending = false;

	private IImageList mAllImages;

	private View mNoImagesView;

	private GridViewSpecial mGvs;

	private ImageLoader mLoader;

	private static final String STATE_SCROLL_POSITION = "scroll_position";

	/**
	 * Sentinel meaning no saved scroll position, in which case onLayoutComplete picks an end of
	 * the grid by sort order.
	 */
	private static final float INVALID_POSITION = -1f;

	private Thread mWorkerThread;

	private BroadcastReceiver mReceiver = null;

	private ContentObserver mDbObserver = null;

	private boolean mUnmounted;

	private boolean mScanning;

	/**
	 * Media-type mask passed to ImageManager; setupInclusion limits it to the bits of 5, or forces
	 * 2.
	 */
	private int mInclusion;

	private static final int MSG_GALLERY_CHANGE = 0xF123;

	private Handler mHandler = null;

	/**
	 * Stays true until onResume; together with mLayoutComplete it gates key handling.
	 */
	private boolean mPausing = true;

	private Dialog mMediaScanningDialog;

	private boolean mLayoutComplete;

	/**
	 * True between startWorker and abortWorker; list and count results that arrive while it is
	 * false are dropped, so an aborted worker cannot install stale data.
	 */
	private boolean mStart = false;

	private float mScrollPosition = INVALID_POSITION;

	private boolean mConfigurationChanged = false;

	/**
	 * Map keyed by full-size image URI, taken from PhotoSelectorManager in the first onResume;
	 * toggles and select-all edit the map it returned.
	 */
	private HashMap<Uri, Util.MediaImageInfo> mMultiSelected = null;

	private String mSubTitle;

	private TitleBar mTitleBar;

	/**
	 * Number of images in the current list that are selected; kept by toggles and select-all and
	 * overwritten by the stat thread's count.
	 */
	private int mSelectCount = 0;

	private boolean mIsEdit;

	private Intent mIntent = null;

	private String mBucketID = null;

	private void initHandler() {
		// Created on the UI thread with no looper argument, so observer callbacks, loader messages
		// and worker posts all run on the main thread.
		mHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_GALLERY_CHANGE:
						Log.d(LOG_TAG, "MSG_GALLERY_CHANGE");
						// A forced rebake that re-reads the scanner state, so the list reloads
						// even when the mount and scan flags are unchanged.
						rebake(false,
								ImageManager.isMediaScannerScanning(getContentResolver()),
								true);
						break;
					default:
						break;
				}
				return false;
			}
		});
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		initHandler();
		mIntent = getIntent();
		Bundle bunde = mIntent.getExtras();
		boolean bSelectedALl = bunde.getBoolean("album_selected_all", false);
		mBucketID = bunde.getString("bucketId");
		

		setContentView(R.layout.image_gallery);
		mNoImagesView = findViewById(R.id.no_images);

		mGvs = (GridViewSpecial) findViewById(R.id.grid);
		mGvs.setListener(this);
		setupInclusion();
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		mTitleBar.setInitSelectedAll(bSelectedALl);
		mTitleBar.setListener(new TitleBar.OnCallbackListener() {

			@Override
			public void onSelectAll(boolean selected) {
				// Stopping the stat thread sets mAbort, so its pending count is discarded and
				// cannot overwrite the count computed here.
				stopStatWorker();
				if (selected) {
					int photos = PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT;
					int count = mAllImages.getCount();
					int cur = 0;
					int bigger = mMultiSelected.size();
					if (bigger < photos) {
						// Adds at most as many images as the map has room for and this list has
						// unselected. Example: limit 50, map holds 45 (some from other buckets),
						// list of 20 with 3 selected gives num = min(5, 17) = 5. The loop walks
						// from index 0, skipping selected images. An invalid image uses up one of
						// num without being added, so fewer than num may be added.
						int num = Math.min(photos - bigger, count - mSelectCount);
						int i = 0;
						IImage image;
						int oldSelectCount = mSelectCount;
						while (i < num && cur < count) {
							image = mAllImages.getImageAt(cur);
							if (!mMultiSelected.containsKey(image
									.fullSizeImageUri())){
								if (image.isValid()) {
									Util.MediaImageInfo info = new Util.MediaImageInfo();
									info.id = image.getId();
									info.uri = image.fullSizeImageUri();
									info.dataPath = image.getDataPath();
									info.dateTaken = image.getDateTaken();
									info.mimeType = image.getMimeType();
									info.rotation = image.getDegreesRotated();
									info.title = image.getTitle();
									info.bucketID = mBucketID;
									mMultiSelected.put(image.fullSizeImageUri(),
											info);
									mSelectCount++;
								}
								i++;
							}
							cur++;
						}
						if (mSelectCount == photos && mSelectCount < count) {
							
						}
						if (oldSelectCount == mSelectCount) {
						}
					}
				} else {
					IImage image;
					for (int i = 0; i < mAllImages.getCount(); i++) {
						image = mAllImages.getImageAt(i);
						// Only this list's URIs are removed; selections from other buckets stay in
						// the map while mSelectCount drops to 0.
						mMultiSelected.remove(image.fullSizeImageUri());
					}
					mSelectCount = 0;
				}
				updateTitleBar();
				mGvs.invalidate();
			}

			@Override
			public void onDone() {
				PhotoSelectorManager photoSelMgr = PhotoSelectorManager
						.getInstance();
				if (photoSelMgr != null) {
					// The activity only returns OK when the manager reports enough memory; with no
					// manager instance, nothing happens.
					if (photoSelMgr.isMemorySizeOk()) {
						ImageGallery.this.setResult(RESULT_OK);
						ImageGallery.this.finish();
					} else {
						Toast.makeText(ImageGallery.this, R.string.err_no_enough_space_for_pics, 5000).show();
					}
				}
			}

			@Override
			public void onBack() {
				Bundle bundle = new Bundle();
				// Cancel returns the launching intent itself with the current count under
				// "select_picture".
				bundle.putInt("select_picture", mSelectCount);
				mIntent.putExtras(bundle);
				ImageGallery.this.setResult(RESULT_CANCELED, mIntent);
				ImageGallery.this.finish();
			}
		});
		mTitleBar.setTitle(0);
		mLoader = new ImageLoader(getContentResolver(), mHandler);
		mDbObserver = new ContentObserver(mHandler) {

			public void onChange(boolean selfChange) {
				Log.d(LOG_TAG, "ContentObserver onChange!");
				// Coalesce bursts of changes into a single delayed reload
				if (mHandler != null) {
					// Each change cancels the pending reload and schedules a new one 1000 ms
					// later. Example: changes at 0, 300 and 800 ms give one reload at 1800 ms.
					mHandler.removeMessages(MSG_GALLERY_CHANGE);
					Message msg = mHandler
							.obtainMessage(MSG_GALLERY_CHANGE);
					mHandler.sendMessageDelayed(msg, 1000);
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Read on the next layout, which then also scrolls to the first selected image.
		mConfigurationChanged = true;
	}

	boolean canHandleEvent() {
		// Keys are ignored until the activity is resumed and the grid has laid out once.
		return !mPausing && mLayoutComplete;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!canHandleEvent()) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			Bundle bundle = new Bundle();
			bundle.putInt("select_picture", mSelectCount);
			mIntent.putExtras(bundle);
			ImageGallery.this.setResult(RESULT_CANCELED, mIntent);
			finish();
			// The back key is consumed by finishing, yet false is returned.
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map is fetched only once in the activity's lifetime and kept across pauses.
		if (mMultiSelected == null) {
			PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
			mMultiSelected = photoSelMgr.getSelectedPhotos();
		}
		updateTitleBar();

		mGvs.requestFocus();
		mPausing = false;
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, so without this scheme the filter would match
		// none of them.
		intentFilter.addDataScheme("file");
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Mounting is ignored here. Unmount and eject mark storage unmounted, and the
				// scanner events set or clear scanning; rebake acts only when a flag actually
				// changes.
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

				} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					rebake(true, false, false);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
					rebake(false, true, false);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					rebake(false, false, false);
				} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
					rebake(true, false, false);
				}
			}
		};
		registerReceiver(mReceiver, intentFilter);
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				mDbObserver);
		// Assumes mounted and not scanning; a later broadcast corrects this through rebake.
		mUnmounted = false;
		mScanning = false;
		startWorker();
	}

	@Override
	public void onPause() {
		super.onPause();
		mPausing = true;

		abortWorker();

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		getContentResolver().unregisterContentObserver(mDbObserver);
	}

	private void startWorker() {
		if (!mStart) {
			// The flags are copied into finals so the worker uses the state at start time; mStart
			// prevents a second worker while one is live.
			final boolean unmounted = mUnmounted;
			final boolean scanning = mScanning;
			mWorkerThread = new Thread(
					"ImageGallery: make image list worker") {

				@Override
				public void run() {
					workerRun(unmounted, scanning);
				}
			};
			mWorkerThread.start();
			mStart = true;
		}
	}
	
	private void abortWorker() {
		// Cleared first so a makeImageListFinished already posted by the worker finds mStart false
		// and discards its list.
		mStart = false;
		stopStatWorker();
		mLoader.stop();
		mGvs.stop();
		mHandler.removeMessages(0);
	
		if (mWorkerThread != null) {
			try {
				// Blocks the UI thread until the list worker returns; the worker only posts to the
				// handler and never waits on the UI thread.
				mWorkerThread.join();
			} catch (InterruptedException ex) {
				Log.e(LOG_TAG, "join interrupted");
			}
			mWorkerThread = null;
			mHandler.removeMessages(0);
		}
	
		if (mAllImages != null) {
			// The grid and loader were stopped above before the list they use is closed.
			mAllImages.close();
			mAllImages = null;
		}
	}

	private void workerRun(boolean unmounted, boolean scanning) {
		// Unmounted storage yields the empty parameter set and so an empty list.
		ImageManager.ImageListParam p = allImages(!unmounted);

		final IImageList allImages = ImageManager.makeImageList(
				getContentResolver(), p);

		final IImageList finalImages = allImages;

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Runs on the UI thread; the list is installed only if no abort happened in
				// between.
				makeImageListFinished(finalImages);
			}
		});
	}

	private void makeImageListFinished(IImageList finalImages) {
		if (mStart) {
			mAllImages = finalImages;
			mAllImages.openCursor();
			mGvs.setImageList(mAllImages);
			mGvs.setLoader(mLoader);
			mGvs.start();
			mNoImagesView
					.setVisibility(mAllImages.getCount() > 0 ? View.GONE
							: View.VISIBLE);

			// A new count is started for every new list so mSelectCount matches that list.
			startStatWorker();
		}
	}

	private void rebake(boolean unmounted, boolean scanning, boolean bForce) {
		// Nothing happens unless the mount or scan state changes or the call is forced.
		if (unmounted != mUnmounted || scanning != mScanning || bForce) {
			abortWorker();
	
			mUnmounted = unmounted;
			mScanning = scanning;
	
			// The previous dialog is cancelled first, so at most one scanning dialog is open.
			if (mMediaScanningDialog != null) {
				mMediaScanningDialog.cancel();
				mMediaScanningDialog = null;
			}
			if (mScanning) {
				mMediaScanningDialog = ProgressDialog.show(this,
							null,
							getResources().getString(R.string.wait),
							true,
							true);
			}
	
			// With storage unmounted, no worker runs and the empty view stays visible.
			if (mUnmounted) {
				mNoImagesView.setVisibility(View.VISIBLE);
			} else {
				mNoImagesView.setVisibility(View.GONE);
				startWorker();
			}
			// After each reload, selected entries whose files are gone are dropped and the title
			// is updated.
			recheckSelectedPhotos();
		}
	}

	private void recheckSelectedPhotos() {
		PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
		HashMap<Uri, Util.MediaImageInfo> mapFiles = photoSelMgr.getSelectedPhotos();
		Log.d(LOG_TAG, "Before check!SelectedSize=" + mapFiles.size());
		Collection<Util.MediaImageInfo> values = mapFiles.values();
		Iterator<Util.MediaImageInfo> iterator = values.iterator();
		while (iterator.hasNext()) {
			Util.MediaImageInfo info = iterator.next();
			// Null entries and entries whose dataPath is missing on disk are removed through the
			// iterator, which avoids a ConcurrentModificationException.
			if (info == null || (info != null && !new File(info.dataPath).exists())) {
				Log.d(LOG_TAG, "Remove selected photo:" + (info == null ? null : info.dataPath));
				iterator.remove();
			}
		}
		Log.d(LOG_TAG, "After check!SelectedSize=" + mapFiles.size());

		if (mTitleBar != null) {
			mTitleBar.setTitle(mapFiles.size() < 0 ? 0 : mapFiles.size());
		}
	}

	private Thread mStatThread = null;

	private boolean mChanged = false;

	/**
	 * Volatile so the stat thread sees an abort set on the UI thread.
	 */
	volatile boolean mAbort = false;

	private void startStatWorker() {
		mAbort = false;
		mChanged = false;
		final IImageList finalImages = mAllImages;
		// The stat thread reads a copy of the selection, so UI-thread toggles never touch the map
		// it iterates; mChanged records those toggles instead.
		final HashMap<Uri, Util.MediaImageInfo> finalMap = new HashMap<Uri, Util.MediaImageInfo>(mMultiSelected);
		mStatThread = new Thread(
				"ImageGallery: stat worker") {

			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				statRun(finalMap, finalImages);
			}
		};
		mStatThread.start();
	}

	private void stopStatWorker() {
		mAbort = true;
		if (mStatThread != null) {
			try {
				mStatThread.join();
			} catch (InterruptedException ex) {
				Log.e(LOG_TAG,
						"join interrupted(stat thread)");
			}
			mStatThread = null;
		}
	}

	private void statRun(HashMap<Uri, Util.MediaImageInfo> map, IImageList images) {
		// When aborted this yields 0, which statSelectCountFinished then ignores because mAbort is
		// set.
		int selectCount = getSelectCount(map, images);
		final int finalCount = selectCount;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				statSelectCountFinished(finalCount);
			}
		});
	}

	private int getSelectCount(HashMap<Uri, Util.MediaImageInfo> map,
			IImageList allImages) {
		int count = 0;
		// An empty selection, a missing list or an empty list count as 0 without iterating.
		if (map != null && map.size() > 0 && allImages != null
				&& allImages.getCount() > 0) {
			for (int i = 0; i < allImages.getCount(); i++) {
				if (mAbort) {
					return 0;
				}
				IImage image = allImages.getImageAt(i);
				if (map.containsKey(image.fullSizeImageUri())) {
					count++;
				}
			}
			return count;
		}
		return 0;
	}

	private void setSelectToolBar() {
	}

	private void statSelectCountFinished(int count) {
		if (mStart && !mAbort && mAllImages != null) {
			// If the selection changed during the count, a fresh count on a new copy is started;
			// this count is still applied until that one finishes.
			if (mChanged) {
				stopStatWorker();
				startStatWorker();
			}
			mSelectCount = count;
			setSelectToolBar();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here and restored in onRestoreInstanceState, then applied in onLayoutComplete.
		outState.putFloat(STATE_SCROLL_POSITION, mScrollPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mScrollPosition = state.getFloat(STATE_SCROLL_POSITION,
				INVALID_POSITION);
	}

	private void setupInclusion() {
		// The default is 5. A caller's "mediaTypes" is masked to those bits, so 7 becomes 5 and 4
		// stays 4. "pick-drm" overrides the mask to 2.
		mInclusion = 5;
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mInclusion = extras.getInt("mediaTypes",mInclusion);
				mInclusion &= 5;
			}
			if (extras != null && extras.getBoolean("pick-drm")) {
				Log.d(LOG_TAG, "pick-drm is true");
				mInclusion = 2;
			}
		}
	}

	private ImageManager.ImageListParam allImages(
			boolean storageAvailable) {
		if (!storageAvailable)
			return ImageManager.getEmptyImageListParam();
		Bundle extras = getIntent().getExtras();
		String bucketId = extras != null ? extras.getString("bucketId") : null;
		int sort = mSortAscending ? 1 : 2;
		return ImageManager.getImageListParam(ImageManager.DataLocation.EXTERNAL, mInclusion,
				sort, bucketId);
	}

	private void toggleMultiSelected(IImage image) {
		if (mMultiSelected.containsKey(image.fullSizeImageUri())) {
			mMultiSelected.remove(image.fullSizeImageUri());
			mSelectCount--;
		} else {
			int photos = PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT;
			// The limit applies to the whole map, including other buckets; at the limit a toast is
			// shown and nothing is added.
			if (mMultiSelected.size() >= photos) {
				String tip = getString(R.string.err_too_many_photos, PictureNoteGlobalDef.PHOTO_MAX_NUM);
				Toast.makeText(this, tip, 2000).show();
			} else {
				// Invalid images are skipped silently, so the count and the map stay unchanged.
				if (image.isValid()) {
					Util.MediaImageInfo info = new Util.MediaImageInfo();
					info.id = image.getId();
					info.uri = image.fullSizeImageUri();
					info.dataPath = image.getDataPath();
					info.dateTaken = image.getDateTaken();
					info.mimeType = image.getMimeType();
					info.rotation = image.getDegreesRotated();
					info.title = image.getTitle();
					info.bucketID = mBucketID;
					mMultiSelected.put(image.fullSizeImageUri(), info);
					mSelectCount++;
				}
			}
		}
		updateTitleBar();
		// Marks the selection as changed so a running count restarts when it finishes.
		mChanged = true;
		setSelectToolBar();
		mGvs.invalidate();
	}

	public void onImageClicked(int index) {
		// Indices outside the current list are ignored.
		if (index >= 0
				&& index < mAllImages.getCount()) {
			mGvs.setPressedIndex(index);
			IImage image = mAllImages.getImageAt(
					index);
			toggleMultiSelected(image);
		}
	}

	@Override
	public void onImageTapped(int index) {
		// A tap clears the pressed highlight, unlike a click, which sets it.
		mGvs.setPressedIndex(-1);
		IImage image = mAllImages.getImageAt(
				index);
		toggleMultiSelected(image);
	}

	public void onLayoutComplete(boolean changed) {
		mLayoutComplete = true;
		// With no saved position, the grid scrolls to the end where the sort order puts the newest
		// images.
		if (mScrollPosition == INVALID_POSITION) {
			if (mSortAscending) {
				mGvs.scrollTo(0, mGvs.getHeight());
			} else {
				mGvs.scrollTo(0, 0);
			}
		} else {
			// After a configuration change the saved position is restored, then the grid jumps to
			// the first selected image in list order.
			if (mConfigurationChanged) {
				mConfigurationChanged = false;
				mGvs.scrollTo(mScrollPosition);

				for (int i = 0; i < mAllImages.getCount(); i++) {
					IImage image = mAllImages.getImageAt(
							i);
					if (isSelected(image)) {
						mGvs.scrollToImage(i);
						break;
					}
				}
			} else {
				mGvs.scrollTo(mScrollPosition);
			}
		}
	}

	public void onScroll(float scrollPosition) {
		mScrollPosition = scrollPosition;
	}

	public boolean isSelected(IImage image) {
		return mMultiSelected.containsKey(image.fullSizeImageUri());
	}

	private void updateTitleBar() {
		if (mMultiSelected.size() <= 0) {
			mTitleBar.setTitle(0);
		} else {
			mTitleBar.setTitle(mMultiSelected.size());
		}
	}
}
