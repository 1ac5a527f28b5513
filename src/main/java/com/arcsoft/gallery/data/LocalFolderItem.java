/*
 * A local folder with a copy constructor that copies each field and gives the copy new lists
 * holding the same elements, so adding or removing entries in the copy leaves the source's lists
 * unchanged.
 */
package com.arcsoft.gallery.data;

import java.util.ArrayList;

public class LocalFolderItem extends FolderItem {
    public LocalFolderItem() {
    }

    public LocalFolderItem(LocalFolderItem f) {
        mId = f.mId;
        mName = f.mName;
        mPath = f.mPath;
        mTime = f.mTime;
        if (f.mFileList != null) {
            mFileList = new ArrayList<>();
            mFileList.addAll(f.mFileList);
        }

        if (f.mContentList != null) {
            mContentList = new ArrayList<>();
            mContentList.addAll(f.mContentList);
        }
        mCurIndex = f.mCurIndex;
        mLocation = f.mLocation;
        mTagName = f.mTagName;
    }
}
