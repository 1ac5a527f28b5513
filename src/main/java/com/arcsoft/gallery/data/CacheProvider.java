/*
 * Smaller cache contract: album covers by index, the all-files, video and camera folders, sorted
 * folder lists, all files, and refresh.
 */
package com.arcsoft.gallery.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface CacheProvider {
	public Bitmap getAlbum(int index);
	public FolderItem getAllFileFolder();
	public FolderItem getVideoFolder();
	public FolderItem getCameraFolder();
	public ArrayList<FolderItem> getFolderList(int sortBy);
	public ArrayList<FileItem> getAllFileList();
	public void refreshList();
}
