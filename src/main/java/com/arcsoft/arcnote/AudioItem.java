/*
 * Describes one audio recording and tracks whether it differs from its database row. The path,
 * duration, creation time and file size setters set the needs-update flag only when the value
 * really changes. A new item starts flagged, and AudioDB clears the flag after a successful write.
 */
package com.arcsoft.arcnote;

import java.io.File;
import java.util.UUID;

public class AudioItem {
	public void setID( int id ){
		mID = id;
	}

	public int getID(){
		return mID;
	}
	
	public UUID getUUID() {
			return mUUID;
	}

	public void setUUID(UUID uuid) {
			this.mUUID = uuid;
	}
	
	public void setPath( String jsAudioPath ){
		// For example, changing "/a/b/x.amr" to "/a/c/y.amr" flags the item and the file name
		// becomes "y.amr". Setting the same path again leaves the flag as it is.
		if( (mjsPath == null && jsAudioPath != null) || 
				( (mjsPath != null)&&(!mjsPath.equals(jsAudioPath)) ) )
		{
			mjsPath = jsAudioPath;
			mbNeedUpdateDB = true;
		}
		
		if( mjsPath != null )
			mFileName = mjsPath.substring( mjsPath.lastIndexOf(File.separator) + 1);
	}
	
	public void setFileName(String name, String workspaceName){
			// Unlike setPath, this never sets the needs-update flag. A name with a separator at
			// index 0, such as "/x.amr", fails both tests and drops to the last branch, so the
			// path and name both stay "/x.amr". A null or empty name ends there too.
			if( name != null && name.length() > 0 &&  name.lastIndexOf(File.separator) < 0){
				mFileName = name;
				mjsPath = UTILS.getAudioDir(workspaceName) + mFileName;
			}
			else if( name != null && name.lastIndexOf(File.separator) > 0){ // keep only the file name and place it in the workspace audio dir
				mFileName = name.substring( name.lastIndexOf(File.separator) + 1);
				mjsPath = UTILS.getAudioDir(workspaceName) + mFileName;
			}
			else{
				// other case : the path of audio file.
				mFileName = name;
				mjsPath = name;
			}
	}
		
	
	public String getPath(){
		return mjsPath;
	}
	
	public String getFileName(){
		return mFileName;
	}
	
	public void setDutation( int duration ){
		if(  mDuration != duration ){
			mDuration = duration;
			mbNeedUpdateDB = true;
		}
	}
	
	public int getDuration(){
		return mDuration;
	}
	
	public void setCreateTime( long lCreateTime ){
		if( mlCreateTime != lCreateTime ){
			mlCreateTime = lCreateTime;
			mbNeedUpdateDB = true;
		}
	}
	
	public long getCreateTime(){
		return mlCreateTime;
	}
	
	public void setFileSize( long lFileSize ){
		if( mlFileSize != lFileSize ){
			mlFileSize = lFileSize;
			mbNeedUpdateDB = true;
		}
	}
	
	public long getFileSize(){
		return mlFileSize;
	}
	
	public boolean getNeedUpdateDB(){
		return mbNeedUpdateDB;
	}
	
	public void setNeedUpdateDB( boolean bUpdate ){
		mbNeedUpdateDB = bUpdate;
	}
	
	private int mID = 0;
	private String mjsPath = null;
	private String mFileName = null;
	private int mDuration = 0;	
	private long mlCreateTime = 0;
	private long mlFileSize = 0;
	
	private boolean mbNeedUpdateDB = true;
	private UUID  mUUID = null;
}
