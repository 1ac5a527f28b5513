/*
 * Abstract base that holds a display name and a numeric id.
 */
package com.arcsoft.gallery.data;

public abstract class MediaObject {
    public String mName;
    public long mId;
}
