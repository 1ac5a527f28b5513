package com.arcsoft.gallery.app;

import com.arcsoft.gallery.opengl.GLRoot;

/**
 * What states and items reach of the activity that shows them.
 */
public interface AbstractActivityIn {
	GLRoot getGLRoot();
}
