/*
 * Holds the state of one page in a note workspace: paths to its original image, output file,
 * cache, edit cache and deshelted cache, plus record fields such as ID, sort order, crop state,
 * enhance mode, rotation and per-direction crop corners. Setters that change a stored field raise
 * mbNeedUpdateDB so a caller can tell the record must be written back, and only setNeedUpdateDB
 * can lower it again. Name setters rebuild full paths from the workspace name, so that name must
 * be set first, as clone does. Bitmap work goes to the Native singleton, keyed by the bitmap
 * manager handle and mID, and successful cache uploads record the resulting path. Changing the
 * crop corners for the current rotation recomputes the other three directions.
 */
package com.arcsoft.arcnote;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.arcsoft.arcnote.jni.Native;
import com.arcsoft.arcnote.utils.ScaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PageListItem {
	private final static String tag = "PageListItem";
	
	/**
	 * Most path fields are paired with a name field holding the text after the last separator, and
	 * the setters update both of a pair together.
	 */
	private String mjsCachePath = null;
	private String mCacheFileName = null;
	private String mjsFilepath = null;
	private String mFileName = null;
	private String mjsOrgialfilepath = null;
	private String mOrgialfileName = null;
	private String mjsEditCachePath = null;
	private String mEditCacheName = null;
	private String mjsDesheltedCachePath = null;
	
	private String mjsWorkSpaceName = null;

	private String mjsComment = null;

	/**
	 * String flag: auto crop is wanted only when the trimmed value equals "T"; any other value,
	 * including "" or null, means it is not.
	 */
	private String mjsNeedAutoCrop = "T";
	
	// DB Info;
	private int mID = -1;
	private int mSortID = -1;
	/**
	 * Native handle passed with mID to every Native call; it stays 0 until setBitmapManager is
	 * called and is not tracked as a stored change.
	 */
	private int mBitmapMgr = 0;
	private int mCropState = 0;
	private long mlCreateTime = 0;
	private int mEnhanceMode = PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE;
	/**
	 * Four crop quadrilaterals, indexed by (mRotateDegree/90)%4; all-zero corners mean uncropped.
	 * This class only mutates the Point objects in place, so arrays returned by getCropPoints see
	 * later changes.
	 */
	private Point[][] mCropPointsArr = new Point[][]{
			new Point[]{new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0)},
			new Point[]{new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0)},
			new Point[]{new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0)},
			new Point[]{new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0)}};
			
	
	
	// State Info
	private boolean mbAudioItem = false;
	private int mRotateDegree = 0;
	/**
	 * Starts true so that a newly built item counts as not yet written.
	 */
	private boolean mbNeedUpdateDB = true;
	private boolean mbForceDecodeCache = false;
	private boolean mbShownAtPageList = false;
	private boolean mbImported = false;
	/**
	 * Left null by the no-argument constructor; every other constructor assigns a random UUID.
	 */
	private UUID mUUID = null;
	
	/**
	 * Not copied by clone, so a cloned item starts with no audio bindings.
	 */
	private List<AudioBinderInfo> mAudioBindList = new ArrayList<AudioBinderInfo>();
	
	private String mjsAudioAnnotationPath = null;
	

	public boolean isShownAtPageList() {
		return mbShownAtPageList;
	}

	public void setShownAtPageList(boolean mbShownAtPageList) {
		this.mbShownAtPageList = mbShownAtPageList;
	}
	
	/**
	 * Leaves workspace name and UUID null; clone relies on this and fills every field through
	 * setters.
	 */
	public PageListItem(){
		super();
	}
	
	
	/**
	 * bAudioItem is a boxed Boolean, so passing null throws on unboxing at the assignment below.
	 */
	public PageListItem(Boolean bAudioItem, String WorkSpaceName, int sortID){
		super();
		mbAudioItem = bAudioItem;
		mSortID = sortID;
		mjsWorkSpaceName = WorkSpaceName;
		mUUID = UTILS.getRandomUUID();
		if(mbAudioItem){
			// Audio pages start with auto crop turned off.
			mjsNeedAutoCrop = "";
		}
	}
	
	public PageListItem(String WorkSpaceName){
		super();
		mjsWorkSpaceName = WorkSpaceName;
		mUUID = UTILS.getRandomUUID();
	}
	
	public PageListItem(String jsOrgialfilepath, int SortID, String WorkSpaceName){
		super();
		mjsOrgialfilepath = jsOrgialfilepath;
		if(mjsOrgialfilepath != null){
			// Keeps the given path as is and only derives the name; "/a/b/img.jpg" gives
			// "img.jpg". A path with no separator yields the whole string, since lastIndexOf
			// returns -1.
			mOrgialfileName = mjsOrgialfilepath.substring(mjsOrgialfilepath.lastIndexOf(File.separator)+1);
		}
		
		mSortID = SortID;
		mjsWorkSpaceName = WorkSpaceName;
		mUUID = UTILS.getRandomUUID();
	}

	public PageListItem(String jsWorkspaceName, boolean bImported, int sortID) {
		mSortID = sortID;
		mjsWorkSpaceName = jsWorkspaceName;
		mbImported = bImported;
		mUUID = UTILS.getRandomUUID();
	}


	/**
	 * Returns null for null input; otherwise builds a new item and copies field by field through
	 * the setters.
	 */
	public static PageListItem clone(PageListItem item){
		if(item == null){
			return null;
		}
		PageListItem cloneItem = new PageListItem();
		// Must come first: setCacheFileName, setFileName and setOrgialFileName below build full
		// paths from the workspace name.
		cloneItem.setWorkSpaceName(item.getWorkSpaceName());
		
		cloneItem.setCacheFileName(item.getCacheFileName());
		cloneItem.setID(item.getID());
		cloneItem.setAudioAnnotationPath(item.getAudioAnnotationPath());
		cloneItem.setAudioItem(item.isAudioItem());
		cloneItem.setBitmapManager(item.getBitmapManager());
		cloneItem.setEditCachePath(item.getEditCachePath());
		cloneItem.setComment(item.getComment());
		cloneItem.setCreateTime(item.getCreateTime());
		cloneItem.setRotateDegree(item.getRotateDegree());
		// mRotateDegree was copied just above, so the source's current direction lands in the same
		// slot of the clone.
		cloneItem.setCropPoints(item.getCropPoints());
		cloneItem.setCropState(item.getCropState());
		cloneItem.setDesheltedCachePath(item.getDesheltedCachePath());
		cloneItem.setEnhanceMode(item.getEnhanceMode());
		cloneItem.setFileName(item.getFileName());
		cloneItem.setForceDecodeCache(item.getForceDecodeCache());
		cloneItem.setImported(item.isImported());
		cloneItem.setOrgialFileName(item.getOrgialFileName());
		cloneItem.setShownAtPageList(item.isShownAtPageList());
		cloneItem.setSortID(item.getSortID());
		cloneItem.setUUID(item.getUUID());
		
		// setEnhanceMode and setRotateDegree may have re-armed auto crop above, so the source's
		// flag is restored after them.
		cloneItem.setNeedAutoCrop(item.isNeedAutoCrop());
		
		// Every setter above may have raised the flag, so the source's value is copied last.
		cloneItem.setNeedUpdateDB(item.isNeedUpdateDB());
		return cloneItem;
	}
	
	/**
	 * Null-aware comparison: only a real change stores the value and marks the record dirty. Paths
	 * already built from the old name are not rebuilt.
	 */
	public void setWorkSpaceName(String WorkSpaceName){
		if((mjsWorkSpaceName == null && WorkSpaceName != null)||
				(mjsWorkSpaceName != null && !mjsWorkSpaceName.equals(WorkSpaceName))){
			mjsWorkSpaceName = WorkSpaceName;
			mbNeedUpdateDB = true;
		}
	}
	
	public String getWorkSpaceName(){
		return mjsWorkSpaceName;
	}
	
	public int getCropState(){
		return mCropState;
	}
	
	public void setCropState(int cropstate){
		if(mCropState != cropstate ){
			mCropState = cropstate;
			mbNeedUpdateDB = true;
		}
	}
	
	public int getEnhanceMode(){
		return mEnhanceMode;
	}
	
	/**
	 * A new enhancement mode re-arms auto crop as well as marking the record dirty.
	 */
	public void setEnhanceMode(int enhanceMode){
		if(mEnhanceMode != enhanceMode){
			mEnhanceMode = enhanceMode;
			setNeedAutoCrop(true);
			mbNeedUpdateDB = true;
		}
	}
	
	public void setComment(String comment){
		if((mjsComment == null && comment != null)||
				(mjsComment != null && !mjsComment.equals(comment))){
			mjsComment = comment;
			mbNeedUpdateDB = true;
		}
	}
	
	public String getComment(){
		return mjsComment;
	}
	
	public boolean needAutoCrop(){
		// Trims first, so " T " also counts as true.
		return ((mjsNeedAutoCrop != null) && (mjsNeedAutoCrop.trim().equals("T")));
	}
	
	/**
	 * Stores only "T" or ""; the record is marked dirty only when the trimmed stored value
	 * differs, so a stored "T " with a true argument is left untouched.
	 */
	public void setNeedAutoCrop(boolean bNeedAutoCrop){
		if(bNeedAutoCrop){
			if(mjsNeedAutoCrop == null || 
					(mjsNeedAutoCrop != null &&  !mjsNeedAutoCrop.trim().equals("T") )){
				mjsNeedAutoCrop = "T";
				mbNeedUpdateDB = true;
			}
		}else{
			if(mjsNeedAutoCrop == null || 
					(mjsNeedAutoCrop != null &&  !mjsNeedAutoCrop.trim().equals("") )){
				mjsNeedAutoCrop = "";
				mbNeedUpdateDB = true;
			}
		}
	}
	
	
	public boolean isNeedAutoCrop(){
		return ((mjsNeedAutoCrop != null) && (mjsNeedAutoCrop.trim().equals("T")));
	}
	
	/**
	 * Returns the raw string form, null included, unlike the boolean accessors.
	 */
	public String getNeedAutoCrop(){
		return mjsNeedAutoCrop;
	}
	
	
	public int getID(){
		return mID;
	}
	
	public void setID(int ID){
		if(mID != ID){
			mID = ID;
			mbNeedUpdateDB = true;
		}
	}
	
	public UUID getUUID(){
		return mUUID;
	}
	
	/**
	 * Does not mark the record dirty.
	 */
	public void setUUID(UUID uuid){
		mUUID = uuid;
	}
	
	public int getSortID(){
		return mSortID;
	}
	
	public void setSortID(int SortID){
		if(mSortID != SortID){
			mSortID = SortID;
			mbNeedUpdateDB = true;
		}
	}
	
	public void setCreateTime(long time){
		if(mlCreateTime != time){
			mlCreateTime = time;
			mbNeedUpdateDB = true;
		}
	}
	
	public long getCreateTime(){
		return mlCreateTime;
	}
	
	public void setBitmapManager(int bitmapMgr){
		mBitmapMgr = bitmapMgr;
	}
	
	public int getBitmapManager(){
		return mBitmapMgr;
	}
	
	public String getFilePath(){
		return mjsFilepath;
	}
	
	public String getFileName(){
		return mFileName;
	}
	
	/**
	 * Three cases: "a.jpg" has no separator and becomes workspace file dir + "a.jpg"; "/x/a.jpg"
	 * keeps only "a.jpg" and is rebuilt the same way; null, "" or "/a.jpg" (separator at index 0)
	 * are stored as both name and path. Marks dirty even when nothing changed.
	 */
	public void setFileName(String name){
		if(name != null && name.length() > 0 && name.lastIndexOf(File.separator) < 0){
			mFileName = name;
			mjsFilepath = UTILS.getFileDir(mjsWorkSpaceName) + mFileName;
		}else if(name != null && name.lastIndexOf(File.separator) > 0){
			mFileName = name.substring(name.lastIndexOf(File.separator)+1);
			mjsFilepath = UTILS.getFileDir(mjsWorkSpaceName) + mFileName;
		}else{
			mFileName = name;
			mjsFilepath = name;
		}
		mbNeedUpdateDB = true;
	}
	
	/**
	 * Stores the path as given, without rebuilding it under the workspace. The name is re-derived
	 * on every call; a null path leaves the old name in place.
	 */
	public void setFilePath(String path ){
		if((mjsFilepath == null && path != null)||
				(mjsFilepath != null && !mjsFilepath.equals(path))){
			mjsFilepath = path;
			mbNeedUpdateDB = true;
		}
		if(mjsFilepath != null){
			mFileName = mjsFilepath.substring(mjsFilepath.lastIndexOf(File.separator)+1);
		}
	}
	
	public String getCachePath(){
		return mjsCachePath;
	}
	
	/**
	 * Stores the path verbatim; setting null clears the path but leaves mCacheFileName unchanged.
	 */
	public void setCachePath(String cachePath){
		if((mjsCachePath == null && cachePath != null)||
				(mjsCachePath != null && !mjsCachePath.equals(cachePath))){
			mjsCachePath = cachePath;
			if(mjsCachePath != null){
				mCacheFileName = mjsCachePath.substring(mjsCachePath.lastIndexOf(File.separator)+1);
			}
			mbNeedUpdateDB = true;
		}
	}
	
	public String getCacheFileName(){
		return mCacheFileName;
	}
	
	/**
	 * Same three-way split as setFileName but rooted at the workspace cache dir, and applied only
	 * when the incoming name differs from the stored name.
	 */
	public void setCacheFileName(String fileName){
		if((mCacheFileName == null && fileName != null)||
				(mCacheFileName != null && !mCacheFileName.equals(fileName))){
			if(fileName != null && fileName.length() > 0 && fileName.lastIndexOf(File.separator) < 0){
				mjsCachePath = UTILS.getCacheFileDir(mjsWorkSpaceName) + fileName;
				mCacheFileName = fileName;
			}else if(fileName != null && fileName.lastIndexOf(File.separator) > 0){
				mCacheFileName = fileName.substring(fileName.lastIndexOf(File.separator)+1);
				mjsCachePath = UTILS.getCacheFileDir(mjsWorkSpaceName) + mCacheFileName;
			}else{
				mjsCachePath = fileName;
				mCacheFileName = fileName;
			}
			mbNeedUpdateDB = true;
		}
	}
	
	public String getOrgialFilePath(){
		return mjsOrgialfilepath;
	}
	
	public String getOrgialFileName(){
		return mOrgialfileName;
	}
	
	/**
	 * Same three-way split as setFileName, rooted at the workspace original-image dir, and applied
	 * only when the name changes.
	 */
	public void setOrgialFileName(String name){
		if((mOrgialfileName == null && name != null)||
				(mOrgialfileName != null && !mOrgialfileName.equals(name))){
			if(name != null && name.length() > 0 && name.lastIndexOf(File.separator) < 0){
				mOrgialfileName = name;
				mjsOrgialfilepath = UTILS.getOriginalImageDir(mjsWorkSpaceName) + mOrgialfileName;
			}else if(name != null && name.lastIndexOf(File.separator) > 0){
				mOrgialfileName = name.substring(name.lastIndexOf(File.separator)+1);
				mjsOrgialfilepath = UTILS.getOriginalImageDir(mjsWorkSpaceName) + mOrgialfileName;
			}else{
				mOrgialfileName = name;
				mjsOrgialfilepath = name;
			}
			mbNeedUpdateDB = true;
		}
	}
	
	/**
	 * Unlike the constructor, drops the directory part and rebuilds the path under the workspace
	 * original-image dir: "/sd/x/p.jpg" becomes that dir + "p.jpg". A null path marks dirty but
	 * leaves both fields as they were.
	 */
	public void setOrgialFilePath(String orgialfilepath){
		if((mjsOrgialfilepath == null && orgialfilepath != null)||
				(mjsOrgialfilepath != null && !mjsOrgialfilepath.equals(orgialfilepath))){
			if(orgialfilepath != null){
				mOrgialfileName = orgialfilepath.substring(orgialfilepath.lastIndexOf(File.separator)+1);
				mjsOrgialfilepath = UTILS.getOriginalImageDir(mjsWorkSpaceName) + mOrgialfileName;
			}
			mbNeedUpdateDB = true;
		}
	}
	
	
	public String getEditCachePath(){
		return mjsEditCachePath;
	}
	
	/**
	 * Null or empty clears both fields without marking the record dirty.
	 */
	public void setEditCachePath(String editCachePath){
		if(editCachePath == null || editCachePath.length() <= 0){
			mEditCacheName = null;
			mjsEditCachePath = null;
			return;
		}
	
		if((mjsEditCachePath == null && editCachePath != null)||
				(mjsEditCachePath != null && !mjsEditCachePath.equals(editCachePath))){
			if(editCachePath != null){
				mEditCacheName = editCachePath.substring(editCachePath.lastIndexOf(File.separator)+1);
				// The kept name is placed under the workspace original-image dir, whatever
				// directory the argument had.
				mjsEditCachePath = UTILS.getOriginalImageDir(mjsWorkSpaceName) + mEditCacheName;
			}
			mbNeedUpdateDB = true;
		}
	}
	
	/**
	 * Null clears both fields without marking dirty; "" or a name whose only separator is at index
	 * 0 is stored verbatim as name and path.
	 */
	public void setEditCacheName(String name){
		if(name == null){
			mEditCacheName = null;
			mjsEditCachePath = null;
			return;
		}else if((mEditCacheName == null && name != null)||
				(mEditCacheName != null && !mEditCacheName.equals(name))){
			if(name != null && name.length() > 0 && name.lastIndexOf(File.separator) < 0){
				mEditCacheName = name;
				mjsEditCachePath = UTILS.getOriginalImageDir(mjsWorkSpaceName) + mEditCacheName;
			}else if(name != null && name.lastIndexOf(File.separator) > 0){
				mEditCacheName = name.substring(name.lastIndexOf(File.separator)+1);
				mjsEditCachePath = UTILS.getOriginalImageDir(mjsWorkSpaceName) + mEditCacheName;
			}else{
				mEditCacheName = name;
				mjsEditCachePath = name;
			}
			mbNeedUpdateDB = true;
		}
	}
	
	public String getEditCacheName(){
		return mEditCacheName;
	}
	
	public String getDesheltedCachePath(){
		return mjsDesheltedCachePath;
	}
	/**
	 * Stored verbatim with a null-aware change check; there is no separate name field for this
	 * path.
	 */
	public void setDesheltedCachePath(String desheltedCachePath){
		if((mjsDesheltedCachePath != null && desheltedCachePath == null) ||
				(mjsDesheltedCachePath == null && desheltedCachePath != null) ||
				(mjsDesheltedCachePath != null && !mjsDesheltedCachePath.equals(desheltedCachePath))){
			mjsDesheltedCachePath = desheltedCachePath;
			mbNeedUpdateDB = true;
		}
	}
	
	/**
	 * Runtime-only flag; not tracked as a stored change.
	 */
	public void setForceDecodeCache(boolean bForce){
		mbForceDecodeCache = bForce;
	}
	
	public boolean getForceDecodeCache(){
		return mbForceDecodeCache;
	}
	
	public int getRotateDegree(){
		return mRotateDegree;
	}
	
	/**
	 * The degree is stored as given, not normalized; getCropPoints and isCroped reduce it with
	 * (degree/90)%4. A change re-arms auto crop.
	 */
	public void setRotateDegree(int degree){
		if(degree != mRotateDegree){
			mRotateDegree = degree;
			setNeedAutoCrop(true);
			mbNeedUpdateDB = true;
		}
	}
	
	/**
	 * Wraps at 360 (270 + 90 gives 0); unlike setRotateDegree it does not re-arm auto crop, and it
	 * marks dirty even when the sum equals the old value.
	 */
	public void plusRotateDegree(int rotateDegree){
		mRotateDegree = (mRotateDegree + rotateDegree)%360;
		mbNeedUpdateDB = true;
	}
	
	public boolean isAudioItem(){
		return mbAudioItem;
	}
	
	public void setAudioItem(boolean bAudioItem){
		if(mbAudioItem != bAudioItem){
			mbAudioItem = bAudioItem;
			mbNeedUpdateDB = true;
		}
	}
	
	public boolean isImported(){
		return mbImported;
	}
	
	public void setImported(boolean bImport){
		if(mbImported != bImport){
			mbImported = bImport;
			mbNeedUpdateDB = true;
		}
	}
	
	public Bitmap getEditThumbBitmap(){
		Bitmap bitmap = null;
		
		Log.d(tag,"Get Edit Thumb Bitmap from Native C!ID="+mID);
		// The bitmap is looked up natively by handle and page ID alone; no file path is passed.
		bitmap = Native.getInstance().getEditThumbBitmapByID(mBitmapMgr, mID);
		
		return bitmap;
	}
	
	/**
	 * If no cache path exists yet, a new one is obtained for the workspace. The original, output
	 * and cache paths go to Native, and only on success is the cache path recorded, which also
	 * sets the name and dirty flag.
	 */
	public boolean UpLoadCacheBitmap(boolean bForce){
		Log.d(tag,"UpLoadCacheBitmap in Native C begin!ID="+mID+",oriPath="+mjsOrgialfilepath+",workSpaceName="+mjsWorkSpaceName);
		String jsCachePath = mjsCachePath;
		if(jsCachePath == null){
			jsCachePath =UTILS.getCacheFilePath(mjsWorkSpaceName);
		}
		
		Log.d(tag,"bitmapMgr="+mBitmapMgr+",filePath="+mjsFilepath+",CachePath="+mjsCachePath);
		boolean bSaveCache = Native.getInstance().UpLoadCacheBitmap(mBitmapMgr, mID, mjsOrgialfilepath, mjsFilepath, jsCachePath, bForce);
		Log.d(tag,"UpLoadCacheBitmap in Native C end!");
		if(bSaveCache){
			setCachePath(jsCachePath);
		}
		return bSaveCache;
	}
	
	/**
	 * Takes both paths from the caller and records nothing on this item, whatever the result.
	 */
	public boolean uploadCacheBitmapForImported(String jsOrgPath, String jsCachePath, boolean bForce){
		boolean bSaveCache = Native.getInstance().UpLoadCacheBitmap(mBitmapMgr, mID, jsOrgPath, mjsFilepath, jsCachePath, bForce);
		Log.d(tag,"uploadCacheBitmapForImported in Native C!Res="+bSaveCache);
		return bSaveCache;
	}
	
	/**
	 * Writes the edit cache at the fixed SaveWIDTH by SaveHIDTH size and, like the cache variant
	 * above, records nothing here.
	 */
	public boolean uploadEditCacheBitmapForImported(String jsOrgPath, String jsEditCachePath){
		boolean bSaveCache = Native.getInstance().upLoadEditCacheBitmap(mBitmapMgr, 
				mID, jsOrgPath, jsEditCachePath, 
				PictureNoteGlobalDef.SaveWIDTH, PictureNoteGlobalDef.SaveHIDTH);
		Log.d(tag,"uploadEditCacheBitmapForImported in Native C!SaveRes="+bSaveCache+",EditCache="+jsEditCachePath);
		return bSaveCache;
		
	}
	
	/**
	 * Generates an edit cache path when none is stored and records it only on success;
	 * setEditCachePath then keeps its name under the original-image dir.
	 */
	public boolean UpLoadEditCacheBitmap(){
		String jsEditCachePath = mjsEditCachePath;
		
		if(jsEditCachePath == null){
			jsEditCachePath = UTILS.generateEditCachePath(mjsWorkSpaceName);
		}
		
		boolean bSaveCache = Native.getInstance().upLoadEditCacheBitmap(mBitmapMgr, 
				mID, mjsOrgialfilepath, jsEditCachePath, 
				PictureNoteGlobalDef.SaveWIDTH, PictureNoteGlobalDef.SaveHIDTH);
		Log.d(tag,"UpLoadEditCacheBitmap in Native C!SaveRes="+bSaveCache+",EditCache="+jsEditCachePath);
		if(bSaveCache){
			setEditCachePath(jsEditCachePath);
		}
		return bSaveCache;
	}
	
	/**
	 * Thumbnail size comes from the edit thumb constants scaled by ScaleUtils; nothing is recorded
	 * on this item.
	 */
	public boolean uploadEditThumbCacheBitmap(){
		boolean bSaveCache = Native.getInstance().uploadEditThumbCacheBitmap(mBitmapMgr, 
				mID, mjsOrgialfilepath, 
				ScaleUtils.scale(PictureNoteGlobalDef.EDIT_THUMB_WIDTH_Vaule),
				ScaleUtils.scale(PictureNoteGlobalDef.EDIT_THUMB_HEIGHT_Vaule));
		return bSaveCache;
	}
	
	/**
	 * Frees native data only; mjsEditCachePath and mEditCacheName keep their values.
	 */
	public void clearEditCacheBitmap(){
		// Clear Edit Cache In Native;
		Native.getInstance().clearEditCacheBitmapByID(mBitmapMgr,mID);
	}
	
	public void clearEditThumbCacheBitmap(){
		// Clear Edit Thumb Cache In Native;
		Native.getInstance().clearEditThumbCacheBitmapByID(mBitmapMgr,mID);
	}
	
	/**
	 * Returns the live internal array for the current rotation: 270 selects slot 3 and 450 gives
	 * 5%4, slot 1. Changing it directly does not mark the record dirty.
	 */
	public Point[] getCropPoints(){
		int curDirection = mRotateDegree/90;
		curDirection %= 4;
		return mCropPointsArr[curDirection];
	}
	
	/**
	 * Reduces the caller's direction modulo 4, so 5 selects slot 1.
	 */
	public Point[] getCropPoints(int curDirection){
		curDirection = curDirection%4;
		return mCropPointsArr[curDirection];
	}
	
	/**
	 * Copies values into the current slot rather than keeping the caller's array, then recomputes
	 * the other slots. Null input or identical corners change nothing.
	 */
	public void setCropPoints(Point[] cropPoints){
		if(cropPoints != null){
			int curDirection = mRotateDegree/90;
			curDirection %= 4;
			if(!isSamePoints(mCropPointsArr[curDirection], cropPoints)){
				copyPoints(cropPoints, mCropPointsArr[curDirection]);
				setOtherDirectionsCropPoints();
				mbNeedUpdateDB = true;
			}
		}
	}
	
	/**
	 * Each array needs at least four non-null points; only the first four are copied.
	 */
	private void copyPoints(Point[] srcPoints, Point[] dstPoints){
		if(srcPoints != null && dstPoints != null){
			dstPoints[0].x = srcPoints[0].x;
			dstPoints[0].y = srcPoints[0].y;
			dstPoints[1].x = srcPoints[1].x;
			dstPoints[1].y = srcPoints[1].y;
			dstPoints[2].x = srcPoints[2].x;
			dstPoints[2].y = srcPoints[2].y;
			dstPoints[3].x = srcPoints[3].x;
			dstPoints[3].y = srcPoints[3].y;
		}
	}
	
	/**
	 * Compares corner by corner in order, so the same quadrilateral listed from another starting
	 * corner counts as different.
	 */
	private boolean isSamePoints(Point[] points1, Point[] points2){
		if(points1 == null || points2 == null){
			return false;
		}
		if(points1[0].x == points2[0].x && points1[0].y == points2[0].y
				&& points1[1].x == points2[1].x && points1[1].y == points2[1].y
				&& points1[2].x == points2[2].x && points1[2].y == points2[2].y
				&& points1[3].x == points2[3].x && points1[3].y == points2[3].y){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * True when the current direction's corners are not all zero.
	 */
	public boolean isCroped(){
		int curDirection = mRotateDegree/90;
		curDirection %= 4;
		
		return croppedPoints(mCropPointsArr[curDirection]);
	}
	
	/**
	 * A single nonzero coordinate is enough to count as cropped.
	 */
	private boolean croppedPoints(Point[] points){
		if(points == null){
			return false;
		}
		if(points[0].x != 0 || points[0].y != 0 || points[1].x != 0 || points[1].y != 0 || 
				points[2].x != 0 || points[2].y != 0 || points[3].x != 0 || points[3].y != 0){
			return true;
		}else{
			return false;
		}
	}
	
	
	
	
	/**
	 * The only way to clear the dirty flag; callers use it once the record has been written.
	 */
	public void setNeedUpdateDB(boolean bNeedUpdate){
		mbNeedUpdateDB = bNeedUpdate;
	}
	
	public boolean isNeedUpdateDB(){
		return mbNeedUpdateDB;
	}
	
	/**
	 * Null is ignored; duplicates are kept, since the list is appended to without checks.
	 */
	public void addAudioBinderInfo(AudioBinderInfo audioBinder){
		if(audioBinder != null && mAudioBindList != null){
			mAudioBindList.add(audioBinder);
		}
	}
	
	public void clearAudioBinderList(){
		if(mAudioBindList != null){
			mAudioBindList.clear();
		}
	}
	
	/**
	 * Also logs each binding's audio ID and start and end values when any exist.
	 */
	public boolean isAudioAttached(){
		boolean hasAudio = false;
		if(mAudioBindList != null &&  mAudioBindList.size() > 0){
			hasAudio = true;
			Log.d(tag, "PageItem ID:"+mID+",Audio Attach:");
			for(int i=0; i < mAudioBindList.size(); i++ ){
				Log.d(tag, "AudioBinder:AudioID="+mAudioBindList.get(i).getAudioID()+",Start="+mAudioBindList.get(i).getBegin()+",End="+mAudioBindList.get(i).getEnd());
			}
		}
		return hasAudio;
	}
	
	/**
	 * Returns the live list, so caller changes act on this item.
	 */
	public List<AudioBinderInfo> getAudioBinderList(){
		return mAudioBindList;
	}
	
	public void setAudioAnnotationPath(String jsPath){
		if((mjsAudioAnnotationPath == null && jsPath != null )||
				(mjsAudioAnnotationPath != null && !mjsAudioAnnotationPath.equals(jsPath))){
			mjsAudioAnnotationPath = jsPath;
			mbNeedUpdateDB = true;
		}
	}
	
	public String getAudioAnnotationPath(){
		return mjsAudioAnnotationPath;
	}
	
	/**
	 * Chains three 90-degree mappings, current to +1 to +2 to +3. Each turn swaps width and
	 * height, so the height argument alternates y, x, y of the image size read for the current
	 * rotation. When the current slot is all zero, the other slots keep their old values.
	 */
	private void setOtherDirectionsCropPoints(){
		int curDirection = mRotateDegree/90;
		curDirection %= 4;
		if(isCroped()){
			Point pointSize = UTILS.getImageSize(mjsOrgialfilepath, mRotateDegree);
			mapCropPointsRotate90Degree(mCropPointsArr[(curDirection+0)%4], mCropPointsArr[(curDirection+1)%4], pointSize.y);
			mapCropPointsRotate90Degree(mCropPointsArr[(curDirection+1)%4], mCropPointsArr[(curDirection+2)%4], pointSize.x);
			mapCropPointsRotate90Degree(mCropPointsArr[(curDirection+2)%4], mCropPointsArr[(curDirection+3)%4], pointSize.y);
		}
		
	}
	
	/**
	 * Maps each corner as (x, y) to (H - y, x), shifting corners by one: dst[i] comes from
	 * src[i+1]. With H = 100 and src[1] = (30, 10), dst[0] becomes (90, 30). Nothing happens when
	 * H is 0 or less.
	 */
	private void mapCropPointsRotate90Degree(Point[] srcPoints, Point[] dstPoints, int srcHeight ){
		if(srcPoints != null && dstPoints != null && srcHeight > 0){
			dstPoints[0].x = srcHeight - srcPoints[1].y;
			dstPoints[0].y = srcPoints[1].x;
			
			dstPoints[1].x = srcHeight - srcPoints[2].y;
			dstPoints[1].y = srcPoints[2].x;
			
			dstPoints[2].x = srcHeight - srcPoints[3].y;
			dstPoints[2].y = srcPoints[3].x;
			
			dstPoints[3].x = srcHeight - srcPoints[0].y;
			dstPoints[3].y = srcPoints[0].x;
		}
	}

	/**
	 * True for an imported page whose original, cache, output and edit cache files are all absent,
	 * null counting as absent, while the deshelted cache file exists.
	 */
	public boolean isImportedWaitLoading() {
		return mbImported && 
				(mjsOrgialfilepath == null || !new File(mjsOrgialfilepath).exists()) &&
				(mjsCachePath == null || !new File(mjsCachePath).exists()) &&
				(mjsFilepath == null || !new File(mjsFilepath).exists()) &&
				(mjsEditCachePath == null || !new File(mjsEditCachePath).exists()) &&
				(mjsDesheltedCachePath != null && new File(mjsDesheltedCachePath).exists());
	}
	
	/**
	 * True when none of the five paths points to an existing file, null counting as missing; an
	 * item with all paths null returns true. mbImported is not checked here.
	 */
	public boolean isLoadedFail(){
		return (mjsOrgialfilepath == null || !new File(mjsOrgialfilepath).exists()) &&
				(mjsCachePath == null || !new File(mjsCachePath).exists()) &&
				(mjsFilepath == null || !new File(mjsFilepath).exists()) &&
				(mjsEditCachePath == null || !new File(mjsEditCachePath).exists()) &&
				(mjsDesheltedCachePath == null || !new File(mjsDesheltedCachePath).exists());
	}
	
}
