/*
 * Holds one note's metadata for list display and tracks whether it differs from what was stored,
 * using a dirty flag that most setters raise only when the value really changes. Tag IDs are kept
 * locally and turned into names through TagManager, while a separate free-text tag is read and
 * written through NoteTagManager, keyed by the note's UUID string. The PDF path is built from the
 * UUID and the file name, and getPath rebuilds it on demand if it was computed before the UUID was
 * known.
 */
package com.arcsoft.arcnote;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NoteListItem {
	private static final String tag = "NoteListItem";

	private long mlNoteID = 0;
	private String mjsNoteName = "";
	private ArrayList<Integer> mTagList = new ArrayList<Integer>();

	private int mPageNum = 0;
	private long mlCreateTime = 0;
	private long mlLastEditTime = 0;
	private String mjsPath = null;
	private String mPDFFileName = null;
	private String mjsCachePath = null;
	private String mjsChanged = null;
	private String mjsLock = null;
	private String mjsCreateMonthDate = null;
	private boolean mbForceDecodeCache = false;
	/**
	 * Starts true, so a freshly built item counts as needing a write until setNeedUpdateDB(false)
	 * is called.
	 */
	private boolean mbNeedUpdateDB = true;
	private UUID mCatalogUUID = null;
	private String mjsCatalogName = null;
	private String mjsPDFSize = PictureNoteGlobalDef.DEFAULT_PDF_SIZE;
	private UUID mUUID = null;
	private int mAudioCount = 0;

	private int mPDFFontSize = 0;
	private int mPDFFontColor = 0;
	private int mPDFFontStyle = 0;

	private boolean mbSelected = false;
	private boolean mbPDFLabelRemoved = false;

	public boolean isSelected() {
		return mbSelected;
	}

	public void setSelected(boolean mbSelected) {
		this.mbSelected = mbSelected;
	}

	public NoteListItem() {
	}

	public int getPDFFontSize() {
		return mPDFFontSize;
	}

	public int getPDFFontColor() {
		return mPDFFontColor;
	}

	public int getPDFFontStyle() {
		return mPDFFontStyle;
	}

	public void setPDFFontSize(int nPDFFontSize) {
		mPDFFontSize = nPDFFontSize;
	}

	public void setPDFFontColor(int nPDFFontColor) {
		mPDFFontColor = nPDFFontColor;
	}

	public void setPDFFontStyle(int nPDFFontStyle) {
		mPDFFontStyle = nPDFFontStyle;
	}

	// Whether to display watermark: true-undisplay; false-display
	public void setPDFLabelRemoved(boolean bRemoveLabel) {
		if (mbPDFLabelRemoved != bRemoveLabel) {
			mbPDFLabelRemoved = bRemoveLabel;
			mbNeedUpdateDB = true;
		}
	}

	public boolean isPDFLabelRemoved() {
		return mbPDFLabelRemoved;
	}

	public void setNoteID(long lNoteID) {
		if (mlNoteID != lNoteID) {
			mlNoteID = lNoteID;
			mbNeedUpdateDB = true;
		}
	}

	public long getNoteID() {
		return mlNoteID;
	}

	public void setNoteName(String jsNoteName) {
		if ((mjsNoteName == null && jsNoteName != null)
				|| (mjsNoteName != null && !mjsNoteName.equals(jsNoteName))) {
			mjsNoteName = jsNoteName;
			mbNeedUpdateDB = true;
		}
	}

	public String getNoteName() {
		return mjsNoteName;
	}

	/**
	 * Duplicates are not checked, so the same ID can appear twice; negative IDs are ignored.
	 */
	public void addTag(int nTagID) {
		if (nTagID < 0 || mTagList == null)
			return;
		mTagList.add(nTagID);
		mbNeedUpdateDB = true;
	}

	public void removeTag(int nTagID) {
		if (nTagID < 0 || mTagList == null)
			return;

		// The list holds Integer, so == here unboxes to an int comparison. Only the first matching
		// entry is removed, and the flag is raised only if a match was found.
		for (int i = 0; i < mTagList.size(); i++) {
			if (mTagList.get(i) == nTagID) {
				mTagList.remove(i);
				mbNeedUpdateDB = true;
				return;
			}
		}
	}

	public ArrayList<Integer> getTagIDList() {
		return mTagList;
	}

	/**
	 * Returns null when there are no IDs. Otherwise it returns the comma-joined names, which is
	 * also null if TagManager has no instance and empty if no ID resolves.
	 */
	public String getTag() {
		if (mTagList.size() == 0) {
			return null;
		} else {
			return getStringTagByTagIDS();
		}
	}

	public boolean hasTag(int nTagID) {
		if (nTagID < 0)
			return false;

		for (int i = 0; i < mTagList.size(); i++) {
			if (mTagList.get(i) == nTagID)
				return true;
		}

		return false;
	}

	public void setPageNum(int nPageNum) {
		if (mPageNum != nPageNum) {
			mPageNum = nPageNum;
			mbNeedUpdateDB = true;
		}
	}

	public int getPageNum() {
		return mPageNum;
	}

	public void setAudioCount(int nAudioCount) {
		if (mAudioCount != nAudioCount) {
			mAudioCount = nAudioCount;
			mbNeedUpdateDB = true;
		}
	}

	public int getAudioCount() {
		return mAudioCount;
	}

	public UUID getCatalogUUID() {
		return mCatalogUUID;
	}

	public void setCatalogUUID(UUID sCatalogID) {
		// When the current value is null, this always assigns and raises the flag, even if the
		// argument is also null.
		if (mCatalogUUID == null || !mCatalogUUID.equals(sCatalogID)) {
			mCatalogUUID = sCatalogID;
			mbNeedUpdateDB = true;
		}
	}

	public String getCatalogName() {
		return mjsCatalogName;
	}

	/**
	 * Unlike most setters, this does not raise the dirty flag.
	 */
	public void setCatalogName(String jsCatalogName) {
		mjsCatalogName = jsCatalogName;
	}

	public String getPDFSize() {
		return mjsPDFSize;
	}

	public void setPDFSize(String jsPdfSize) {
		if ((mjsPDFSize == null && jsPdfSize != null)
				|| (mjsPDFSize != null && !mjsPDFSize.equals(jsPdfSize))) {
			mjsPDFSize = jsPdfSize;
			mbNeedUpdateDB = true;
		}
	}

	/**
	 * Returns only the name of the first NoteTagItem for this note, or null if there is none or no
	 * manager instance.
	 */
	public String getTagContent() {
		String result = null;
		NoteTagManager noteTagMgr = NoteTagManager.getInstance(null);
		if (noteTagMgr != null) {
			List<NoteTagItem> tagList = noteTagMgr
					.getNoteTagItems(UTILS.getStringFromUUID(mUUID));
			if (tagList != null && tagList.size() > 0) {
				NoteTagItem item = tagList.get(0);
				result = item.getTagName();
			}
		}

		return result;

	}

	public void setTagContent(String jsTag) {
		NoteTagManager noteTagMgr = NoteTagManager.getInstance(null);
		if (noteTagMgr != null) {
			List<NoteTagItem> tagList = noteTagMgr
					.getNoteTagItems(UTILS.getStringFromUUID(mUUID));
			// Overwrites the entry at index 0 when one exists; otherwise it creates the first one,
			// so a note keeps at most one entry through this path.
			if (tagList != null && tagList.size() > 0) {
				noteTagMgr.updateNoteTag(UTILS.getStringFromUUID(mUUID), 0,
						jsTag);
			} else {
				noteTagMgr.addNoteTag(UTILS.getStringFromUUID(mUUID), jsTag);
			}
		}
	}

	public UUID getUUID() {
		return mUUID;
	}

	/**
	 * Neither raises the dirty flag nor recomputes mjsPath; getPath handles that later.
	 */
	public void setUUID(UUID sUUID) {
		mUUID = sUUID;
	}

	public void setCreatTime(long lCreatTime) {
		if (mlCreateTime != lCreatTime) {
			mlCreateTime = lCreatTime;
			mbNeedUpdateDB = true;
		}
	}

	public long getCreatTime() {
		return mlCreateTime;
	}

	public void setLastEditTime(long lLastEditTime) {
		if (mlLastEditTime != lLastEditTime) {
			mlLastEditTime = lLastEditTime;
			mbNeedUpdateDB = true;
		}
	}

	public long getLastEditTime() {
		return mlLastEditTime;
	}

	public String getPath() {
		// If the path was never built, for example because the file name was set before the UUID,
		// this re-runs the normalisation with the stored name to derive it now.
		if (mjsPath == null) {
			setPDFFileName(mPDFFileName);
		}
		return mjsPath;
	}

	public String getPDFFileName() {
		return mPDFFileName;
	}

	public void setPDFFileName(String jsPDFFileName) {
		// The comparison uses the raw argument, before the ".pdf" suffix is added. Passing "a"
		// while "a.pdf" is stored therefore still raises the flag.
		if ((mPDFFileName == null && jsPDFFileName != null)
				|| (mPDFFileName != null && !mPDFFileName
						.equals(jsPDFFileName))) {
			mbNeedUpdateDB = true;
		}
		if (jsPDFFileName == null || jsPDFFileName.length() == 0) {
			mPDFFileName = null;
			mjsPath = null;
		} else {
			// Any occurrence of ".pdf" counts, so "x.pdf.bak" is kept as is. Example: "notes/a"
			// becomes "notes/a.pdf", then "a.pdf" once the directory part is stripped.
			if (jsPDFFileName.indexOf(".pdf") < 0)
				mPDFFileName = jsPDFFileName + ".pdf";
			else
				mPDFFileName = jsPDFFileName;

			// The directory part is stripped only when the separator is past index 0, so "/a.pdf"
			// keeps its leading separator.
			if (mPDFFileName.lastIndexOf(File.separator) > 0)
				mPDFFileName = mPDFFileName.substring(mPDFFileName
						.lastIndexOf(File.separator) + 1);

			// The full path is the per-UUID PDF directory plus the bare file name, so it cannot be
			// formed without a UUID.
			if (mUUID == null)
				mjsPath = null;
			else
				mjsPath = UTILS.getPDFFileDir(UTILS.getStringFromUUID(mUUID))
						+ mPDFFileName;
		}

	}

	public void setCachePath(String jsCachePath) {
		if ((mjsCachePath == null && jsCachePath != null)
				|| (mjsCachePath != null && !mjsCachePath.equals(jsCachePath))) {
			if (jsCachePath != null && jsCachePath.length() > 0) {
				// Store the path starting at the ".nomedia" directory
				mjsCachePath = jsCachePath.substring(jsCachePath
						.indexOf("/.nomedia") + 1);
			} else {
				mjsCachePath = jsCachePath;
			}
			mbNeedUpdateDB = true;
		}
	}

	public String getCachePath() {
		return mjsCachePath;
	}

	public String getCacheFullPath(String sMntPath) {
		if (mjsCachePath != null) {
			// Rejoins the mount root with the relative part kept by setCachePath, for example
			// "/mnt/sdcard" + "/" + ".nomedia/x.jpg".
			return sMntPath + File.separator + mjsCachePath;
		} else {
			return null;
		}
	}

	public boolean isChanged() {
		// The state is stored as the string "T" or "", and surrounding whitespace is ignored when
		// reading it.
		return (mjsChanged != null && mjsChanged.trim().equals("T"));
	}

	public void setChanged(boolean bChanged) {
		if (bChanged) {
			// A null initial value counts as different, so the first call with either argument
			// always stores a string and raises the flag.
			if (mjsChanged == null || mjsChanged != null
					&& !mjsChanged.trim().equals("T")) {
				mjsChanged = "T";
				mbNeedUpdateDB = true;
			}
		} else {
			if (mjsChanged == null || mjsChanged != null
					&& !mjsChanged.trim().equals("")) {
				mjsChanged = "";
				mbNeedUpdateDB = true;
			}
		}
	}

	public String getChanged() {
		return mjsChanged;
	}

	public void setLock(boolean bLock) {
		if (bLock) {
			// Uses the same "T"/"" encoding and null-as-changed rule as setChanged.
			if (mjsLock == null || mjsLock != null
					&& !mjsLock.trim().equals("T")) {
				mjsLock = "T";
				mbNeedUpdateDB = true;
			}
		} else {
			if (mjsLock == null || mjsLock != null
					&& !mjsLock.trim().equals("")) {
				mjsLock = "";
				mbNeedUpdateDB = true;
			}
		}
	}

	public String getLock() {
		return mjsLock;
	}

	public boolean isLock() {
		return false;
	}

	public void setCreateMonthDate(String jsCreateMonthDate) {
		if ((mjsCreateMonthDate == null && jsCreateMonthDate != null)
				|| (mjsCreateMonthDate != null && !mjsCreateMonthDate
						.equals(jsCreateMonthDate))) {
			mjsCreateMonthDate = jsCreateMonthDate;
			mbNeedUpdateDB = true;
		}
	}

	public String getCreateMonthDate() {
		return mjsCreateMonthDate;
	}

	public void setForceDecodeCache(boolean bForce) {
		// This is a display hint and does not touch the dirty flag.
		mbForceDecodeCache = bForce;
	}

	public boolean getForceDecodeCache() {
		return mbForceDecodeCache;
	}

	/**
	 * This is the only way to clear the flag; every tracked setter can only set it back to true.
	 */
	public void setNeedUpdateDB(boolean bNeedUpdate) {
		mbNeedUpdateDB = bNeedUpdate;
	}

	public boolean getNeedUpdateDB() {
		return mbNeedUpdateDB;
	}

	private String getStringTagByTagIDS() {
		String retString = null;
		TagManager tagListMgr = TagManager.getInstance(null);
		if (tagListMgr != null) {
			retString = "";
			boolean bFirst = true;
			for (int i = 0; i < mTagList.size(); i++) {
				TagItem tagItem = tagListMgr.getTagItemByID(mTagList.get(i));

				// Skip tag IDs that no longer resolve to a tag item
				if (tagItem != null) {
					if (!bFirst) {
						retString += ",";
					}

					retString += tagItem.getTagName();
					bFirst = false;
				}
			}
		}

		return retString;
	}
}
