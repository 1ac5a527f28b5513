package com.arcsoft.arcnote.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows the app's toasts, one at a time: a new one replaces the one still showing. The boolean
 * asks for the long duration.
 */
public class ToastUtils {
	private final Context mContext;
	private Toast mToast = null;

	public ToastUtils(Context context) {
		mContext = context;
	}

	public void Toast(int resId) {
		Toast(resId, false);
	}

	public void Toast(int resId, boolean bLong) {
		Toast(mContext.getString(resId), bLong);
	}

	public void Toast(String text, boolean bLong) {
		show(Toast.makeText(mContext, text, bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
	}

	public void Toast(String text, int durationMs) {
		Toast(text, durationMs > 2000);
	}

	public void Toast(int resId, int duration, int yOffset, boolean bLong) {
		Toast toast = Toast.makeText(mContext, resId, bLong ? Toast.LENGTH_LONG : duration);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, yOffset);
		show(toast);
	}

	private void show(Toast toast) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = toast;
		mToast.show();
	}
}
