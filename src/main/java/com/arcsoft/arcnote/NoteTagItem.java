/*
 * Holds one tag entry: its database row id, the UUID string of the note it belongs to, and the tag
 * name, with plain getters and setters.
 */
package com.arcsoft.arcnote;

public class NoteTagItem {
	private long  mID = 0;
	private String mjsNoteUUID = null;
	private String mjsTagName = null;
	
	public void setID(long ID) {
		this.mID = ID;
	}
	
	public long getID() {
		return mID;
	}
	
	public String getNoteUUID() {
		return mjsNoteUUID;
	}
	
	public void setNoteUUID(String uuid) {
		this.mjsNoteUUID = uuid;
	}
	
	public void setTagName(String jsTagName) {
		this.mjsTagName = jsTagName;
	}
	
	public String getTagName() {
		return mjsTagName;
	}
}
