/*
 * Holds one tag's id, name and UUID. The id stays 0 until TagDB.insertTagToDB stores the
 * database's _id in it.
 */
package com.arcsoft.arcnote;

import java.util.UUID;

public class TagItem {

	private long mID = 0;
	private String mTagName = null;
	private UUID mUUID = null;
	
	public TagItem()
	{
		
	}
	public void setTagID(long tagID)
	{
		mID = tagID;
	}
	
	public long getTagID()
	{
		return mID;
	}
	
	public UUID getUUID()
	{
		return mUUID;
	}
	
	public void setUUID(UUID uuid)
	{
		mUUID = uuid;
	}

	public void setTagName(String tagName)
	{
		mTagName = tagName;
	}
	
	public String getTagName()
	{
		return mTagName;
	}
}
