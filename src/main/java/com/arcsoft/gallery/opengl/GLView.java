package com.arcsoft.gallery.opengl;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Content placed in the root view.
 */
public class GLView extends FrameLayout {
	public GLView(Context context) {
		super(context);
	}
}
