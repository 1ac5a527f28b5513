package com.arcsoft.gallery.app;

import android.app.Activity;

import com.arcsoft.gallery.opengl.GLRoot;
import com.arcsoft.gallery.opengl.GLRootView;

/**
 * Activity holding the root view and the photo state, to which it hands resume, pause and
 * destroy. The state is null when a subclass leaves onCreate before making it.
 */
public class AbstractActivity extends Activity implements AbstractActivityIn {
	protected PhotoState mPhotoState;
	private GLRootView mRootView;

	public void setRootView(GLRootView rootView) {
		mRootView = rootView;
	}

	@Override
	public GLRoot getGLRoot() {
		return mRootView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPhotoState != null) {
			mPhotoState.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mPhotoState != null) {
			mPhotoState.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		if (mPhotoState != null) {
			mPhotoState.onDestroy();
		}
		super.onDestroy();
	}
}
