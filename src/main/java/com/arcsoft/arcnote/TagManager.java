/*
 * Holds one process-wide list of tag items that mirrors the tag table of TagDB; getInstance builds
 * it lazily and initialize fills it from the database. Writes go to the database first, and the
 * list changes only when the database call reports success, so list and table stay in step when a
 * write fails. Lookups are linear scans by ID, index or name. destroy clears the list, closes the
 * database and drops the instance, so the next getInstance with a context builds a fresh, empty
 * manager.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class TagManager {

	private static TagManager mInstance = null;
	ArrayList<TagItem> mTagList = new ArrayList<TagItem>();
	TagDB mTagDB = null;

	private TagManager(Context ctx) {
		mTagDB = TagDB.getInstance(ctx);
	}

	/**
	 * Creates the instance only on the first call with a non-null context. A call with a null
	 * context returns whatever already exists, which is null before the first creation.
	 */
	public static TagManager getInstance(Context ctx) {
		if (mInstance == null) {
			if (ctx != null) {
				mInstance = new TagManager(ctx);
			}
		}
		return mInstance;
	}
	
	public int getTotalTagCount(){
		return mTagList.size();
	}

	public TagItem getTagItemByID(int tagID) {
		for (int i = 0; i < mTagList.size(); ++i) {
			TagItem tagItem = mTagList.get(i);
			if (tagItem != null && tagItem.getTagID() == tagID) {
				return tagItem;
			}
		}
		return null;
	}
	
	public TagItem getTagItemByIndex(int index) {
		if (isLegalTagIndex(index)) {
			return mTagList.get(index);
		}
		return null;
	}
	
	/**
	 * Case-sensitive exact match that returns the first item with the name, or null for a null or
	 * unknown name.
	 */
	public TagItem getTagItemByTag(String tag) {
		if (tag != null) {
			for (int i = 0; i < mTagList.size(); ++i) {
				TagItem item = mTagList.get(i);
				if (item != null && tag.equals(item.getTagName())) {
					return item;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Appends rows without clearing the list, so it belongs on an empty manager; TagList checks
	 * the count before calling it.
	 */
	public void initialize() {
		// From Database
		loadTagInfoFromDB();
	}
	
	public void destroy() {
		mTagList.clear();
		mTagDB.close();
		mInstance = null;
	}
	
	public TagItem addNewTag(String tag) {
		TagItem item = new TagItem();
		item.setTagName(tag);
		long id = mTagDB.insertTagToDB(item);
		// A negative row ID means the insert failed, and the list is left unchanged.
		if (id < 0) {
			return null;
		}
		item.setTagID(id);
		mTagList.add(item);
		return item;
	}
	
	public boolean removeTagByIndex(int index) {	
		if (isLegalTagIndex(index)) {
			TagItem item = mTagList.get(index);
			// A database result of zero or more counts as success.
			if ((item != null) && (mTagDB.deleteTagInDB(item.getTagID()) >= 0)) {
				mTagList.remove(index);
				return true;
			}
		}
		return false;
	}
	
	public boolean removeTagByID(int tagID) {
		// Negative IDs are rejected without a database call, and only the first item with the ID
		// is removed.
		if (tagID < 0) {
			return false;
		}
		for(int i = 0; i < mTagList.size(); i++) {
			TagItem tagItem = mTagList.get(i);
			if (tagItem != null && tagItem.getTagID() == tagID) {
				if(mTagDB.deleteTagInDB(tagItem.getTagID()) >= 0) {
					mTagList.remove(i);
					return true;
				}
				return false;
			}
		}	
		return false;
	}
	
	public void beginTransaction() {
		if (mTagDB != null) {
			mTagDB.beginTransaction();
		}
	}
	
	public void endTransaction() {
		if (mTagDB != null) {
			mTagDB.endTransaction();
		}
	}
	
	public void setTransactionSuccessful() {
		if (mTagDB != null) {
			mTagDB.setTransactionSuccessful();
		}
	}
	
	public boolean updateTagName(int tagID,String tag) {	
		TagItem item = getTagItemByID(tagID);
		if (item != null) {
			String oldTag = item.getTagName();
			item.setTagName(tag);
			// If the update fails, the old name is put back so the cached item matches the table.
			if (mTagDB.updateTagInDB(item) < 0) {
				item.setTagName(oldTag);
				return false;
			}
			return true;
		}
		return false;
	}

	private void loadTagInfoFromDB() {

		// Rows come back ordered by _id, so list indexes follow row ID order. Columns 0, 1 and 2
		// are read as the ID, the name and the UUID string.
		Cursor c = mTagDB.query("tag_table", new String[] { 
				"_id", "name", "uuid_to_string" }, 
				null, null, null, null, "_id");
		
		if (c.getCount() == 0) {
			mTagList.clear();
		} else {
			c.moveToFirst();
			do {
				TagItem tagItem = new TagItem();
				tagItem.setTagID(c.getLong(0));
				tagItem.setTagName(c.getString(1));
				tagItem.setUUID(UTILS.getUUIDFromString(c.getString(2)));
				mTagList.add(tagItem);
			} while (c.moveToNext());
		}
		c.close();
	}
	
	private boolean isTagReduplicate(String tag) {
		if (tag != null) {
			for (int i = 0; i < mTagList.size(); ++i) {
				TagItem item = mTagList.get(i);
				if (item != null && tag.equals(item.getTagName())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	private boolean isLegalTagIndex(int index) {
		if (index >= 0 && index < mTagList.size()) {
			return true;
		}
		return false;
	}
}
