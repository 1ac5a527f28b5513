/*
 * Comment on one media item, holding optional text and an optional voice recording path with
 * duration, each discardable on its own.
 */
package com.arcsoft.gallery.data;

import java.io.File;

public class CommentItem extends MediaObject {

	private String mTextComment;
	private String mMediaIdentity;

	private String mVoicePath;
	private int mDuration;

	public String getTextComment() {
		return mTextComment;
	}

	public void setTextComment(String c) {
		mTextComment = c;
	}

	public void setMediaIdentity(String i) {
		mMediaIdentity = i;
	}

	public String getMediaIdentity() {
		return mMediaIdentity;
	}

	public void setVoicePath(String p) {
		mVoicePath = p;
	}

	public String getVoicePath() {
		return mVoicePath;
	}

	public void setDuration(int d) {
		mDuration = d;
	}

	public int getDuration() {
		return mDuration;
	}

	/**
	 * Deletes the recording if present, ignoring whether delete succeeds, then clears path and
	 * duration even when no file existed.
	 */
	public void discardVoice() {
		if (mVoicePath != null) {
			File v = new File(mVoicePath);
			if (v.exists()) {
				v.delete();
			}
		}

		mVoicePath = null;
		mDuration = 0;
	}

	public void discardText() {
		mTextComment = null;
	}
}
