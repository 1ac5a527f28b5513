package com.arcsoft.arcnote.photopicker.base;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One image of the media store.
 */
public interface IImage {
	public Uri fullSizeImageUri();

	public long getId();

	public String getDataPath();

	public long getDateTaken();

	public String getMimeType();

	public int getDegreesRotated();

	public String getTitle();

	/**
	 * False when the image cannot be imported, such as when its file is gone.
	 */
	public boolean isValid();

	/**
	 * A reduced copy of the image, upright, at most about 512 pixels on its longer side.
	 */
	public Bitmap miniThumbBitmap();
}
