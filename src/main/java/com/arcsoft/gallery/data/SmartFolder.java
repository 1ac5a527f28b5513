/*
 * A folder item that also stores a modification time as a long.
 */
package com.arcsoft.gallery.data;

public class SmartFolder extends FolderItem {
    public long mDateModified;
}
