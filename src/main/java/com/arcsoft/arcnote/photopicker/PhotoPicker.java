/*
 * Lets the user pick photos in two modes on one screen: an album grid (mGridList) where each cell
 * is a media bucket with a cover and a selected/total label, and a thumbnail grid (mGvs) of one
 * bucket's images, where tapping toggles selection. In album mode, workerRun runs on its own
 * thread, builds Item objects for the buckets and posts them and checkFinished to mHandler. Covers
 * are then requested through continueLoading and loadOne, capped at MAX_REQUESTS pending decodes,
 * and kept in mCache with distance-based eviction. In thumbnail mode, workerThumbRun builds the
 * bucket's image list, makeImageListFinished starts the grid, and a stat thread counts how many of
 * its images are selected. Selections live in the map shared through PhotoSelectorManager, and
 * per-bucket counts live in mSelectList. Media broadcasts and the content observer call rebake,
 * which stops and restarts the worker of the current mode; lifecycle and mode switches pause one
 * mode and resume the other.
 */
package com.arcsoft.arcnote.photopicker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.arcnote.Log;
import com.arcsoft.arcnote.PhotoSelectorManager;
import com.arcsoft.arcnote.PictureNoteGlobalDef;
import com.arcsoft.arcnote.R;
import com.arcsoft.arcnote.UTILS;
import com.arcsoft.arcnote.photopicker.base.FolderImageLoader;
import com.arcsoft.arcnote.photopicker.base.IImage;
import com.arcsoft.arcnote.photopicker.base.IImageList;
import com.arcsoft.arcnote.photopicker.base.ImageLoader;
import com.arcsoft.arcnote.photopicker.base.ImageManager;
import com.arcsoft.arcnote.photopicker.base.Util;
import com.arcsoft.arcnote.photopicker.base.Util.MediaImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Represents PhotoPicker which contains albums of photos and photo thumbnails
 *  of an album.
 */
