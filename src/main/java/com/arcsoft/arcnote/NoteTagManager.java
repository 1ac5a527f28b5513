/*
 * Keeps an in-memory list of tag entries that mirrors the tag table, writing each change to
 * NoteTagDB and updating the list to match. initialize must run first to fill the list from the
 * table. A note's tags are addressed by its UUID plus an index that counts only entries with that
 * UUID, in list order.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class NoteTagManager {

	private static final String tag = "NoteTagManager";
	private static NoteTagManager mInstance = null;
	private Context mContext = null;
	private NoteTagDB mNoteTagDB = null;
	private List<NoteTagItem> mNoteTagList = new ArrayList<NoteTagItem>();

	private NoteTagManager(Context ctx) {
		mContext = ctx;
		mNoteTagDB = NoteTagDB.getInstance(ctx);
	}
	
	public NoteTagManager(Context ctx, String jsRootDBDir) {
		mContext = ctx;
		mNoteTagDB = new NoteTagDB(ctx, jsRootDBDir);
	}

	public static NoteTagManager getInstance(Context ctx) {
		if (mInstance == null && ctx != null) {
			mInstance = new NoteTagManager(ctx);
		}

		return mInstance;
	}

	// before using notetagManager, initialize should call
	public void initialize() {
		loadNoteTagInfoFromDB();
	}

	public boolean addNoteTag(String uuid, String tagName) {
		boolean isAddOk = false;
		if (uuid == null || tagName == null)
			return isAddOk;

		NoteTagItem noteTag = new NoteTagItem();
		noteTag.setNoteUUID(uuid);
		noteTag.setTagName(tagName);
		// Only a non-negative insert result adds the entry, and by then it carries the new row id
		// that removal and update use.
		if (mNoteTagDB.insertNoteTagToDB(noteTag) >= 0) {
			mNoteTagList.add(noteTag);
			isAddOk = true;
		}

		return isAddOk;
	}

	public boolean removeNoteTag(String uuid, int index) {
		boolean isDeleteOk = false;

		if (uuid == null || index < 0) {
			return isDeleteOk;
		}

		int indexItem = -1;
		// With list [A:x, B:y, A:z], removeNoteTag("A", 1) counts x as match 0, skips y, and
		// removes z as match 1.
		for (int j = 0; j < mNoteTagList.size(); j++) {
			NoteTagItem tag_item = mNoteTagList.get(j);
			if (tag_item == null)
				continue;

			if (uuid.equals(tag_item.getNoteUUID())) {
				indexItem++;
				if (indexItem != index)
					continue;

				// A delete count of 0 also passes this check, so the entry leaves the list even
				// when no row had its ID.
				if (mNoteTagDB.deleteNoteTagInDB(tag_item.getID()) >= 0) {
					mNoteTagList.remove(j);
					isDeleteOk = true;
				}
				break;
			}
		}

		return isDeleteOk;
	}

	public boolean updateNoteTag(String uuid, int index, String tagName) {
		boolean isUpdateOk = false;
		if (uuid == null || index < 0) {
			return isUpdateOk;
		}

		int indexItem = -1;

		for (int j = 0; j < mNoteTagList.size(); j++) {
			NoteTagItem tag_item = mNoteTagList.get(j);
			if (tag_item == null)
				continue;

			if (uuid.equals(tag_item.getNoteUUID())) {
				indexItem++;
				if (indexItem != index)
					continue;

				String oldTagName = tag_item.getTagName();
				// The condition reduces to reference equality of the two names, with both null
				// included; when it holds, nothing is written and false is returned.
				if ((tagName != null || oldTagName == null)
						&& tagName == oldTagName) {
					break;
				}
				tag_item.setTagName(tagName);

				// The name is set first because updateNoteTagInDB reads it from the item; a
				// negative result restores the old name.
				if (mNoteTagDB.updateNoteTagInDB(tag_item) >= 0) {
					isUpdateOk = true;
				} else {
					tag_item.setTagName(oldTagName);
				}
				break;
			}
		}

		return isUpdateOk;
	}

	/**
	 * The returned list is new, but it holds the cached item objects themselves.
	 */
	public List<NoteTagItem> getNoteTagItems(String uuid) {
		if (uuid == null) {
			return null;
		}

		List<NoteTagItem> noteTags = new ArrayList<NoteTagItem>();
		for (int j = 0; j < mNoteTagList.size(); j++) {
			NoteTagItem tag_item = mNoteTagList.get(j);
			if (tag_item == null)
				continue;

			if (uuid.equals(tag_item.getNoteUUID())) {
				noteTags.add(tag_item);
			}
		}

		return noteTags;
	}

	private void loadNoteTagInfoFromDB() {
		// Ordering by _id makes list order, and so each per-note index, follow insertion order;
		// columns are read by their position in this projection.
		Cursor cur = mNoteTagDB.query(NoteTagDB.TABLE_NAME, new String[] {
				NoteTagDB.ID, NoteTagDB.NOTE_UUID_TO_STRING,
				NoteTagDB.TAG_NAME, }, null, null, null, null, NoteTagDB.ID);
		if (cur.getCount() == 0) {
			mNoteTagList.clear();
		} else {
			cur.moveToFirst();
			do {
				NoteTagItem item = new NoteTagItem();
				item.setID(cur.getLong(0));
				item.setNoteUUID(cur.getString(1));
				item.setTagName(cur.getString(2));
				mNoteTagList.add(item);
			} while (cur.moveToNext());
		}
		cur.close();

	}
}
