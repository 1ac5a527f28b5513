package com.arcsoft.arcnote.photopicker.base;

import android.net.Uri;

import java.util.HashMap;

/**
 * Users such as FolderImageLoader call openCursor before getCount and getImageAt, and call
 * closeCursor afterwards.
 */
public interface IImageList {
	/**
	 * Opens a Cursor for this ImageList. Call this explicitly before loading
	 * the IImages.
	 */
	public void openCursor();

	/**
	 * Closes the Cursor associated with this ImageList.
	 */
	public void closeCursor();

	/**
	 * Closes the entire ImageList and all loaded IImages.
	 */
	public void close();

	/**
	 * Returns the number of IImages in this list.
	 */
	public int getCount();

	/**
	 * Returns the IImage for the specified index (0 to getCount() - 1).
	 */
	public IImage getImageAt(int index);

	/**
	 * Returns the IImage for the specified Uri
	 */
	public IImage getImageForUri(Uri uri);

	/**
	 * Returns true if this ImageList is empty.
	 */
	public boolean isEmpty();

	public HashMap<String, String> getBucketIds();

	public boolean removeImage(IImage image);

	public boolean removeImageAt(int i);

	public int getImageIndex(IImage image);
	
}
