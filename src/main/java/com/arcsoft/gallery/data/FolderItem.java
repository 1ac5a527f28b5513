/*
 * Abstract base for a folder or album of media, holding its FileItem list and descriptive fields,
 * with paged reads and identity lookup over mFileList, selection state and a set of content
 * listeners. Like FileItem, it bumps a class-wide version counter on each construction.
 */
package com.arcsoft.gallery.data;

import com.arcsoft.gallery.app.ContentListener;

import java.util.ArrayList;
import java.util.WeakHashMap;

public abstract class FolderItem extends MediaObject {
	public ArrayList<MediaObject> mContentList;
	public static final int INDEX_NOT_FOUND = -1;

	public ArrayList<FileItem> mFileList;// all photo item in this folder
	public String mPath;// folder file path
	public String mLocation;
	public String mTagName;
	public long mTime;
	public int mCurIndex;
	public int mTagType = CacheMgr.TAG_TYPE_ALL;
	private boolean mIsSelected = false;

	private static long sVersionSerial = 0;

	/**
	 * Keys are held weakly, so a listener never removed does not stay reachable through the
	 * folder; values are always null.
	 */
	private WeakHashMap<ContentListener, Object> mListeners = new WeakHashMap<ContentListener, Object>();

	public FolderItem() {
		nextVersionNumber();
	}

	public int getFileItemCount() {
		if(mFileList != null){
			return mFileList.size();
		} else {
			return 0;
		}
	}

	/**
	 * A duplicate listener throws IllegalArgumentException; removeContentListener likewise throws
	 * for one not present.
	 */
	public void addContentListener(ContentListener listener) {
		if (mListeners.containsKey(listener))
			throw new IllegalArgumentException();
		mListeners.put(listener, null);
	}

	public void removeContentListener(ContentListener listener) {
		if (!mListeners.containsKey(listener))
			throw new IllegalArgumentException();
		mListeners.remove(listener);
	}

	public static synchronized long nextVersionNumber() {
		return ++sVersionSerial;
	}

	/**
	 * Returns the shared counter value, not a per-folder version.
	 */
	public long reload() {
		return sVersionSerial;
	}

	private boolean isValid(int idx) {
		return 0 <= idx && idx < mFileList.size();
	}

	/**
	 * Null for a null or empty list, count <= 0, or start outside the list; end is clamped to the
	 * last index. E.g. size 10, start 8, count 5: end = min(9, 12) = 9, giving items 8 and 9;
	 * start 12 gives end 9 < start, so null.
	 */
	public ArrayList<FileItem> getMediaItem(int start, int count) {
		if (mFileList == null) {
			return null;
		}
		int s = mFileList.size();
		if ((s <= 0) || count <= 0) {
			return null;
		}
		int end = Math.min(s - 1, start + count - 1);
		ArrayList<FileItem> result = null;

		if (start <= end && isValid(start) && isValid(end)) {
			result = new ArrayList<FileItem>();
			for (int i = start; i <= end; i++) {
				result.add(mFileList.get(i));
			}
		}
		return result;
	}

	/**
	 * Linear scan by identity; the == test also matches two null identities. mFileList must be
	 * non-null.
	 */
	public int getIndexOfItem(String identity, int hint) {
		for (int i = 0; i < mFileList.size(); i++) {
			String itemIdentity = mFileList.get(i).mIdentity;
			if (identity == itemIdentity
					|| (identity != null && identity.equals(itemIdentity))) {
				return i;
			}
		}

		return INDEX_NOT_FOUND;
	}

	public void select(boolean isSelected) {
		mIsSelected = isSelected;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

}
