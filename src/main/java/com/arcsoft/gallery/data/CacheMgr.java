/*
 * Contract for the gallery's media cache: it declares content URIs and broadcast action strings
 * for sync, list refresh and download progress, source and tag type codes, and methods for listing
 * media, fetching covers, thumbnails and textures, captured photos, comments and tags. Only
 * constants and signatures appear here, so all behaviour comes from implementations.
 */
package com.arcsoft.gallery.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.ETC1Util;

import java.util.ArrayList;

public interface CacheMgr {

	/**
	 * Progress URIs, one each for thumbnail sync, list refresh and thumbnail download.
	 */
	public static final String SYNC_THUMB_PROGRESS_URI = "content://sync/progress";
	public static final String REFRESH_LIST_URI = "content://refreshlist/progress";
	public static final String DOWNLOAD_THUMB_PROGRESS_URI = "content://download/progress";
	
	/**
	 * Action strings come in begin/progress/end groups per operation; list refresh and photo
	 * download have only begin and end.
	 */
	public static final String MSG_SYNC_CACHE_BEGIN = "com.arcsoft.gallery.sync_cache_begin";
	public static final String MSG_SYNC_CACHE_PROGRESS = "com.arcsoft.gallery.sync_cache_progress";
	public static final String MSG_SYNC_CACHE_END = "com.arcsoft.gallery.sync_cache_end";

	public static final String MSG_REFRESHLIST_BEGIN = "com.arcsoft.gallery.refresh_list_begin";
	public static final String MSG_REFRESHLIST_END = "com.arcsoft.gallery.refresh_list_end";
	
	/**
	 * Further refresh actions, one per list kind: tag album, camera folder and smart folder.
	 */
	public static final String MSG_REFRESHLIST_TAGALBUM = "com.arcsoft.gallery.refresh_list_tagalbum";
	public static final String MSG_REFRESHLIST_CAMERAFOLDER = "com.arcsoft.gallery.refresh_list_camerafolder";
	public static final String MSG_REFRESHLIST_SMARTFOLDER = "com.arcsoft.gallery.refresh_list_smartfolder";
	
	public static final String MSG_DOWNLOAD_THUMB_BEGIN = "com.arcsoft.gallery.download_thumb_begin";
	public static final String MSG_DOWNLOAD_THUMB_PROGRESS = "com.arcsoft.gallery.download_thumb_progress";
	public static final String MSG_DOWNLOAD_THUMB_END = "com.arcsoft.gallery.download_thumb_end";

	public static final String MSG_DOWNLOAD_PHOTO_BEGIN = "com.arcsoft.gallery.download_photo_begin";
	public static final String MSG_DOWNLOAD_PHOTO_END = "com.arcsoft.gallery.download_photo_end";

	/**
	 * Source codes run consecutively from 100 to 111, so none collides with the TAG_TYPE values -1
	 * to 1.
	 */
	public static final int MGR_SRC_ALL = 100;
	public static final int MGR_SRC_VIDEO = 101;
	public static final int MGR_SRC_FOLDER = 102;
	public static final int MGR_SRC_TIME = 103;
	public static final int MGR_SRC_DISC_ALBUM = 104;
	public static final int MGR_SRC_TAGS = 105;
	public static final int MGR_SRC_AUTO_GROUP = 106;
	public static final int MGR_SRC_CAMERA_ALL = 107;
	public static final int MGR_SRC_USER_TAGS = 108;
	public static final int MGR_SRC_LOCATION = 109;
	public static final int MGR_SRC_DMCLIST = 110;
	public static final int MGR_SRC_SEARCH_TAGS = 111;

	/**
	 * TAG_TYPE_ALL (-1) is the default of FolderItem.mTagType; user and location tags are 0 and 1.
	 */
	public static final int TAG_TYPE_ALL = -1;
	public static final int TAG_TYPE_USER = 0;
	public static final int TAG_TYPE_LOCATION = 1;
	
	public ArrayList<ArrayList<FileItem>> getLists();

	public void getTotalNum();

	public int getPhotoNum();

	public int getVideoNum();

	public void BuildDMCList(ArrayList<FileItem> dlnaItem);
	
	public void refreshList(int MgrType);

	public void refreshList();

	public ArrayList<FolderItem> getFolderList(int MgrType);

	public FolderItem getFolder(int MgrType, int index);

	/**
	 * Two overloads: a cover by folder or by int index, the latter matching
	 * CacheProvider.getAlbum.
	 */
	public Bitmap getAlbum(FolderItem folder);

	public Bitmap getAlbum(int Index);

	public FolderItem getCapturedFolder();

	public boolean addCapturedFile(String path);

	public int discardCapturedPhotos();

	public Point getMediaSize(String path);

	public int clearThumbCache(String path);

	public int deleteCacheFile(String path);

	/**
	 * Thumbnail per folder position in two forms, Bitmap or ETC1, the same two kinds TextureData
	 * holds.
	 */
	public Bitmap getBitmapTexture(FolderItem folder, int position);

	public ETC1Util.ETC1Texture getETC1Texture(FolderItem folder, int position);

	public void onTaskBusy();

	public void onTaskFree();

	public void saveComments(FileItem item, CommentItem comment);

	public CommentItem getCommentItem(FileItem item);

	/**
	 * Tag ids come back as long[], the same element type as FileItem.mTags.
	 */
	public long[] getTagIds(FileItem item, int tagType);

	/**
	 * Tag ids to add and remove arrive as Integer lists, while renameTag, deleteTag and add2Tag
	 * take long ids, so callers convert between the two.
	 */
	public void resetUserTags(ArrayList<FileItem> items, ArrayList<Integer> addList,
			ArrayList<Integer> removeList);

	public FolderItem getTagedFilesInFoler(ArrayList<Integer> tagIds);

	public int renameTag(long tagId, String newName);

	public int deleteTag(long tagId);

	/**
	 * Returns a long id, the type renameTag, deleteTag and add2Tag accept.
	 */
	public long addNewTag(String name);

	public void add2Tag(ArrayList<Uri> uriList, long tagId);

	public boolean isTagExisted(String tagName);

	public String getTagNameById(long tagId);

	public boolean isAllTaged(ArrayList<FileItem> items, int tagValue);

	public void updateItemTag(ArrayList<FileItem> items);

	public ArrayList<Integer> getDefaultPickedTags(ArrayList<FileItem> items);

	public int getTagNum();

	public Cursor loadTagsCursor(int tagType);

	public boolean needDownloadFile(FileItem item);

	public boolean needReDownload(FileItem item);

}
