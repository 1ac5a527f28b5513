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

	/**
	 * Takes all the room it is offered, as a plain View does, even when added with wrap_content.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(getDefaultSize(0, widthMeasureSpec), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getDefaultSize(0, heightMeasureSpec), MeasureSpec.EXACTLY));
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
