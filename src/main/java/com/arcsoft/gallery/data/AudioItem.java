/*
 * Record for an audio file (path, duration, creation time, size, id, UUID) that tracks whether it
 * needs a database update: the value setters raise mbNeedUpdateDB only when the value actually
 * changes, and setNeedUpdateDB sets it directly.
 */
package com.arcsoft.gallery.data;

import java.util.UUID;

public class AudioItem {
	private int mID;
	private String mjsPath;
	private int mDuration;
	private long mlCreateTime;
	private long mlFileSize;
	private boolean mbNeedUpdateDB;
	private UUID mUUID;	
	
	public AudioItem(){
		mID = 0;
		mjsPath = null;
		mDuration = 0;
		mlCreateTime = 0;
		mlFileSize = 0;
		// A new item starts marked as needing an update.
		mbNeedUpdateDB = true;
		mUUID = null;
	}
	
	/**
	 * setID and setUUID do not touch the update flag.
	 */
	public void setID(int iID){
		mID = iID;
	}
	
	public int getID(){
		return mID;
	}
	
	public UUID getUUID(){
		return mUUID;
	}
	
	public void setUUID(UUID uuid){
		mUUID = uuid; 
	}
	
	
	public void setPath(String jsAudioPath){
		// Null-aware comparison: null to null is no change, while non-null to null does mark the
		// item, e.g. "a" then null.
		if( (mjsPath == null && jsAudioPath != null) 
				|| (mjsPath != null && !mjsPath.equals(jsAudioPath)) ){
			mjsPath = jsAudioPath;
			mbNeedUpdateDB = true;
		}		
	}
	
	public String getPath(){
		return mjsPath;
	}
	
	public void setDutation(int ijsDuration){
		if(mDuration != ijsDuration){
			mDuration = ijsDuration;
			mbNeedUpdateDB = true;
		}
	}
	
	public int getDuration(){
		return mDuration;
	}
	
	public void setCreateTime(long lCreateTime){
		if(mlCreateTime != lCreateTime){
			mlCreateTime = lCreateTime;
			mbNeedUpdateDB = true;
		}
	}
	
	public long getCreateTime(){
		return mlCreateTime;
	}
	
	public void setFileSize(long lSize){
		if(mlFileSize != lSize){
			mlFileSize = lSize;
			mbNeedUpdateDB = true;
		}		
	}
	
	public long getFileSize(){
		return mlFileSize;
	}
	
	public boolean getNeedUpdateDB(){
		return mbNeedUpdateDB;
	}
	
	public void setNeedUpdateDB(boolean bSet){
		mbNeedUpdateDB = bSet;
	}
}
