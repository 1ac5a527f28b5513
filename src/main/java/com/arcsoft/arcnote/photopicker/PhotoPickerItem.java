package com.arcsoft.arcnote.photopicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The cover of an album cell in the photo picker.
 */
public class PhotoPickerItem extends ImageView {
	public PhotoPickerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
