package com.arcsoft.gallery.opengl;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Full-screen host of one content pane, drawn by plain Android views.
 */
public class GLRootView extends FrameLayout implements GLRoot {
	public GLRootView(Context context) {
		super(context);
	}

	@Override
	public void setContentPane(GLView content) {
		removeAllViews();
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Lights-out dims the system bars.
	 */
	@Override
	public void setLightsOutMode(boolean enabled) {
		setSystemUiVisibility(enabled ? SYSTEM_UI_FLAG_LOW_PROFILE : 0);
	}
}