public class PhotoPicker extends Activity implements HorGridList.Listener,
        View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "PhotoPicker";
    /**
     * Mode values; setUIMode accepts only values from UI_MODE_ALBUM to UI_MODE_THUMBNAIL
     * inclusive, and rebake, onKeyUp and the pause/resume dispatchers branch on them.
     */
    private static final int UI_MODE_ALBUM = 1;
    private static final int UI_MODE_THUMBNAIL = 2;

    // Marks that no scroll position has been stored.
    private static final float INVALID_POSITION = -1.0f;

    /**
     * Bundle key under which onSaveInstanceState stores mScrollPosition and onRestoreInstanceState
     * reads it back.
     */
    private static final String STATE_SCROLL_POSITION = "scroll_position";

    // Posted to mHandler when the media database changes.
    private static final int MSG_GALLERY_CHANGE = 61731;

    // mLoadingStr is the string displayed in an item while the
    // cover is being fetched.
    private String mLoadingStr;

    /**
     * checkBucketIds skips this bucket because checkImageList already adds it as its own item from
     * IMAGE_LIST_DATA, so it is listed only once.
     */
    private static final String CAMERA_BUCKET = ImageManager.CAMERA_IMAGE_BUCKET_ID;

    /**
     * 1024 * 1024 * 2 = 2,097,152 bytes; checkLowStorage shows a toast when free external space
     * falls below this.
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024 * 1024 * 2;

    // The maximum number of decode requests to queue ahead
    private static final int MAX_REQUESTS = 12;

    /**
     * Describes a fixed album that checkImageList builds before the ordinary buckets; mInclude and
     * mBucketId go to createImageList, while mType, mStringId and the others go to the Item
     * constructor.
     */
    private static final class ImageListData {
        ImageListData(int type, int include, String bucketId, int stringId) {
            mType = type;
            mInclude = include;
            mBucketId = bucketId;
            mStringId = stringId;
        }

        int mType;
        int mInclude;
        String mBucketId;
        int mStringId;
    }

    static final boolean SUPPORT_VIDEO = false;

    /**
     * Walked in order by checkImageList; an entry whose image count equals the previous entry's
     * count is not added as an item.
     */
    private static final ImageListData IMAGE_LIST_DATA[] = new ImageListData[] {
        new ImageListData(2, 1, CAMERA_BUCKET, R.string.camera_images),
    };

    /**
     * Start as the album dimensions from resources, but loadOne overwrites both with the grid
     * width, so cover bitmaps built in loadImageDone are square.
     */
    private int mAlbumHeight, mAlbumWidth;
    private TitleBar mTitleBar;
    // Borders around an album cover.
    private Rect mPadding = new Rect();

    private boolean mIsEdit = false;

    // The number of the selected images of the buckets which are not in the screen .
    private List<SelectItem> mSelectList = Collections.synchronizedList(new ArrayList<SelectItem>());
    
    /**
     * Decides which state rebake, dealPauseState, dealResumeState, onBack and the back key act on.
     */
    private int mUIMode = UI_MODE_ALBUM;

    /**
     * Read by allImages to pick the sort argument and by the thumbnail grid's onLayoutComplete to
     * pick the starting scroll end; initThumbData resets it to false.
     */
    boolean mSortAscending = false;

    /**
     * Cleared in onResumeThumb and set in onPauseThumb; canHandleEvent needs it false.
     */
    private boolean mPausing = true;
    /**
     * True from startThumbWorker until abortThumbWorker; makeImageListFinished and
     * statSelectCountFinished ignore results that arrive while it is false.
     */
    private boolean mStartThumb = false;

    /**
     * Updated on every thumbnail-grid scroll and saved across instance state; INVALID_POSITION
     * makes onLayoutComplete scroll to an end instead.
     */
    private float mScrollPosition = INVALID_POSITION;

    // Set when the configuration has changed.
    private boolean mConfigurationChanged = false;
    /**
     * Shared selection map from PhotoSelectorManager, keyed by full-size image URI; null until the
     * first onResumeThumb fetches it.
     */
    private HashMap<Uri, Util.MediaImageInfo> mMultiSelected = null;
    //How many photos selected in the same bucket
    private int mSelectCount = 0;

    private Intent mIntent = null;
    //The bucket_id of current selected album
    private String mBucketID = null;
    //The media type to be display
    private int mMediaType = 0;
    //Whether it is in pausing status
    private boolean mbPause = false;

    /**
     * Main-thread handler; worker threads post their results to it, so mItems, mCache and all
     * views are changed only on the main thread. It is also given to the loaders and the content
     * observer.
     */
    Handler mHandler = null;
    /**
     * Must run before the content observer and loaders are created in onCreate, since both receive
     * mHandler.
     */
    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only MSG_GALLERY_CHANGE is handled; returning false lets the Handler go on to
                // its own handleMessage.
                switch (msg.what) {
                    case MSG_GALLERY_CHANGE:
                    {
                        Log.d(TAG, "MSG_GALLERY_CHANGE");
                        // Re-reads whether the media scanner is running and forces a rebuild even
                        // if mount and scan state are unchanged.
                        rebake(false, ImageManager.isMediaScannerScanning(
                                getContentResolver()), true);
                        break;
                    }
                }
                return false;
            }
        });
    }

    // Views inflated from XML.
    private LayoutInflater mInflater;
    HorGridList mGridList;
    private View mNoImagesView;
    private GridViewSpecial mGvs;

    /**
     * Image list of the open bucket in thumbnail mode; set by makeImageListFinished and closed and
     * nulled by abortThumbWorker.
     */
    private IImageList mAllImages;

    private ImageLoader mImgLoader;
    private FolderImageLoader mLoader;

    /**
     * Last mount and scan state applied by rebake in album mode; rebake compares new values with
     * these to skip rebuilds that change nothing.
     */
    boolean mUnmounted;
    boolean mScanning;

    BroadcastReceiver mReceiver;
    ContentObserver mDbObserver;

    /**
     * Non-null exactly while a scanning progress dialog is shown; updateScanningDialog and rebake
     * use the null test as "dialog showing".
     */
    Dialog mMediaScanningDialog;

    // mLayoutComplete is set as the layout listener fires.
    boolean mLayoutComplete = false;

    // mStart is true when the grid list is ready to be filled and viewed.
    boolean mStart = false;

    // mItems is the list of items displayed by the mGridList. Each item represents
    // a bucket of images.
    ArrayList<Item> mItems = new ArrayList<Item>();

    // mWorkerThread is the thread that fetches cover images.
    Thread mWorkerThread;

    // mAbort is a flag set when the thread is being stopped.
    volatile boolean mAbort = false;

    // Caches the cover images, keyed by item index.
    private final HashMap<Integer, PickerData> mCache = new HashMap<Integer, PickerData>();

    // Maximum number of entries in the cache.
    private int mCacheNum = 60;

    // Number of decode requests that haven't completed.
    private int mPendingRequest = 0;

    // Varables maintained the visible and cacheable range of items.
    private int mStartIndex = -1, mEndIndex = -1;

    // mAllLists remembers the IImageList objects used to construct
    // cover images. When stopping the worker thread, they are closed.
    ArrayList<IImageList> mAllLists = new ArrayList<IImageList>();

    // Set when the thumbnail grid has been laid out.
    private boolean mLayoutCompleteThumb;

    // Others for switch ablum and thumbnail.
    volatile boolean mAbortThumb = false;
    /**
     * Thread running workerThumbRun; abortThumbWorker joins it before closing mAllImages.
     */
    private Thread mWorkerThreadThumb;
    /**
     * Thumbnail-mode counterparts of mUnmounted and mScanning, compared by rebake in that mode.
     */
    private boolean mUnmountedThumb;
    private boolean mScanningThumb;

    /**
     * Media type mask from setupInclusion, passed to ImageManager.getImageListParam by allImages.
     */
    private int mInclusion;
    /**
     * Background thread counting the selected images of mAllImages; started by
     * startStatThumbWorker and joined by stopStatThumbWorker.
     */
    private Thread mStatThread = null;
    /**
     * Set by toggleMultiSelected; statSelectCountFinished restarts the count when it is set,
     * because the finished count came from an older snapshot.
     */
    private boolean mChanged = false;
    private boolean mIsEditThumb = false;

    /**
     * Shows black when b is null; getEmptyData calls it with null before recycling the cell's
     * bitmap, so the view never draws a recycled bitmap.
     */
    private void setGridCellBitmap(View v, Bitmap b) {
        PhotoPickerItem iv = (PhotoPickerItem) v.findViewById(R.id.thumbnail);
        if(null != b) {
            iv.setImageBitmap(b);
        } else {
            iv.setImageResource(android.R.color.black);
        }
    }

    /**
     * Adds the selected count for a select bucket which is not in the screen
     */
    private void addSelectItem(String jsBucketID, int selectNum) {
        // Overwrites the count of an existing entry or appends a new one; null ids and counts of
        // zero or less are ignored, and callers use removeSelectItem for zero.
        int i = 0;
        if(jsBucketID != null && selectNum > 0) {
            //Whether it already exists?
            for(i = 0; i < mSelectList.size(); i++) {
                SelectItem selItem = mSelectList.get(i);
                if(selItem != null && jsBucketID.equals(selItem.mjsBucketID)) {
                    selItem.mSelectNum = selectNum;
                    return;
                }
            }
            mSelectList.add(new SelectItem(jsBucketID, selectNum));
        }
    }

    /**
     * minus selected count for a select bucket by one which is not in the screen
     */
    private void minusOneForSelectItem(String jsBucketID) {
        // Decrements the first matching entry and leaves it in the list even at zero;
        // updateGridCellView hides the label when the count is not positive. Unknown buckets are
        // ignored.
        int i = 0;
        if(jsBucketID != null) {
            for(i = 0; i < mSelectList.size(); i++) {
                SelectItem selItem = mSelectList.get(i);
                if(selItem != null && jsBucketID.equals(selItem.mjsBucketID)) {
                    selItem.mSelectNum--;
                    return;
                }
            }
        }
    }

    /**
     * Remove a select bucket from the list which is not in the screen
     */
    private void removeSelectItem(String jsBucketID) {
        // Removes only the first entry with this bucket id; addSelectItem keeps ids unique, so
        // there is at most one.
        int i = 0;
        if(jsBucketID != null) {
            for(i = 0; i < mSelectList.size(); i++) {
                SelectItem selItem = mSelectList.get(i);
                if(selItem != null && jsBucketID.equals(selItem.mjsBucketID)) {
                    mSelectList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Get the selected photo's number for a bucket, if not exist reutrn 0
     */
    private int getSelectNum(String jsBucketID) {
        // Linear scan of mSelectList; unknown or null bucket ids give 0.
        int i = 0;
        if(jsBucketID != null) {
            for(i = 0; i < mSelectList.size(); i++) {
                SelectItem selItem = mSelectList.get(i);
                if(selItem != null && jsBucketID.equals(selItem.mjsBucketID)) {
                    return selItem.mSelectNum;
                }
            }
        }
        return 0;
    }

    /**
     * Fills a cell's label and cover. For example, with 3 selected of 20 the label shows "3/20". A
     * negative count means the count is not known yet, so the thumbnail is hidden and the loading
     * text shown.
     */
    private void updateGridCellView(View v, Item item, Bitmap b) {
        TextView titleView = (TextView) v.findViewById(R.id.title);
        RelativeLayout relativeItem = (RelativeLayout) v.findViewById(R.id.relative_item);

        if (null != relativeItem) {
            int allPicNum = item.getCount();
            PhotoPickerItem iv = (PhotoPickerItem) relativeItem.findViewById(R.id.thumbnail);
            TextView snv = (TextView) relativeItem.findViewById(R.id.select_num);
            int selectNum = getSelectNum(item.getBucketID());
            if (selectNum > 0 && allPicNum > 0) {
                String strNum = Integer.toString(selectNum) + "/" + Integer.toString(allPicNum);
                snv.setVisibility(View.VISIBLE);
                snv.setText(strNum);
            } else {
                // selectNum <= 0 or allPicNum <= 0
                snv.setVisibility(View.GONE);
            }

            if (allPicNum < 0) {
                iv.setVisibility(View.INVISIBLE);
                titleView.setText(mLoadingStr);
            } else {
                iv.setVisibility(View.VISIBLE);
                iv.setBackgroundResource(R.drawable.frame3_album);

                String title = item.mName + " (" + allPicNum + ")";
                titleView.setText(title);

                if (b != null) {
                    iv.setImageBitmap(b);
                } else {
                    // Used whenever no cover bitmap exists, as when loadOne first adds a cell with
                    // b null before the decode finishes.
                    iv.setImageResource(R.color.default_cover_color);
                }
            }
        }
    }

    /**
     * Only builds views, listeners and loaders here; the workers start from onResume and from the
     * grid's first layout.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        UTILS.requestNoTitle(this);
        setContentView(R.layout.photopicker);
        initHandler();

        mInflater = getLayoutInflater();
        mLoadingStr = getString(R.string.loading);
        mGridList = (HorGridList) findViewById(R.id.gridlist);
        mGridList.setListener(this);

        mNoImagesView = findViewById(R.id.no_images);

        mGvs = (GridViewSpecial) findViewById(R.id.grid);
        mGvs.setListener(new GridViewSpecial.Listener() {
            @Override
            public void onImageClicked(int index) {
                // Presses and toggles only indices inside the current image list.
                if (index >= 0 && index < mAllImages.getCount()) {
                    mGvs.setPressedIndex(index);
                    IImage image = mAllImages.getImageAt(index);
                    toggleMultiSelected(image);
                }
            }

            @Override
            public void onImageTapped(int index) {

                // Clears any pressed highlight before toggling the tapped image.
                mGvs.setPressedIndex(-1);
                IImage image = mAllImages.getImageAt(index);
                toggleMultiSelected(image);
            }

            @Override
            public void onLayoutComplete(boolean changed) {
                // With no saved position, scrolls to the bottom when sorting ascending and to the
                // top otherwise; after a configuration change it restores the position and then
                // scrolls to the first selected image, which takes precedence.
                mLayoutCompleteThumb = true;
                if(mScrollPosition ==  INVALID_POSITION) {
                    if (mSortAscending) {
                        mGvs.scrollTo(0,mGvs.getHeight());
                    } else {                     
                        mGvs.scrollTo(0,0);
                    }
                } else {
                    if (mConfigurationChanged) {
                        // Reset this flag.
                        mConfigurationChanged = false;
                        // Scroll to the first photo that is selected.
                        mGvs.scrollTo(mScrollPosition);
    
                        for (int i = 0; i < mAllImages.getCount(); i++) {
                            IImage image = mAllImages.getImageAt(i);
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

            @Override
            public void onScroll(float scrollPosition) {
                // Kept so onSaveInstanceState and the next layout can restore it.
                mScrollPosition = scrollPosition;
            }

            @Override
            public boolean isSelected(IImage image) {
                // Selection is keyed by full-size image URI, the same key toggleMultiSelected and
                // onSelectAll use.
                return mMultiSelected.containsKey(image.fullSizeImageUri());
            }
        });

        mTitleBar = (TitleBar)findViewById(R.id.title_bar);
        mTitleBar.setListener(new TitleBar.OnCallbackListener() {
	        @Override
	        public void onSelectAll(boolean bSelected) {
	            // Stopping the stat thread leaves mAbortThumb true, so a count it already posted
	            // is dropped by statSelectCountFinished and cannot overwrite the mSelectCount
	            // computed below.
	            stopStatThumbWorker();
	            IImage image = null;
	            if(bSelected) {
	                int iMaxNum = PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT;
	                int iSum = mAllImages.getCount();
	                int iSelected= mMultiSelected.size();
	                if(iSelected < iMaxNum) {
	                    // Adds as many as the global cap allows and the bucket still has
	                    // unselected; for example, a cap of 30 with 10 selected overall, and a
	                    // bucket of 25 with 5 selected, gives min(20, 20) = 20.
	                    int iSelectCount = Math.min(iMaxNum-iSelected, iSum-mSelectCount);
	                    int i = 0;
	                    int j = 0;
	                    // Walk the images from the start, counting each unselected one. The walk
	                    // stops at the end of the list, as mSelectCount may be stale.
	                    while(i < iSelectCount && j < iSum) {
	                        image = mAllImages.getImageAt(j);
	                        if(!mMultiSelected.containsKey(image.fullSizeImageUri())) {
	                            // Invalid images still count toward i but are not added, so fewer
	                            // than iSelectCount images may end up selected.
	                            if(image.isValid()) {
	                                MediaImageInfo mdInfo = new MediaImageInfo();
	                                mdInfo.id = image.getId();
	                                mdInfo.uri = image.fullSizeImageUri();
	                                mdInfo.dataPath = image.getDataPath();
	                                mdInfo.dateTaken = image.getDateTaken();
	                                mdInfo.mimeType = image.getMimeType();
	                                mdInfo.rotation = image.getDegreesRotated();
	                                mdInfo.title = image.getTitle();
	                                // mBucketID is the bucket opened by enterThumbnailFromAlbum;
	                                // recheckSelectedPhotos later uses this id to decrement the
	                                // bucket's count.
	                                mdInfo.bucketID = mBucketID;
	                                mMultiSelected.put(image.fullSizeImageUri(), mdInfo);
	                                mSelectCount++;
	                            }
	                            i++;
	                        }
	                        j++;
	                    }
	                }
	            } else {
	                // Removes only this bucket's URIs; selections made in other buckets stay in
	                // the shared map.
	                int i;
	                for(i=0;i<mAllImages.getCount();i++) {
	                    image = mAllImages.getImageAt(i);
	                    mMultiSelected.remove(image.fullSizeImageUri());
	                }
	                mSelectCount = 0;
	            }
	            updateTitleBar();
	            mGvs.invalidate();
	        }
	
	        @Override
	        public void onDone() {
	            // Returns RESULT_OK and closes only when the selection manager's memory check
	            // passes; otherwise a toast is shown and the picker stays open. If there is no
	            // manager instance, nothing happens.
	            PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
	            if(photoSelMgr != null) {
		            if(photoSelMgr.isMemorySizeOk()) {
		                setResult(RESULT_OK);
		                finish();
		            } else {
		                Toast.makeText(PhotoPicker.this, R.string.err_no_enough_space_for_pics, 5000).show();
		            }
	            }
	        }
	
	        @Override
	        public void onBack() {
	            // Same behaviour as the hardware back key in onKeyUp.
	            if(UI_MODE_ALBUM == mUIMode) {
	            	finish();
	            } else if(UI_MODE_THUMBNAIL == mUIMode) {
	                backAlbumFromThumbnail();
	            }
	        }
        });

        // Select-all applies only to the thumbnail grid; enterThumbnailFromAlbum enables it and
        // backAlbumFromThumbnail disables it again.
        mTitleBar.enableSelectAll(false);
        mTitleBar.setTitle(0);

        Drawable d;
        d = getResources().getDrawable(R.drawable.frame3_album);
        // The frame drawable's padding is the border around a cover; loadImageDone insets the
        // cover bitmap by it and loadOne insets the select-count label by it.
        d.getPadding(mPadding);
        Log.d(TAG, "mPadding:" + mPadding.left + "," + mPadding.top + "," + mPadding.right + "," + mPadding.bottom);

        mAlbumHeight = getResources().getDimensionPixelSize(R.dimen.photo_album_height);
        mAlbumWidth  = getResources().getDimensionPixelSize(R.dimen.photo_album_width);

        // Forwards media mount and scanner broadcasts to onReceiveMediaBroadcast.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveMediaBroadcast(intent);
            }
        };
        // Each change removes any pending MSG_GALLERY_CHANGE and schedules a new one 1000 ms
        // later, so a burst of database changes produces one rebake a second after the last
        // change. Changes while paused are ignored.
        mDbObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
            	Log.d(TAG, "ContentObserver onChange!selfChange=" + selfChange);
                // Debounce change notifications before rebaking.
            	if(mHandler != null && !mbPause) {
                    mHandler.removeMessages(MSG_GALLERY_CHANGE);
                    Message msg = mHandler.obtainMessage(MSG_GALLERY_CHANGE);
                    mHandler.sendMessageDelayed(msg, 1000);
            	}
            }
        };

        ImageManager.ensureOSXCompatibleFolder();

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount and scanner intents carry file: data URIs, and an IntentFilter with actions
        // but no data scheme would not match them.
        iFilter.addDataScheme("file");
        registerReceiver(mReceiver, iFilter);

        // notifyForDescendants is false, so only change notifications sent for this exact URI
        // reach mDbObserver.
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mDbObserver);

        // Both loaders are given mHandler.
        mLoader = new FolderImageLoader(getContentResolver(), mHandler);
        mImgLoader = new ImageLoader(getContentResolver(), mHandler);

        setUIMode(UI_MODE_ALBUM);
    }

    /**
     * Unregisters the receiver and observer registered in onCreate and drops cached state; onPause
     * has already stopped the workers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        getContentResolver().unregisterContentObserver(mDbObserver);
        mSelectList.clear();
        mCache.clear();
    }

    /**
     * The album worker waits for the grid's first layout, because startWorker does nothing until
     * mLayoutComplete is set.
     */
    public void onLayoutComplete(boolean changed) {
        mLayoutComplete = true;
        if (!mStart && !mAbort) {
            startWorker();
        }
    }

    /**
     * Converts the grid's scroll state into an end-exclusive item range clamped to mItems; for
     * example, size 10, first 8 and 5 visible give the range [8, 10).
     */
    public void onScroll(int firstVisibleItem, int visibleItemCount) {
        int size = mItems.size();
        if (size > 0) {
            if (firstVisibleItem >= size) {
                firstVisibleItem = size - 1;
            }
            setVisibleItems(firstVisibleItem,
                    firstVisibleItem + (visibleItemCount + firstVisibleItem > size
                    ? (size - firstVisibleItem)
                    : visibleItemCount));
        }
    }

    /**
     * A showing dialog is cancelled when the scan state changes or items exist; a new one appears
     * only when scanning with no items. A call with the dialog showing, scanning true and no items
     * leaves it as is.
     */
    public void updateScanningDialog(boolean scanning) {
        boolean preScanning = (mMediaScanningDialog != null);
        if (preScanning != scanning || mItems.size() != 0) {
            if (preScanning) {
                mMediaScanningDialog.cancel();
                mMediaScanningDialog = null;
            } else {
                if (scanning && mItems.size() == 0) {
                    // Show only if we have nothing to show.
                    mMediaScanningDialog = ProgressDialog.show(this,
                            null, getResources().getString(R.string.wait), true, true);
                }
            }
        }
    }

    /**
     * Runs on the worker thread; the block count is cast to long before multiplying so large
     * volumes don't overflow int, and the toast is posted to the main thread.
     */
    private void checkLowStorage() {
        if (!ImageManager.hasStorage())
            return;
        String path = Environment.getExternalStorageDirectory().toString();
        StatFs fs = new StatFs(path);
        long remains = (long) fs.getAvailableBlocks() * fs.getBlockSize();

        if (remains < LOW_STORAGE_THRESHOLD) {
            mHandler.post(new Runnable() {
                public void run() {
                    checkLowStorageFinished();
                }
            });
        }
    }

    private void checkLowStorageFinished() {
        Toast.makeText(this, R.string.toast_no_enough_space, 5000).show();
    }

    /**
     * End index is exclusive; loading restarts only when the range actually changes, and
     * startWorker resets both to -1 so the first call after a restart always loads.
     */
    private void setVisibleItems(int startIndex, int endIndex) {
        if (startIndex != mStartIndex || endIndex != mEndIndex) {
            mStartIndex = startIndex;
            mEndIndex = endIndex;
            startLoading();
        }
    }

    private void showNoImagesView() {
        if (null == mNoImagesView) {
            mNoImagesView = findViewById(R.id.no_images);
        }
        mNoImagesView.setVisibility(View.VISIBLE);
        mGridList.setVisibility(View.GONE);
    }

    private void hideNoImagesView() {
        if (null != mNoImagesView) {
            mNoImagesView.setVisibility(View.GONE);
        }
        mGridList.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a new mount/scan state to the current mode, acting only when it differs from the
     * last applied state or bForce is set. The old worker is stopped and joined before the new one
     * starts, and selections are then rechecked against the files on storage.
     */
    private void rebake(boolean unmounted, boolean scanning, boolean bForce) {
        if (mUIMode == UI_MODE_ALBUM) {
            if (unmounted != mUnmounted || scanning != mScanning || bForce) {
                abortWorker();

                mUnmounted = unmounted;
                mScanning = scanning;

                updateScanningDialog(mScanning);

                if (mUnmounted) {
                    showNoImagesView();
                } else {
                    hideNoImagesView();
                    startWorker();
                }
                recheckSelectedPhotos();
            }
        } else if (mUIMode == UI_MODE_THUMBNAIL) {
            if (unmounted != mUnmountedThumb || scanning != mScanningThumb || bForce) {
                abortThumbWorker();

                mUnmountedThumb = unmounted;
                mScanningThumb = scanning;

                // Unlike album mode, the thumbnail view shows the progress dialog whenever
                // scanning, even if images are already listed.
                if (mMediaScanningDialog != null) {
                    mMediaScanningDialog.cancel();
                    mMediaScanningDialog = null;
                }

                if (scanning) {
                    mMediaScanningDialog =
                        ProgressDialog.show(this, null, getResources().getString(R.string.wait), true, true);
                }
                if(mUnmountedThumb) {
                    mNoImagesView.setVisibility(View.VISIBLE);
                } else {
                    mNoImagesView.setVisibility(View.GONE);
                    startThumbWorker();
                }
                recheckSelectedPhotos();
            }
        }
    }
    /**
     * We should recheck whether all the selected photos are exist in sdcard
     */
    private void recheckSelectedPhotos() {
        PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
        HashMap<Uri, MediaImageInfo> mapFiles = photoSelMgr.getSelectedPhotos(); 
        Log.d(TAG, "Before check!SelectedSize=" + mapFiles.size());
        Collection<MediaImageInfo> values = mapFiles.values();
        Iterator<MediaImageInfo> it = values.iterator();
        while(it.hasNext()) {
            MediaImageInfo imgInfo = it.next();
            if(imgInfo != null 
                && (imgInfo == null || (new File(imgInfo.dataPath)).exists())) {
            	continue;
            }
            //Remove it
            Log.d(TAG, "Remove selected photo:" + imgInfo.dataPath);
            it.remove();
            minusOneForSelectItem(imgInfo.bucketID);
        }
        Log.d(TAG, "After check!SelectedSize=" + mapFiles.size());
        if(mTitleBar != null) {
        	mTitleBar.setTitle(mapFiles.size() < 0 ? 0 : mapFiles.size());
        }
    }

    /**
     * Broadcasts are ignored while paused; a mount alone does nothing because the scanner-finished
     * broadcast that follows triggers the rebuild.
     */
    private void onReceiveMediaBroadcast(Intent intent) {
        if(!mbPause) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // Nothing. Wait for the SCANNER to finish.
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                rebake(true, false, false);
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            	Log.d(TAG,"ACTION_MEDIA_SCANNER_STARTED");
                rebake(false, true, false);
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            	Log.d(TAG,"ACTION_MEDIA_SCANNER_FINISHED");
               rebake(false, false, false);
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                rebake(true, false, false);
            }
        }
    }

    private boolean launchFolderGallery(int position, boolean isCanMluti) {
        Item b = mItems.get(position);
        createImageList(b);
        boolean bSelectAll = false;
        if(b.getCount() == getSelectNum(b.getBucketID())) {
            bSelectAll = true;
        } else {
            bSelectAll = false;
        }
        boolean result = b.launch(this, mIsEdit, isCanMluti, bSelectAll);
        if(isCanMluti) {
            PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
            HashMap<Uri, MediaImageInfo> mapFiles = photoSelMgr.getSelectedPhotos();
            if(mapFiles.size() >= 0) {
                mTitleBar.setTitle(mapFiles.size());
            } else {
                mTitleBar.setTitle(0);
            }
        }
        return result;
    }
    
    private boolean unselectItemImages(int position) {
    	boolean bRet = false;
    	Item b = mItems.get(position);
    	if(b != null) {
    		createImageList(b);
    		bRet = b.unselectAllImages();
    		PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
            HashMap<Uri, MediaImageInfo> mapFiles = photoSelMgr.getSelectedPhotos();
            if(mapFiles.size() >= 0) {
                mTitleBar.setTitle(mapFiles.size());
            } else {
                mTitleBar.setTitle(0);
            }
    	}
    	
    	return bRet;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * mbPause is cleared first so broadcasts and database changes are acted on again once the
     * current mode resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        mbPause = false;

        dealResumeState();
    }

    /**
     * mbPause is set before the workers stop, so broadcasts and observer changes arriving
     * meanwhile are ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        mbPause = true;
        dealPauseState();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // On cancel, the "select_picture" extra is taken as the number of selected photos in
            // mSelectedBucketID and recorded for that bucket, or the bucket's entry is removed
            // when the number is zero or less.
            case REQUEST_EDIT_PHOTO: {
                if(resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                else if (resultCode == RESULT_CANCELED) {
                    Log.d(TAG, "REQUEST_EDIT_PHOTO RESULT_CANCELED");
                    Bundle bundle = data.getExtras();
                    if(null != bundle) {
                        int iSelectNum = bundle.getInt("select_picture", 0);
                        Log.d(TAG, "SelectNum=" + iSelectNum);
                        if(iSelectNum > 0) {
                            addSelectItem(mSelectedBucketID, iSelectNum);
                        } else {
                            removeSelectItem(mSelectedBucketID);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns null for an index outside mItems or a null item.
     */
    private String getItemBucketID(int iIndex) {
        String strBucketID = null;
        if(iIndex >= 0 && iIndex < mItems.size()) {
            Item it = mItems.get(iIndex);
            if(it != null) {
                strBucketID = it.getBucketID();
            }
        }
        return strBucketID;
    }

    private String mSelectedBucketID = null;
    /**
     * The listener sits on the cell's inner layout, so its parent is the inflated cell whose
     * HorGridList.LayoutParams, set in loadOne, carry the item index. The bucket id is kept so
     * that backAlbumFromThumbnail and onActivityResult can update that bucket's count.
     */
    public void onClick(View v) {
        View parent = (View)v.getParent();
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        if (lp instanceof HorGridList.LayoutParams) {
            int position = ((HorGridList.LayoutParams) lp).index;
            mSelectedBucketID = getItemBucketID(position);
            enterThumbnailFromAlbum(position);
        }
    }

    /**
     * Returning true consumes the long press, so no click follows it; in edit mode it returns
     * false and the event goes on.
     */
    public boolean onLongClick(View v) {
        if (mIsEdit)
            return false;
        View parent = (View)v.getParent();
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        if (lp instanceof HorGridList.LayoutParams) {
            int position = ((HorGridList.LayoutParams) lp).index;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the picker in album mode and returns to the albums
        // in thumbnail mode.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(UI_MODE_ALBUM == mUIMode) {
            	finish();
            } else if(UI_MODE_THUMBNAIL == mUIMode) {
                backAlbumFromThumbnail();
            }
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Starts only after the grid has been laid out and when no worker is running; the visible
     * range is reset so the first setVisibleItems after the worker finishes always starts loading.
     */
    private void startWorker() {
        if (mLayoutComplete && !mStart) {
            mStartIndex = -1;
            mEndIndex = -1;
            mAbort = false;
            mWorkerThread = new Thread("PhotoPicker Worker") {
                public void run() {
                    workerRun();
                }
            };
            mWorkerThread.start();
            mStart = true;
        }
    }

    // Stop the background thread that populates the grid.
    private void abortWorker() {
        // Tears down album mode in an order that keeps the worker from touching freed state. The
        // loader is stopped and the worker joined before the queue, cache, items, image lists and
        // views are cleared. Posted Runnables carry what 0, so removeMessages(0) drops results the
        // worker posted, both before and after the join.
        mStartIndex = -1;
        mEndIndex = -1;
        mLoader.stop();
        mHandler.removeMessages(0);
        if (mWorkerThread != null) {
            mAbort = true;

            try {
                mWorkerThread.join();
            } catch (InterruptedException ex) {
                Log.e(TAG, "join interrupted");
            }
            mWorkerThread = null;
            mHandler.removeMessages(0);
        }

        clearLoaderQueue();

        // Covers are recycled here because their cells are about to be removed from the grid.
        for (Integer iter : mCache.keySet()) {
            PickerData r = mCache.get(iter);
            if (r != null && r.mBitmap != null) {
                r.mBitmap.recycle();
                r.mBitmap = null;
            }
        }
        mCache.clear();
        mPendingRequest = 0;

        mItems.clear();
        clearImageLists();
        mGridList.removeAllViews();

        mGridList.reset();

        mStart = false;
    }

    /**
     * Runs the steps in order on the worker thread and checks mAbort between them so abortWorker's
     * join returns quickly. Main-thread posts run in order, so the items posted by checkImageList
     * and checkBucketIds are in mItems before checkFinished runs.
     */
    private void workerRun() {
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_DEFAULT);

        checkScanning();
        if (mAbort) return;
        checkImageList();
        if (mAbort) return;
        checkBucketIds();
        if (mAbort) return;
        checkLowStorage();

        mHandler.post(new Runnable() {
            public void run() {
                checkFinished();
            }
        });
    }

    /**
     * Reads every bucket id and name once, using an empty list while scanning or unmounted, and
     * posts all new items to the main thread as one batch. Null ids and the camera bucket are
     * skipped.
     */
    private void checkBucketIds() {
        IImageList allImages;
        if (mScanning || mUnmounted) {
            allImages = ImageManager.makeEmptyImageList();
        } else {
            allImages = ImageManager.makeImageList(
                    getContentResolver(),
                    ImageManager.DataLocation.ALL,
                    1,
                    2, null);
        }

        if (mAbort) {
            allImages.close();
            return;
        }

        HashMap<String, String> ids = allImages.getBucketIds();
        allImages.close();

        if (mAbort) {
            return;
        }

        final ArrayList<Item> items = new ArrayList<Item>();
        // Add the real buckets
        for (Map.Entry<String, String> entry : ids.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.equals(CAMERA_BUCKET)) {
                continue;
            }

            Item item = new Item(5,
                                 1, key,
                                 entry.getValue());
            items.add(item);
            if (mAbort) {
                return;
            }
        }

        mHandler.post(new Runnable() {
            public void run() {
                mItems.addAll(items);
                checkBucketIdsFinished();
            }
        });
    }

    /**
     * While scanning, the no-images view is left alone because the scanning dialog covers that
     * state.
     */
    private void checkBucketIdsFinished() {
        if (!mScanning) {
            int numItems = mItems.size();

            if (numItems == 0) {
                showNoImagesView();
            } else {
                hideNoImagesView();
            }
        }
    }

    /**
     * Queries the scanner state on the worker thread and applies it to the dialog on the main
     * thread.
     */
    private void checkScanning() {
        ContentResolver cr = this.getContentResolver();
        final boolean scanning = ImageManager.isMediaScannerScanning(cr);
        mHandler.post(new Runnable() {
            public void run() {
                checkScanningFinished(scanning);
            }
        });
    }

    private void checkScanningFinished(boolean scanning) {
        updateScanningDialog(scanning);
    }

    /**
     * Builds the fixed albums from IMAGE_LIST_DATA, each posted as a separate item with its list
     * and count already set. Every list created goes into mAllLists, so even lists that end up
     * unused are closed by clearImageLists.
     */
    private void checkImageList() {
        int len = IMAGE_LIST_DATA.length;
        IImageList[] ail = new IImageList[len];
        int[] count = new int[len];

        for (int i = 0; i < len; i++) {
            ImageListData data = IMAGE_LIST_DATA[i];

            ail[i] = createImageList(data.mInclude, data.mBucketId, getContentResolver());

            if (mAbort) {
                return;
            }

            count[i] = ail[i].getCount();

            if (count[i] > 0) {
                if (i < 1 || count[i] != count[i - 1]) {
                    final Item item = new Item(data.mType, data.mInclude,
                            data.mBucketId, getResources().getString(data.mStringId));
                    item.setImageList(ail[i]);
                    item.setCount(count[i]);
                    mHandler.post(new Runnable() {
                        public void run() {
                            mItems.add(item);
                        }
                    });
                }
            }
        }
    }

    // Cached cover state of one album cell.
    private class PickerData {
        public View mView = null;
        public Bitmap mBitmap = null;
        public boolean mRequested = false;
        public boolean mCompleted = false;
        public int mIndex = -1;

        /**
         * Runs on the main thread. It scales the decoded bitmap to fill the square cell inside the
         * frame padding and crops the overflow evenly. For example, a 100x100 inner cell and a
         * 200x100 bitmap give s = 1.0 and dx = -50, so 50 pixels are cut from each side.
         */
        private void loadImageDone(Bitmap b, int n) {
            Util.Assert(mRequested);
            Util.Assert(!mCompleted);
            Util.Assert(mBitmap == null);

            // Skips drawing when the index no longer fits mItems but still updates the request
            // bookkeeping below.
            if (mIndex >= 0 && mIndex < mItems.size()) {
                Item item = mItems.get(mIndex);
                int iWidth = mAlbumWidth - mPadding.left - mPadding.right;
                int iHeight = mAlbumHeight - mPadding.top - mPadding.bottom;
                if (b != null) {
                    int h = b.getHeight();
                    int w = b.getWidth();

                    mBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(mBitmap);
                    Matrix m = new Matrix();
                    float s;
                    float dx, dy;
                    if(w*iHeight > iWidth*h) {
                        s = (float)iHeight/h;
                        dx = 0.5f*(iWidth - w*s);
                        dy = 0;
                    } else {
                        s = (float)iWidth/w;
                        dx = 0;
                        dy = 0.5f*(iHeight - h*s);
                    }
                    m.setScale(s,s);
                    m.postTranslate((int)(dx + 0.5f), (int)(dy + 0.5f));
                    c.drawBitmap(b, m, new Paint());
                    // The decoded source is recycled once drawn; only the scaled copy in mBitmap
                    // is kept.
                    b.recycle();
                }

                item.setCount(n);

                updateGridCellView(mView, item, mBitmap);
            }

            // Frees one request slot and immediately fills it with the next cell in the visible or
            // nearby range.
            mRequested = false;
            mCompleted = true;
            --mPendingRequest;
            continueLoading();
        }

        /**
         * Creates the item's image list on first use and queues a decode with the loader; the
         * callback arrives on the loader's thread and is posted back to the main thread before
         * loadImageDone runs.
         */
        public void loadImage() {
            Item item = mItems.get(mIndex);
            createImageList(item);

            // Nothing to load without an image list.
            if (item.getImageList() == null) return;

            FolderImageLoader.LoadedCallback cb = new FolderImageLoader.LoadedCallback() {
                public void run(final Bitmap b, final int n) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            loadImageDone(b, n);
                        }
                    });
                }
            };
            mLoader.getBitmap(item.getImageList(), cb, mIndex);

            mRequested = true;
        }
    }

    /**
     * Cancels decodes that are queued but not started: each one is unmarked, its view leaves the
     * grid and its request slot is freed. loadOne adds the view again when that index is loaded
     * later.
     */
    private void clearLoaderQueue() {
        int[] pending = mLoader.clearQueue();
        for (int i : pending) {
            PickerData r = mCache.get(i);
            Util.Assert(r != null);
            Util.Assert(r.mRequested);
            r.mRequested = false;
            if (r.mView != null) {
                mGridList.removeViewInLayout(r.mView);
            }
            mPendingRequest--;
        }
    }

    /**
     * Called when the visible range changes, so decodes queued for the old range give way to the
     * new range.
     */
    private void startLoading() {
        clearLoaderQueue();

        continueLoading();
    }

    /**
     * Requests the visible cells first, then alternates outward one cell below the end and one
     * above the start. For example, with mCacheNum 60 and visible [10, 16), dif = (60 - 6) / 2 =
     * 27, so the order is 16, 9, 17, 8 and so on. It stops as soon as loadOne reports the request
     * cap is reached; the one-pass do-while lets any return leave the whole search.
     */
    private void continueLoading() {
        if (mPendingRequest >= MAX_REQUESTS) {
            return;
        }

        do {
            // Load images in the visible range first.
            for (int i = mStartIndex; i < mEndIndex; ++i) {
                if (loadOne(i)) return;
            }

            int mx = mItems.size();
            int dif = (mCacheNum - (mEndIndex - mStartIndex)) / 2;
            for (int j = 1; j <= dif; ++j) {
                int k = mEndIndex - 1 + j;
                if (k < mx && loadOne(k)) return;
                k = mStartIndex - j;
                if (k >= 0 && loadOne(k)) return;
            }
        } while (false);
    }

    /**
     * Returns false without using a slot when the cell is already loaded or pending. Otherwise it
     * takes or reuses a PickerData, adds the cell view with its index, shows the placeholder and
     * requests the cover. It returns true once the cap is reached, telling continueLoading to
     * stop.
     */
    private boolean loadOne(int i) {
        Log.d(TAG, "loadOne begin!Index=" + i);
        PickerData r = mCache.get(i);
        if (r == null) {
            r = getEmptyData();
            r.mIndex = i;
            mCache.put(new Integer(i), r);
        } else if (r.mCompleted || r.mRequested) {
            return false;
        }

        View v = r.mView;
        if(v == null) {
            Log.d(TAG, "New Photo picker item!");
            v = mInflater.inflate(R.layout.photo_picker_item, null);
            RelativeLayout ri = (RelativeLayout)v.findViewById(R.id.relative_item);
            // Cells are square at the grid width, and loadImageDone sizes covers from these
            // fields.
            mAlbumWidth = mGridList.getGridWidth();
            mAlbumHeight = mGridList.getGridWidth();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mGridList.getGridWidth(), mGridList.getGridWidth());
            ri.setLayoutParams(params);
            ri.setOnClickListener(this);
            ri.setOnLongClickListener(this);

            if(null != ri) {
                TextView snv = (TextView)ri.findViewById(R.id.select_num);
                if(null != snv) {
                    RelativeLayout.LayoutParams snvParams = (RelativeLayout.LayoutParams)snv.getLayoutParams();
                    // Insets the select-count label by the frame padding so it sits inside the
                    // album border.
                    snvParams.leftMargin = mPadding.left;
                    snvParams.rightMargin = mPadding.right;
                    snvParams.bottomMargin = mPadding.bottom;
                    snv.setLayoutParams(snvParams);
                }
            }
            r.mView = v;
        }
        HorGridList.LayoutParams lp = new HorGridList.LayoutParams(i);
        // These layout params carry the index that onClick and onLongClick read back from the
        // cell.
        mGridList.addView(v, -1, lp);

        updateGridCellView(v, mItems.get(i), null);

        r.loadImage();
        mPendingRequest++;
        Log.d(TAG, "loadOne end!");
        return mPendingRequest >= MAX_REQUESTS;
    }

    /**
     * Below mCacheNum entries a new object is made. Once full, it evicts the non-pending entry
     * farthest outside the visible range and skips entries inside it. With visible [10, 16), entry
     * 30 has distance 15 and entry 2 has distance 8, so 30 is evicted.
     */
    private PickerData getEmptyData() {
        PickerData r;
        if (mCache.size() < mCacheNum) {
            r = new PickerData();
        } else {
            // Find the farest entry from the visible range
            int mx = -1, mi = -1;
            for (Integer iter : mCache.keySet()) {
                int k = iter;
                PickerData data = mCache.get(k);
                if (data.mRequested) continue;
                int dist;
                if (k >= mEndIndex) {
                    dist = k - mEndIndex + 1;
                } else if (k >= mStartIndex) {
                    continue;
                } else {
                    dist = mStartIndex - k;
                }
                if (dist > mx) {
                    mx = dist;
                    mi = k;
                }
            }
            r = mCache.remove(mi);

            // The evicted view leaves the grid and is blanked before its bitmap is recycled, so it
            // never draws recycled pixels.
            if(null != r.mView) {
                mGridList.removeViewInLayout(r.mView);
                setGridCellBitmap(r.mView, null);
            }

            if (r.mCompleted) {
                r.mCompleted = false;
                if (r.mBitmap != null) {
                    r.mBitmap.recycle();
                    r.mBitmap = null;
                }
            }
        }

        return r;
    }

    /**
     * Runs on the main thread after the worker's steps. It tells the grid the item count and then
     * computes the visible range the same way onScroll does, which starts cover loading.
     */
    private void checkFinished() {
        int numItems = mItems.size();

        if (numItems > 0) {
            hideNoImagesView();

            mGridList.setMaxChildCount(numItems);
            int firstVisibleItem = mGridList.getFirstVisiblePosition();
            int visibleItemCount = mGridList.getVisibleChildCount();

            if (firstVisibleItem >= numItems) {
                firstVisibleItem = numItems - 1;
            }

            setVisibleItems(firstVisibleItem,
                    firstVisibleItem + (visibleItemCount + firstVisibleItem > numItems
                    ? (numItems - firstVisibleItem)
                    : visibleItemCount));
        } else {
            showNoImagesView();
        }
    }

    /**
     * Creates the item's image list only when it has none; mItems serves as the lock around that
     * check and assignment.
     */
    private void createImageList(Item item) {
        synchronized(mItems) {
            if (item.getImageList() == null) {
                IImageList list = createImageList(
                        item.mInclusion, item.mBucketId, getContentResolver());

                item.setImageList(list);
            }
        }
    }

    /**
     * Every list is added to mAllLists so that clearImageLists closes it when album mode is torn
     * down.
     */
    private IImageList createImageList(int mediaTypes, String bucketId,
            ContentResolver cr) {
        IImageList list = ImageManager.makeImageList(
                cr,
                ImageManager.DataLocation.ALL,
                mediaTypes,
                2, bucketId);
        mAllLists.add(list);
        return list;
    }

    /**
     * Closes every list handed out by createImageList; abortWorker clears mItems just before this,
     * so no item keeps a closed list.
     */
    private void clearImageLists() {
        for (IImageList list : mAllLists) {
            list.close();
        }
        mAllLists.clear();
    }

    /**
     * Only switches which grid is visible; the callers stop and start the workers.
     */
    private void setUIMode(int iMode) {
        if(iMode >= UI_MODE_ALBUM && iMode <= UI_MODE_THUMBNAIL) {
            mUIMode = iMode;
            if(UI_MODE_ALBUM == mUIMode) {
                mGridList.setVisibility(View.VISIBLE);
                mGvs.setVisibility(View.INVISIBLE);
            } else if(UI_MODE_THUMBNAIL == mUIMode) {
            	mGridList.setVisibility(View.INVISIBLE);
            	mGvs.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes a selected image, or adds it when the global cap is not reached and the image is
     * valid; at the cap, a toast is shown and nothing changes. mChanged is set so that a stat
     * count already running is redone with the new selection.
     */
    private void toggleMultiSelected(IImage image) {
        if (mMultiSelected.containsKey(image.fullSizeImageUri())) {
            mMultiSelected.remove(image.fullSizeImageUri());
            mSelectCount--;
        } else {
            int maxNum = PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT;
            if(mMultiSelected.size() >= maxNum) {
                String strTip = getString(R.string.err_too_many_photos, PictureNoteGlobalDef.PHOTO_MAX_NUM);
                Toast.makeText(this, strTip, 2000).show();
            } else {
                if(image.isValid()) {
                    MediaImageInfo mdInfo = new MediaImageInfo();
                    mdInfo.id = image.getId();
                    mdInfo.uri = image.fullSizeImageUri();
                    mdInfo.dataPath = image.getDataPath();
                    mdInfo.dateTaken = image.getDateTaken();
                    mdInfo.mimeType = image.getMimeType();
                    mdInfo.rotation = image.getDegreesRotated();
                    mdInfo.title = image.getTitle();
                    mdInfo.bucketID = mBucketID;
                    mMultiSelected.put(image.fullSizeImageUri(), mdInfo);
                    mSelectCount++;
                }
            }
        }

        updateTitleBar();
        mChanged = true;
        mGvs.invalidate();
    }

    /**
     * Shows the size of the shared selection map, or 0 when it is empty.
     */
    private void updateTitleBar() {
        if (mMultiSelected.size() <= 0) {
            mTitleBar.setTitle(0);
        } else {
            mTitleBar.setTitle(mMultiSelected.size());
        }
    }

    /**
     * The thumbnail grid's next onLayoutComplete reads this flag and scrolls to the first selected
     * image.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfigurationChanged = true;
    }

    /**
     * True only while thumbnail mode is resumed and its grid has been laid out.
     */
    boolean canHandleEvent() {
        return !mPausing && mLayoutCompleteThumb;
    }

    /**
     * The mount and scan flags are copied into finals so the thread sees the values from the
     * moment it started.
     */
    private void startThumbWorker() {
        if (!mStartThumb) {
            final boolean unmounted = mUnmountedThumb;
            final boolean scanning = mScanningThumb;
            mWorkerThreadThumb = new Thread("ImageGallery: make image list worker") {
                public void run() {
                    workerThumbRun(unmounted, scanning);
                }
            };
            mWorkerThreadThumb.start();
            mStartThumb = true;
        }
    }

    // Stop the background thread that populates the grid.
    private void abortThumbWorker() {
        // mStartThumb is cleared first so that a makeImageListFinished already posted ignores its
        // list. The stat thread, loader and grid are stopped before the list worker is joined and
        // mAllImages is closed.
        mStartThumb = false;
        stopStatThumbWorker();

        mImgLoader.stop();
        mGvs.stop();

        mHandler.removeMessages(0);

        if (mWorkerThreadThumb != null) {
            try {
                mWorkerThreadThumb.join();
            } catch (InterruptedException ex) {
                Log.e(TAG, "join interrupted");
            }
            mWorkerThreadThumb = null;
            mHandler.removeMessages(0);
        }

        if (mAllImages != null) {
            mAllImages.close();
            mAllImages = null;
        }
    }

    /**
     * Runs on the main thread; only while thumbnail mode is still started does it open the list's
     * cursor, hand it to the grid, show the no-images view for an empty list and start counting
     * selections.
     */
    private void makeImageListFinished(IImageList allImages) {
        if(mStartThumb) {
            mAllImages = allImages;
            mAllImages.openCursor();
            mGvs.setImageList(mAllImages);
            mGvs.setLoader(mImgLoader);
            mGvs.start();
            mNoImagesView.setVisibility(
                mAllImages.getCount() > 0 ? View.GONE : View.VISIBLE);
            startStatThumbWorker();
        }
    }

    /**
     * Builds the list of the open bucket on the worker thread, as an empty list when storage is
     * unmounted, and posts it to the main thread.
     */
    private void workerThumbRun(boolean unmounted, boolean scanning) {
        IImageList allImages;

        ImageManager.ImageListParam p = allImages(!unmounted);
        allImages = ImageManager.makeImageList(getContentResolver(), p);

        final IImageList finalImages = allImages;

        mHandler.post(new Runnable() {
            public void run() {
                makeImageListFinished(finalImages);
            }
        });
    }

    /**
     * Counts on the stat thread and posts the result to the main thread.
     */
    private void statRun(final HashMap<Uri, MediaImageInfo> map, final IImageList allImages) {
        int selCount = getSelectCount(map, allImages);
        final int finalCount = selCount;
        mHandler.post(new Runnable() {
            public void run() {
                statSelectCountFinished(finalCount);
            }
        });
    }

    /**
     * Counts the images of allImages whose URI is in the map; empty inputs give 0, and so does an
     * abort mid-walk, though the result of an aborted walk is then discarded by
     * statSelectCountFinished.
     */
    private int getSelectCount(HashMap<Uri, MediaImageInfo> map, IImageList allImages) {
        if(map != null && map.size() > 0
            && allImages != null && allImages.getCount() > 0) {
            int selCount = 0;
            int i = 0;
            IImage image = null;
            for(i=0; i<allImages.getCount(); i++) {
                if (mAbortThumb) {
                    return 0;
                }

                image = allImages.getImageAt(i);
                if(map.containsKey(image.fullSizeImageUri())) {
                    selCount++;
                }
            }
            return selCount;
        }
        return 0;
    }

    /**
     * Applies the count only while thumbnail mode runs and the count was not aborted. If the
     * selection changed meanwhile, a fresh count is started, and its result later replaces the one
     * stored here.
     */
    private void statSelectCountFinished(final int finalCount) {
        if(mStartThumb && !mAbortThumb && mAllImages != null) {
            if(mChanged) {
                stopStatThumbWorker();
                startStatThumbWorker();
            }
            mSelectCount = finalCount;
        }
    }

    private void startStatThumbWorker() {
        mAbortThumb  = false;
        mChanged = false;
        // The worker counts against a copy of the selection, so taps on the main thread don't
        // change the map while it is being read.
        final HashMap<Uri, MediaImageInfo> finalMap = new HashMap<Uri, MediaImageInfo>(mMultiSelected);
        final IImageList finalImages = mAllImages;
        mStatThread = new Thread("ImageGallery: stat worker") {
            public void run() { 
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                statRun(finalMap, finalImages);
            }
        };
        mStatThread.start();
    }

    /**
     * Sets the abort flag that getSelectCount polls, then waits for the thread to end.
     */
    private void stopStatThumbWorker() {
        mAbortThumb  = true;
        if(mStatThread != null) {
            try {
                mStatThread.join();
            } catch (InterruptedException ex) {
                Log.e(TAG, "join interrupted(stat thread)");
            }
            mStatThread = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(STATE_SCROLL_POSITION, mScrollPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mScrollPosition = savedInstanceState.getFloat(STATE_SCROLL_POSITION, INVALID_POSITION);
    }

    private void setupInclusion() {
        mInclusion = 5;
        // Keeps only the bits of mMediaType that are also set in 5.
        mInclusion = mMediaType & 5;
    }

    /**
     * Parameters for the open bucket's image list on external storage, filtered by mInclusion and
     * mBucketID, with the sort argument chosen by mSortAscending; unavailable storage gives an
     * empty list.
     */
    private ImageManager.ImageListParam allImages(boolean storageAvailable) {
        if (!storageAvailable) {
            return ImageManager.getEmptyImageListParam();
        }
        return ImageManager.getImageListParam(
                ImageManager.DataLocation.EXTERNAL, mInclusion,
                mSortAscending 
                    ? 1
                    : 2, mBucketID);
    }

    private void dealPauseState() {
        if(mUIMode == UI_MODE_ALBUM) {
            onPauseAlbum();
        } else if(mUIMode == UI_MODE_THUMBNAIL) {
            onPauseThumb();
        }
    }

    private void dealResumeState() {
        if(mUIMode == UI_MODE_ALBUM) {
            onResumeAlbum();
        } else if(mUIMode == UI_MODE_THUMBNAIL) {
            onResumeThumb();
        }
    }

    private void onPauseThumb() {
        mPausing = true;
        abortThumbWorker();
    }

    /**
     * Fetches the shared selection map once and keeps the same object from then on. Mount and scan
     * state are reset to false so the worker builds the real bucket list.
     */
    private void onResumeThumb() {
        if(null == mMultiSelected) {
            PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
            mMultiSelected = photoSelMgr.getSelectedPhotos(); 
        }
        updateTitleBar();

        mGvs.requestFocus();
        mPausing = false;
        mUnmountedThumb = false;
        mScanningThumb = false;
        startThumbWorker();
    }

    private void onPauseAlbum() {
        abortWorker();
    }

    /**
     * Shows the current selection total, clears the old items and starts the album worker; if the
     * grid has not been laid out yet, onLayoutComplete starts it instead.
     */
    private void onResumeAlbum() {
        PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
        HashMap<Uri, MediaImageInfo> mapFiles = photoSelMgr.getSelectedPhotos();
        if(mapFiles.size() <= 0) {
            mTitleBar.setTitle(0);
        } else {
            mTitleBar.setTitle(mapFiles.size());
        }

        mItems.clear();
        mUnmounted = false;
        mScanning = false;
        startWorker();
    }

    /**
     * Resets the thumbnail state before each entry into a bucket so scroll position, counts and
     * flags from the previous bucket don't carry over.
     */
    private void initThumbData() {
        mConfigurationChanged = false;
        mSelectCount = 0;
        mSortAscending = false;
        mPausing = true;
        mStartThumb = false;
        mScrollPosition = -1f;
        mStatThread = null;
        mChanged = false;
        mAbort = false;
    }

    /**
     * The item is read before onPauseAlbum, because abortWorker clears mItems. The bucket counts
     * as fully selected when its image count equals the recorded count; for example, 12 images
     * with 12 recorded turns select-all on.
     */
    private void enterThumbnailFromAlbum(int iIndex) {
        if(iIndex < 0 || iIndex >= mItems.size()) {
            return;
        }
        setUIMode(UI_MODE_THUMBNAIL);
        Item item = mItems.get(iIndex);
        createImageList(item);
        mBucketID = item.mBucketId;
        mMediaType = item.getIncludeMediaTypes();
        setupInclusion();
        // Judge whether selected all the photos in a bucket
        boolean bSelectedAll = false;
        if(item.getCount() == getSelectNum(item.getBucketID())) {
            bSelectedAll = true;
        } else {
            bSelectedAll = false;
        }
        mTitleBar.enableSelectAll(true);
        mTitleBar.setInitSelectedAll(bSelectedAll);
        initThumbData();
        onPauseAlbum();
        onResumeThumb();
    }

    /**
     * Records this bucket's selected count, or removes it when zero, before the album list is
     * rebuilt, so the new cells show the updated "selected/total" labels.
     */
    private void backAlbumFromThumbnail() {
        setUIMode(UI_MODE_ALBUM);
        if(mSelectCount > 0) {
            addSelectItem(mSelectedBucketID, mSelectCount);
        } else {
            removeSelectItem(mSelectedBucketID);
        }
        mTitleBar.enableSelectAll(false);
        onPauseThumb();
        onResumeAlbum();
    }

    /**
     * One mSelectList entry: a bucket id and how many of its photos are selected.
     */
    private class SelectItem
    {
        public String mjsBucketID;
        public int mSelectNum;
        
        public SelectItem(String bucketID, int num) {
            mjsBucketID = bucketID;
            mSelectNum = num;
        }
    }

    /**
     * Request code checked in onActivityResult.
     */
    static final int REQUEST_EDIT_PHOTO = 200;
}
