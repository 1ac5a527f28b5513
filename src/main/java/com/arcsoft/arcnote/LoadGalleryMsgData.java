/*
 * Holds one gallery-load result: the loading id and file paths, or null paths on failure.
 */
package com.arcsoft.arcnote;

public class LoadGalleryMsgData {

	public int mLoadingID;

	public String mOrgPath = null;

	public String mCachePath = null;

	public String mEditCachePath = null;
}
