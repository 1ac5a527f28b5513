/*
 * Base for one screen state of a GL-backed gallery activity: initialize hands it the activity,
 * then the owner drives onCreate, resume, onPause and onDestroy, and subclasses override the empty
 * hooks. resume applies keep-screen-on window flags from mFlags, sets lights-out mode, delivers a
 * stored pending result once and, when FLAG_SCREEN_ON_WHEN_PLUGGED is set, registers a battery
 * receiver that onPause unregisters. mFlags, mPlugged and the window attributes are the state
 * shared by setScreenOnFlags, the receiver and resume. The selection and layout methods are
 * default no-ops for states without those features.
 */
package com.arcsoft.gallery.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.arcsoft.gallery.ctrl.PhotoDataAdapter;
import com.arcsoft.gallery.data.FileItem;
import com.arcsoft.gallery.opengl.GLView;

import java.util.ArrayList;

public abstract class State {
	/**
	 * Set by initialize; the window, receiver and GL root calls all dereference or cast it, so
	 * initialize must run first and the object must also be an Activity.
	 */
	protected AbstractActivityIn mActivity;
	/**
	 * Bit values OR-ed into mFlags; each is a distinct power of two, e.g. FLAG_HIDE_STATUS_BAR |
	 * FLAG_SCREEN_ON_ALWAYS = 10.
	 */
	protected static final int FLAG_HIDE_ACTION_BAR = 1;
	protected static final int FLAG_HIDE_STATUS_BAR = 2;
	protected static final int FLAG_SCREEN_ON_WHEN_PLUGGED = 4;
	protected static final int FLAG_SCREEN_ON_ALWAYS = 8;
	/**
	 * Only written through setStateResult, which does nothing while this is null.
	 */
	protected ResultEntry mResult;
	/**
	 * All three window flags are set or cleared together by setScreenOnFlags.
	 */
	private static final int SCREEN_ON_FLAGS = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

	protected int mFlags;

	private boolean mDestroyed = false;
	private boolean mPlugged = false;
	boolean mIsFinishing = false;

	protected State() {
	}

	/**
	 * Pending result handed to onStateResult on the next resume, then cleared.
	 */
	protected ResultEntry mReceivedResults;

	protected static class ResultEntry {
		public int requestCode;
		public int resultCode = Activity.RESULT_CANCELED;
		public Intent resultData;
	}

	protected void setContentPane(GLView content) {
		mActivity.getGLRoot().setContentPane(content);
	}

	public void initialize(AbstractActivityIn activity) {
		mActivity = activity;
	}
	
	
	protected void setStateResult(int resultCode, Intent data) {
		if(mResult != null){
			mResult.resultCode = resultCode;
			mResult.resultData = data;
		}
	}

	protected void onCreate(PhotoDataAdapter.DataListener dataLis) {
		
	}

	protected void onConfigurationChanged(Configuration config) {
	}

	protected void onSaveState(Bundle outState) {
	}

	void setScreenOnFlags() {
		Window window = ((Activity) mActivity).getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Screen stays on if FLAG_SCREEN_ON_ALWAYS is set, or if FLAG_SCREEN_ON_WHEN_PLUGGED is
		// set and power was last seen attached; e.g. mFlags = 4 with mPlugged false clears the
		// flags.
		if ((mFlags & FLAG_SCREEN_ON_ALWAYS) != 0
				|| (mPlugged && (mFlags & FLAG_SCREEN_ON_WHEN_PLUGGED) != 0)) {
			params.flags |= SCREEN_ON_FLAGS;
		} else {
			params.flags &= ~SCREEN_ON_FLAGS;
		}
		// The changed copy must be written back with setAttributes to take effect.
		window.setAttributes(params);
	}

	BroadcastReceiver mPowerIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// A nonzero plugged extra means a power source is attached; flags are recomputed
				// only when that state flips.
				boolean plugged = intent.getIntExtra("plugged", 0) != 0;
				if (plugged != mPlugged) {
					mPlugged = plugged;
					setScreenOnFlags();
				}
			}
		}
	};

	protected void onStateResult(int requestCode, int resultCode, Intent data) {
	}

	protected void onPause() {
		// Unregisters under the same flag test resume used to register, so mFlags must not change
		// between resume and onPause.
		if ((mFlags & FLAG_SCREEN_ON_WHEN_PLUGGED) != 0) {
			((Activity) mActivity).unregisterReceiver(mPowerIntentReceiver);
		}
	}

	void resume() {
		Activity activity = (Activity) mActivity;
		setScreenOnFlags();
		
		boolean lightsOut = (mFlags & FLAG_HIDE_STATUS_BAR) != 0;
		mActivity.getGLRoot().setLightsOutMode(lightsOut);

		// The entry is cleared before the callback so it is delivered only once.
		ResultEntry entry = mReceivedResults;
		if (entry != null) {
			mReceivedResults = null;
			onStateResult(entry.requestCode, entry.resultCode, entry.resultData);
		}

		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current plug state at once
		// and the receiver sets mPlugged without waiting for a change.
		if ((mFlags & FLAG_SCREEN_ON_WHEN_PLUGGED) != 0) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			activity.registerReceiver(mPowerIntentReceiver, filter);
		}
		onResume();
	}

	protected void onResume() {
	}

	protected void onDestroy() {
		mDestroyed = true;
	}

	boolean isDestroyed() {
		return mDestroyed;
	}

	/**
	 * Default for states without selection: zero selected, and getSelectedList returns null, so
	 * callers must handle null.
	 */
	public int getSelectedCount() {
		return 0;
	}

	void exitSelectMode() {

	}

	public boolean getSelectAllStatus() {
		return false;
	}

	public void forceStopScrollFlag() {

	}

	public ArrayList<FileItem> getSelectedList() {
		return null;
	}

	public void setSelectAllStatus(boolean selected) {

	}

	/**
	 * mIsFinishing is package-private and never set in this class.
	 */
	public boolean isFinishing() {
		return mIsFinishing;
	}
	
	public void refreshLayout(){
		
	}
	
	public void finishLoadFileList(){
		
	}
}
