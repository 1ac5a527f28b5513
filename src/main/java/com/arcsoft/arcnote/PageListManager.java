/*
 * Keeps one shared manager per workspace name in a static registry. Each manager holds an
 * in-memory list of page items that mirrors a per-workspace page database, plus a native bitmap
 * manager handle. Callers get a manager through instance, which counts references, or
 * instanceNotCount, which does not. Each counted acquisition is balanced by destroy; when the
 * count reaches zero the database is closed, the native manager freed and the entry unregistered.
 * Pages are loaded from the cursor either straight into the list or posted one by one to a
 * handler, and add, insert, delete and update keep the database row and the list in step.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.arcsoft.arcnote.jni.Native;
import com.arcsoft.arcnote.systemmgr.MediaManager;
import com.arcsoft.arcnote.utils.ScaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageListManager {
	
	private static final String tag ="PageListManager";
	
	/**
	 * Registry of live managers, newest first because new ones are inserted at index 0; lookups
	 * scan it linearly by workspace name.
	 */
	private static List<PageListManager> mInstanceList = Collections
			.synchronizedList(new ArrayList<PageListManager>());
	
	private WorkSpacePageDB mPageDB = null;
	private Context mContext = null;
	private String mjsWorkSpaceName = null;
	/**
	 * Synchronized wrapper, so single add, remove, get and clear calls from different threads do
	 * not interleave; the index loops below still call size and get as separate steps.
	 */
	private List<PageListItem> mPagelist = Collections
			.synchronizedList(new ArrayList<PageListItem>());
	
	/**
	 * Native handle shared with every page item through setBitmapManager; clearData sets it back
	 * to 0 after the native manager is destroyed.
	 */
	private int mBitmapMgr = 0;
	private Handler mHandler = null;
    /**
     * Number of outstanding counted instance() calls; destroy decrements it and tears everything
     * down at 0.
     */
    private int linstanceNum = 0;
    /**
     * True only when the latest instance() call created this manager; a later instance() call on
     * the existing manager resets it to false.
     */
    private boolean isNeedInit = false;
    private MediaManager mMediaMgr = null;
	
	private PageListManager(Context ct, String workSpace) {
		mjsWorkSpaceName = workSpace;
		mContext = ct;
		mPageDB = new WorkSpacePageDB(mContext, workSpace);
		// Scaled thumbnail sizes are stretched by 1080/720 and 1920/1280, both 1.5, in integer
		// math, so a scaled width of 200 becomes 200*1080/720 = 300.
		mBitmapMgr = Native.getInstance().createBitmapManager(
				((ScaleUtils.scale(PictureNoteGlobalDef.THUMBNAIL_WIDTH_Vaule))*1080)/720,
				((ScaleUtils.scale(PictureNoteGlobalDef.THUMBNAIL_HEIGHT_Value))*1920)/1280,
				PictureNoteGlobalDef.PHOTO_MAX_NUM);
		mMediaMgr = MediaManager.getInstance();
	}
	
	/**
	 * Returns the registered manager, or creates and registers one when a context is given. It
	 * returns null for a null name, or when none exists and context is null. Every non-null return
	 * increments the reference count, so the caller owes one destroy.
	 */
	public static PageListManager instance(String workSpace,Context context){
		if(workSpace == null) return null;
		PageListManager jsMgr = getInstanceByWorkSpaceName(workSpace);
		if( jsMgr == null && context != null ){
			jsMgr = new PageListManager(context, workSpace);
			mInstanceList.add(0, jsMgr);
		    jsMgr.isNeedInit = true;
		    Log.d(tag, "New PageListManager with workSpace=" + workSpace);
		}else if(jsMgr == null){
			return null;
		}else{
			jsMgr.isNeedInit = false;
		}
		jsMgr.linstanceNum++;
        Log.d(tag, "PageListManager instance linstanceNum=" + jsMgr.linstanceNum);
        return jsMgr;
	}

	/**
	 * Same lookup and creation as instance, but the reference count and isNeedInit are left alone;
	 * a matching destroy would unbalance the count, so callers of this method do not call it.
	 */
	public static PageListManager instanceNotCount(String workSpace,Context context){
		if(workSpace == null) return null;
		PageListManager jsMgr = getInstanceByWorkSpaceName(workSpace);
		if( jsMgr == null && context != null ){
			jsMgr = new PageListManager(context, workSpace);
			mInstanceList.add(0, jsMgr);
		    Log.d(tag, "New PageListManager instanceNotCount with workSpace=" + workSpace);
		}
		if(jsMgr == null) return null;
        Log.d(tag, "PageListManager instanceNotCount linstanceNum=" + jsMgr.linstanceNum);
        return jsMgr;
	}
	
	/**
	 * Returns the first registered manager whose name equals the argument, or null when none
	 * matches.
	 */
	private static PageListManager getInstanceByWorkSpaceName(String workSpace){
		if(workSpace != null){
			PageListManager jsMgr = null;
			for(int i=0;i<mInstanceList.size();i++){
				jsMgr = mInstanceList.get(i);
				if(jsMgr != null){
					if(workSpace.equals(jsMgr.getWorkSpaceName())){
						return jsMgr;
					}
				}
			}
			return null;
		}else{
			return null;
		}
	}

	/**
	 * Removes only the first match and logs an error when nothing matches.
	 */
	private static void removeInstanceByWorkSpaceName(String workSpace){
		if(workSpace != null){
			PageListManager jsMgr = null;
			for(int i=0;i<mInstanceList.size();i++){
				jsMgr = mInstanceList.get(i);
				if(jsMgr != null){
					if(workSpace.equals(jsMgr.getWorkSpaceName())){
						mInstanceList.remove(i);
						Log.d(tag, "remove PageListManager with workSpace=" + workSpace);
					    return;
					}
				}
			}
			Log.e(tag, "Did not find the PageListManager which workspaceID is:"+workSpace);
		}else{
			return;
		}
	}

	public String getWorkSpaceName(){
		return mjsWorkSpaceName;
	}

	public int getBitmapManager(){
		return mBitmapMgr;
	}
	
	/**
	 * Clears the list and rebuilds it synchronously from every row the page database returns. Each
	 * item is marked as already in step with the database, so it is not written back until
	 * changed.
	 */
	public void initPageItemsFromDB(){
		mPagelist.clear();
		List<Integer> deleteIds = new ArrayList<Integer>();
		// The cursor is closed on the empty path and after the loop; an empty table leaves the
		// list empty.
		Cursor c = mPageDB.query();
		if( c.getCount() == 0){
			c.close();
			Log.e(tag,"Cursor get count=0!!!");
			return;
		}
		c.moveToFirst();
		String orgPath = null;
		String filePath = null;
		String editCache = null;
		String needAutoCrop = null;
		String jsComment = null;
		Point[] cropPoints = null;
		PageListItem photoItem = null;
		do{
			
			// Column positions are fixed: 0 id, 1 file, 2 original, 3 enhance mode, 4 cache, 5
			// sort id, 6 to 13 four crop corners as x,y pairs, 14 edit cache, 15 auto-crop flag,
			// 16 create time, 17 comment, 18 rotation, 19 audio flag, 20 deshelted cache, 21
			// imported flag, 22 UUID text, 23 audio annotation path.
			orgPath = c.getString(2);
			filePath = c.getString(1);
			editCache = c.getString(14);
			needAutoCrop = c.getString(15);
			jsComment = c.getString(17);
			photoItem = new PageListItem(mjsWorkSpaceName);
			
			photoItem.setID(c.getInt(0));
			photoItem.setFileName(filePath);
			photoItem.setEditCacheName(editCache);
			photoItem.setOrgialFileName(orgPath);
			photoItem.setEnhanceMode(c.getInt(3));
			photoItem.setCacheFileName(c.getString(4));
			photoItem.setSortID(c.getInt(5));	
			photoItem.setBitmapManager(mBitmapMgr);
			// Only the text "T", ignoring surrounding spaces, enables auto-crop; null or any other
			// text disables it.
			if( needAutoCrop!= null && needAutoCrop.trim().equals("T") ){
				photoItem.setNeedAutoCrop(true);
			}else{
				photoItem.setNeedAutoCrop(false);
			}
			
			photoItem.setCreateTime( c.getLong(16) );
			photoItem.setComment(jsComment);
			photoItem.plusRotateDegree(c.getInt(18));	
			photoItem.setAudioItem(c.getInt(19) == 1);///getInt(19)==1 true getInt(19)==0 false
			photoItem.setDesheltedCachePath(c.getString(20));
			// Stored as an integer flag where only 1 means true.
			photoItem.setImported(c.getInt(21) == 1);
			photoItem.setUUID( UTILS.getUUIDFromString(c.getString(22)));
			photoItem.setAudioAnnotationPath(c.getString(23));

			cropPoints = new Point[4];
			cropPoints[0] = new Point(c.getInt(6), c.getInt(7));
			cropPoints[1] = new Point(c.getInt(8), c.getInt(9));
			cropPoints[2] = new Point(c.getInt(10), c.getInt(11));
			cropPoints[3] = new Point(c.getInt(12), c.getInt(13));
			photoItem.setCropPoints(cropPoints);
			
			photoItem.UpLoadCacheBitmap(false);
			photoItem.setForceDecodeCache(true);
			
			// Paths are read back through the item after its names are set, so the existence
			// checks below test the paths the item itself reports.
			orgPath = photoItem.getOrgialFilePath();
			filePath = photoItem.getFilePath();
			editCache = photoItem.getEditCachePath();
			String cachePath = photoItem.getCachePath();
			String desheltedCache = photoItem.getDesheltedCachePath();
			// Applies to an imported page whose original, file, cache and deshelted cache are all
			// unset or missing on disk. If the edit cache still exists, it is moved into the
			// deshelted slot and the edit slot is cleared. If the edit cache is missing too, the
			// item is kept unchanged.
			if(photoItem.isImported()){
				if(    (orgPath == null || !(new File(orgPath)).exists()) 
					&& (filePath == null || !(new File(filePath)).exists())
                    && (cachePath == null ||!(new File(cachePath)).exists())
                    && (desheltedCache == null || !(new File(desheltedCache)).exists())){
					if(editCache != null && (new File(editCache)).exists()){
						photoItem.setDesheltedCachePath(editCache);
						photoItem.setEditCachePath(null);
						Log.d(tag, "convert to wait loading imported of new version"); 
					}

				}
			}
			
			photoItem.setNeedUpdateDB(false);

			mPagelist.add(photoItem);
						
		}while(c.moveToNext());
	
		c.close();
	
		if(deleteIds.size()>0){
			
			mPageDB.beginTransaction();
			try{	
				for(int i=0;i<deleteIds.size();i++){
					int id = (int)deleteIds.get(i);
					mPageDB.deleteInDB(id);
				}
				mPageDB.setTransactionSuccessful();
			}finally{
				mPageDB.endTransaction();
			}
		}
	}
			
	/**
	 * Parses rows exactly like initPageItemsFromDB and also empties the list, but adds nothing to
	 * it. Each item is posted to mHandler as MSG_PREADD_ONE_PAGE_ITEM_IN_MAIN_THREAD, so
	 * setHandler must be called beforehand for items to reach anyone.
	 */
	public void readPageItemsFromDB(){
		
		mPagelist.clear();	
		List<Integer> deleteIds = new ArrayList<Integer>();
		Cursor c = mPageDB.query();
		if( c.getCount() == 0){
			c.close();
			Log.e(tag,"Cursor get count=0!!!");
			return;
		}
		c.moveToFirst();
		String orgPath = null;
		String filePath = null;
		String editCache = null;
		String needAutoCrop = null;
		String jsComment = null;
		Point[] cropPoints = null;
		PageListItem photoItem = null;
		do{
			orgPath = c.getString(2);
			filePath = c.getString(1);
			editCache = c.getString(14);
			needAutoCrop = c.getString(15);
			jsComment = c.getString(17);
			photoItem = new PageListItem(mjsWorkSpaceName);
			photoItem.setID(c.getInt(0));
			photoItem.setFileName(filePath);
			photoItem.setEditCacheName(editCache);
			photoItem.setOrgialFileName(orgPath);
			photoItem.setEnhanceMode(c.getInt(3));
			photoItem.setCacheFileName(c.getString(4));
			photoItem.setSortID(c.getInt(5));
			photoItem.setBitmapManager(mBitmapMgr);
			
			if( needAutoCrop!= null && needAutoCrop.trim().equals("T") ){
				photoItem.setNeedAutoCrop(true);
			}else{
				photoItem.setNeedAutoCrop(false);
			}
			
			photoItem.setCreateTime( c.getLong(16) );
			photoItem.setComment(jsComment);
			photoItem.plusRotateDegree(c.getInt(18));
			photoItem.setAudioItem(c.getInt(19) == 1);
			photoItem.setDesheltedCachePath(c.getString(20));
			photoItem.setImported(c.getInt(21) == 1);
			photoItem.setUUID(UTILS.getUUIDFromString(c.getString(22)));
			photoItem.setAudioAnnotationPath(c.getString(23));
			
			cropPoints = new Point[4];
			cropPoints[0] = new Point(c.getInt(6), c.getInt(7));
			cropPoints[1] = new Point(c.getInt(8), c.getInt(9));
			cropPoints[2] = new Point(c.getInt(10), c.getInt(11));
			cropPoints[3] = new Point(c.getInt(12), c.getInt(13));
			photoItem.setCropPoints(cropPoints);
			
			photoItem.UpLoadCacheBitmap(false);
			photoItem.setForceDecodeCache(true);
			
			orgPath = photoItem.getOrgialFilePath();
			filePath = photoItem.getFilePath();
			editCache = photoItem.getEditCachePath();
			String cachePath = photoItem.getCachePath();
			String desheltedCache = photoItem.getDesheltedCachePath();
			if(photoItem.isImported()){
				if(    (orgPath == null || !(new File(orgPath)).exists()) 
					&& (filePath == null || !(new File(filePath)).exists())
                    && (cachePath == null ||!(new File(cachePath)).exists())
                    && (desheltedCache == null || !(new File(desheltedCache)).exists())){
					if(editCache != null && (new File(editCache)).exists()){
						photoItem.setDesheltedCachePath(editCache);
						photoItem.setEditCachePath(null);
						Log.d(tag, "convert to wait loading imported of new version");
					}
				}
			}
			
            photoItem.setNeedUpdateDB(false);
			if(mHandler != null){
				// The item travels as the message object, with both int arguments 0.
				Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_PREADD_ONE_PAGE_ITEM_IN_MAIN_THREAD,0,0,photoItem);
				mHandler.sendMessage(msg);
			}
		}while(c.moveToNext());
	
		c.close();
	
		if(deleteIds.size()>0){
			
			mPageDB.beginTransaction();
			try{	
				for(int i=0;i<deleteIds.size();i++){
					int id = (int)deleteIds.get(i);
					mPageDB.deleteInDB(id);
				}
				mPageDB.setTransactionSuccessful();
			}finally{
				mPageDB.endTransaction();
			}
		}
	}

	/**
	 * Inserts the row first, and only a positive id gives the item its id and bitmap manager and
	 * places it at position, which must lie between 0 and the list size. The id is returned so
	 * callers can tell success from failure.
	 */
	public int insertPageItem(PageListItem photoItem, int position){
		int id = (int)mPageDB.insertToDB(photoItem);
		if(id > 0){
			photoItem.setID(id);
			photoItem.setBitmapManager(mBitmapMgr);
			mPagelist.add(position,photoItem);
		}
		return id;
	}

	/**
	 * First half of a two-step add: writes the row and assigns the id without touching the list;
	 * preAddToList appends the item later.
	 */
	public int preAddToDB(PageListItem photoItem){
		int id = (int)mPageDB.insertToDB(photoItem);
		if(id > 0){
			photoItem.setID(id);
			photoItem.setBitmapManager(mBitmapMgr);
		}
		return id;
	}

	/**
	 * Appends without any database write, for items already stored through preAddToDB.
	 */
	public void preAddToList(PageListItem photoItem){
		mPagelist.add(photoItem);
	}

	public int add(PageListItem photoItem){
		int id = (int)mPageDB.insertToDB(photoItem);
		if(id > 0){
			photoItem.setID(id);
			photoItem.setBitmapManager(mBitmapMgr);		
			mPagelist.add(photoItem);			
		}
		return id;
	}
	
	/**
	 * The item is removed before reinsertion, so DstPosition indexes the shortened list; in a list
	 * of 4, moving 0 to 3 leaves the item last.
	 */
	public void adjustPosInPageList(int SrcPosition, int DstPosition){
		
		if(SrcPosition!=DstPosition){
			PageListItem photoItem = getPageItemByIndex(SrcPosition);
			mPagelist.remove(SrcPosition);
			mPagelist.add(DstPosition, photoItem);
		}	
	}

	/**
	 * Writes the item at index back to its row and returns updateItem's result, or -1 when index
	 * is past the end or the slot is null.
	 */
	public int syncPageListItemByIndex(int index){
	    int res =-1;
		
		if(index < mPagelist.size()){
			PageListItem photoItem = mPagelist.get(index);
			if(photoItem!=null){
				Log.d(tag,"update Item begin!");
				res =  mPageDB.updateItem(photoItem);
				Log.d(tag,"update Item end!");
			}
		}	
		return res;
	}
    public int updatePageListItem(PageListItem photoItem){
        int res =-1;
        if(photoItem!=null){
            Log.d(tag,"update Item begin!");
            res =  mPageDB.updateItem(photoItem);
            Log.d(tag,"update Item end!");
        }  
        return res;
    }

	/**
	 * Transaction calls pass through to the page database; the loaders here pair begin with
	 * endTransaction in a finally block and mark success before it.
	 */
	public void beginTransaction(){
		mPageDB.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		mPageDB.setTransactionSuccessful();
	}
	
	public void endTransaction(){
		mPageDB.endTransaction();
	}
	
	
	/**
	 * Writes the whole list back in one call; nothing happens when the list is empty.
	 */
	public void syncWithDB(){
		
		if(mPagelist.size()>0){
			mPageDB.updatePageListItems(mPagelist);
		}		
	}

	/**
	 * Deletes the row, native bitmap and files but leaves the in-memory list untouched, unlike
	 * delete.
	 */
	public void preDeleteDB(PageListItem photoItem){
		if(photoItem!=null){
			mPageDB.deleteInDB(photoItem.getID());
			Native.getInstance().clearBitmapByID(
					mBitmapMgr, photoItem.getID());
			deleteFiles(photoItem);
		}
	}
	
	/**
	 * The index must be valid because the list get call is not guarded. The row, native bitmap and
	 * files go first, and the list entry is removed last.
	 */
	public void delete(int index){
		
		PageListItem photoItem = mPagelist.get(index);
		if(photoItem!=null){
			Log.d(tag,"DeleteInDB begin!ID="+photoItem.getID());
			mPageDB.deleteInDB(photoItem.getID());
			Log.d(tag,"DeleteInDB end!ID="+photoItem.getID());
			Native.getInstance().clearBitmapByID(
					mBitmapMgr, photoItem.getID());
			deleteFiles(photoItem);
			mPagelist.remove(index);
		}
	}

	//只删除数据库
	public void deleteItemOnly(int index){
		
		// Also removes the list entry, but keeps the native bitmap and the files on disk.
		PageListItem photoItem = mPagelist.get(index);
		if(photoItem!=null){
			Log.d(tag,"DeleteInDB begin!ID="+photoItem.getID());
			mPageDB.deleteInDB(photoItem.getID());
			Log.d(tag,"DeleteInDB end!ID="+photoItem.getID());
			mPagelist.remove(index);
		}
	}
    
    /**
     * Counterpart of deleteItemOnly: clears the native bitmap and files but leaves the row and the
     * list alone.
     */
    public void deleteItem(PageListItem item){
        if(item != null){
            Native.getInstance().clearBitmapByID(mBitmapMgr, item.getID());
            deleteFiles(item);
        }
    }
	
	/**
	 * The first item with a matching id wins; with no match the index stays -1, which
	 * getPageItemByIndex rejects, so null is returned.
	 */
	public PageListItem getPageItemByID(int ID){
		
		int index = -1;
		PageListItem photoItem;
		for(int i =0 ; i < mPagelist.size(); i++){
			if ( mPagelist.get(i).getID() == ID ){
				index = i;
				break;
			}
		}
		photoItem = getPageItemByIndex(index);

		return photoItem;
	}
	
	/**
	 * Replaces the first item with the same id in place; when no id matches the list is unchanged.
	 */
	public void setPageItemByID(PageListItem newItem){
		
		for(int i =0 ; i < mPagelist.size(); i++){
			if ( mPagelist.get(i).getID() == newItem.getID() ){
				mPagelist.set(i, newItem);
				break;
			}
		}

		return;
	}
	
	public PageListItem getPageItemByIndex(int index){
		
		PageListItem photoItem;
		if(isLegalIndex(index)){
			photoItem = mPagelist.get(index);
		}else{
			photoItem = null;
		}
		return photoItem;
	}
	
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	
	private void closeDB(){
		if(mPageDB!=null){
			mPageDB.close();
			Log.d(tag,"close page data base!");
		}
	}
	
	private void clearData(){	
		Native.getInstance().destroyBitmapManager(mBitmapMgr);
		mBitmapMgr = 0;
		mPagelist.clear();
	}
	
	/**
	 * True only for the first holder of a freshly created manager: the count is exactly 1 and the
	 * latest instance() call created it.
	 */
	public boolean isneedInit(){
	    if(linstanceNum == 1 && isNeedInit){
            Log.d(tag, "PageListManager isneedInit true");
	   	    return true;
	    }else{
            Log.d(tag, "PageListManager isneedInit false");
	    }
	    return false;
	}
	
	/**
	 * Each call decrements the count. At zero it closes the database, frees the native manager and
	 * list, then unregisters, so a later instance() builds a new manager.
	 */
	public void destroy(){
	    linstanceNum--;
        Log.d(tag, "PageListManager destroy=" + linstanceNum);
	    if( linstanceNum == 0){
		    closeDB();
		    clearData();
		    removeInstanceByWorkSpaceName(mjsWorkSpaceName);
            Log.d(tag, "PageListManager destroyed");
	    }
	}
	
	public int getPageNum(){
		return mPagelist.size();
	}

	/**
	 * Indices outside the list are ignored, and cropPoints needs at least four entries because the
	 * log reads 0 to 3. The change stays in memory until the item is synced to the database.
	 */
	public void updateCropPointsToPhotoItem(int itemIndex, Point[] cropPoints) {
		if( (itemIndex >= 0) && (itemIndex < mPagelist.size()) ){
			PageListItem photoItem = mPagelist.get(itemIndex);
			if(photoItem!=null){
				Log.d(tag,"Set Crop:crop1=["+cropPoints[0].x+","+cropPoints[0].y+"]");
				Log.d(tag,"Set Crop:crop2=["+cropPoints[1].x+","+cropPoints[1].y+"]");
				Log.d(tag,"Set Crop:crop3=["+cropPoints[2].x+","+cropPoints[2].y+"]");
				Log.d(tag,"Set Crop:crop4=["+cropPoints[3].x+","+cropPoints[3].y+"]");
				photoItem.setCropPoints(cropPoints);
			}	
		}
	}
	
	/**
	 * Returns the live synchronized list itself, so changes made by callers change this manager's
	 * pages.
	 */
	public List<PageListItem> getPageList() {
		return mPagelist;
	}
	
	/**
	 * Audio items keep their files. For other items, each of the original, cache, file and edit
	 * paths that is set and exists is deleted, and the result of delete is not checked.
	 */
	private void deleteFiles(PageListItem photoItem){
		if(photoItem != null){
			if(photoItem.isAudioItem()){
				return;
			}else{
				Log.d(tag,"deleteFiles begin!");
				String orgPath = photoItem.getOrgialFilePath();
				String cachePath = photoItem.getCachePath();
				String filePath = photoItem.getFilePath();
				String editPath = photoItem.getEditCachePath();
				
				if( orgPath !=null ){
					File orgFile =new File(orgPath);
					if(orgFile.exists() == true){
						orgFile.delete();
					}
				}
				
				if( cachePath !=null ){
					File cacheFile =new File(cachePath);
					if(cacheFile.exists() == true){
						cacheFile.delete();
					}
				}
				
				if( filePath !=null ){
					File file =new File(filePath);
					if(file.exists() == true){
						file.delete();
					}
				}
				
				if( editPath !=null ){
					File editFile =new File(editPath);
					if(editFile.exists() == true){
						editFile.delete();
					}
				}
				Log.d(tag,"deleteFiles end!");
			}
		}	
	}
	
	private boolean isLegalIndex(int index){
		if( (index >= 0) && (index < mPagelist.size()) ){
			return true;
		}else{
			return false;
		}
	}

	public void clearAllEditThumbCacheBitmap(){
		Native.getInstance().clearAllEditThumbCacheBitmap(mBitmapMgr);
	}
	

	private void updateCreateTimeInDB(long lTime){
		if(mPageDB != null){	
			mPageDB.updateDefaultPagesCreateTime(lTime); 	
		}
	}

	/**
	 * Counts rows by stepping a fresh cursor, independent of the in-memory list; returns 0 without
	 * a database or with an empty table.
	 */
	public int traverseItems(){
		int nTotal = 0;
		if(mPageDB != null){	
			Cursor c = mPageDB.query();
			if( c.getCount() == 0){
				c.close();
				return nTotal;
			}
			c.moveToFirst();
			do{	
				nTotal++;
			}while(c.moveToNext());
			c.close();
		}
		return nTotal;
	}
	
	/**
	 * Handles three fixed workspace names in turn. Each is acquired with a counted instance(), has
	 * its default pages' create time set to lTime, and is released with destroy. A manager created
	 * here is closed again at once; one already held elsewhere stays open.
	 */
	static public void updateDefaultPagesInDB(Context context,long lTime){

		PageListManager jsMgr = instance("e2f6e829-80b6-4150-810f-e0148f489511", context);
		if(jsMgr != null){
			jsMgr.updateCreateTimeInDB(lTime);	
			jsMgr.destroy();
			jsMgr = null;
		}
		jsMgr = instance("77b348f9-7216-43b0-ad02-74677e6d294e", context);
		if(jsMgr != null){
			jsMgr.updateCreateTimeInDB(lTime);	
			jsMgr.destroy();
			jsMgr = null;
		}
		jsMgr = instance("5d25787d-d7ca-476f-baad-e3e2cd57f7d7", context);
		if(jsMgr != null){
			jsMgr.updateCreateTimeInDB(lTime);	
			jsMgr.destroy();
			jsMgr = null;
		}

	}

	/**
	 * True as soon as any item has a non-null comment, even an empty one, unlike
	 * getTotalCommentCount, which counts only non-empty comments.
	 */
	public boolean isWorkSpaceWithComment(){
		for( int i = 0; i < mPagelist.size(); i++ ){
			PageListItem item = mPagelist.get(i);
			if( item != null ){
				if( item.getComment() != null ){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets an absolute rotation and enhance mode on every item, skipping null slots; this changes
	 * memory only, so a sync call is needed to store it.
	 */
	public void applyEffectAll(int deg, int enhanceMode){
		for( int i = 0; i < mPagelist.size(); i++ ){
			PageListItem item = mPagelist.get(i);
			if( item == null )
				continue;
			item.setRotateDegree(deg);
			item.setEnhanceMode(enhanceMode);
		}
	}

	public void applyRotationAll(int deg) {
		for( int i = 0; i < mPagelist.size(); i++ ){
			PageListItem item = mPagelist.get(i);
			if( item == null )
				continue;
			item.setRotateDegree(deg);
		}
	}

	public void applyEnhanceAll(int enhanceMode) {
		for( int i = 0; i < mPagelist.size(); i++ ){
			PageListItem item = mPagelist.get(i);
			if( item == null )
				continue;
			item.setEnhanceMode(enhanceMode);
		}
	}

	/**
	 * Counts items whose comment is non-null and has at least one character.
	 */
	public int getTotalCommentCount() {
		int count = 0;
		for( int i = 0; i < mPagelist.size(); i++ ){
			PageListItem item = mPagelist.get(i);
			if( item == null )
				continue;
			if( (item.getComment() != null) && (item.getComment().length() > 0)){ 
				count++;
			}
		}
		return count;
	}
}
