/*
 * A recording control bar built in a RelativeLayout: a start button, a second image that shows a
 * band or a playing animation, a time label, and a minimize toggle image. Tapping start, the
 * second image or the time label has the same effect. In state 0, the bar checks free SD card
 * space against MinSDCardSize and posts MSG_START_RECORDING or MSG_NO_ENOUGH_STORAGE to the
 * owner's handler; in any other state it posts MSG_STOP_RECORDING. The owner drives the display
 * through setState and updateTime, and setDegree turns the children for 0 or 180 degrees. The
 * minimize flag is copied into PictureNoteGlobalDef.bMinimized.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.widget.RotateImageView;
import com.arcsoft.arcnote.widget.TextViewEx2;

public class LeftRecordBar extends RelativeLayout {

	private static final String tag = "RecordBar";

	private RotateImageView start;

	private RotateImageView pause;

	private TextViewEx2 time;

	private RotateImageView mini;

	private Handler mHandler = null;

	/**
	 * Starts at -1, so the constructor's setState(initState) is never rejected as unchanged: -1
	 * differs from 0 and 1, and passes the state 2 check that excludes 2 and 0.
	 */
	private int mState = -1;

	private boolean mInEdit = false;

	/**
	 * While true, setState records the new state but leaves the images unchanged.
	 */
	private boolean mMiniState;

	public LeftRecordBar(Context context, Handler handler, String jsTimeFormat,
			int initState, boolean inEdit, boolean minimize) {
		super(context);

		mHandler = handler;

		mMiniState = minimize;

		mInEdit = inEdit;

		// A fixed scaled size of 171 by 56, pinned to the left of the parent.
		LayoutParams params = new LayoutParams(ScaleUtils.scale(171), ScaleUtils.scale(56));
		params.addRule(ALIGN_PARENT_LEFT);
		setLayoutParams(params);

		// The bar gets its own background only outside edit mode.
		if (!mInEdit) {
			setBackgroundResource(R.drawable.e_voice_bg_right);
		}

		start = new RotateImageView(context);
		// The id lets the second image be placed RIGHT_OF this button.
		start.setId(11);
		start.setImageResource(R.drawable.e_record_button_normal);
		start.setPadding(ScaleUtils.scale(10), ScaleUtils.scale(8), ScaleUtils.scale(4),
				ScaleUtils.scale(8));
		LayoutParams startParams = new LayoutParams(ScaleUtils
				.scale(49), ScaleUtils.scale(55));
		startParams.addRule(CENTER_VERTICAL);
		addView(start, startParams);
		start.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only state 0 starts recording; in states 1 and 2 a tap sends stop, so a tap
				// while paused stops rather than resumes.
				if (mState == 0) {
					// The free space must be strictly greater than MinSDCardSize; a value exactly
					// equal to it sends the storage warning.
					if (UTILS.readSDCardAvailSize() > PictureNoteGlobalDef.MinSDCardSize) {
						notifyToStartRecording();
					} else {
						notifyToWarnStorage();
					}
				} else
					notifyToStopRecording();
			}
		});

		pause = new RotateImageView(context);
		pause.setImageResource(R.drawable.e_band);
		pause.setPadding(ScaleUtils.scale(0), ScaleUtils.scale(20),
				ScaleUtils.scale(0), ScaleUtils.scale(20));
		LayoutParams pauseParams = new LayoutParams(
				ScaleUtils.scale(40), ScaleUtils.scale(62));
		pauseParams.addRule(RelativeLayout.RIGHT_OF, start.getId());
		pauseParams.addRule(CENTER_VERTICAL);
		addView(pause, pauseParams);
		pause.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mState == 0) {
					if (UTILS.readSDCardAvailSize() > PictureNoteGlobalDef.MinSDCardSize) {
						notifyToStartRecording();
					} else {
						notifyToWarnStorage();
					}
				} else {
					notifyToStopRecording();
				}
			}
		});

		time = new TextViewEx2(context);
		time.setText(jsTimeFormat);
		time.setTextSize(ScaleUtils.scale(22));
		time.setTextColor(0xffffffff);
		time.setTextWidth(ScaleUtils.scale(120));
		time.setPadding(0, 0, ScaleUtils.scaleY(11), 0);
		LayoutParams timeParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeParams.addRule(CENTER_VERTICAL);
		// Right-aligned, with right padding so the text clears the bar's edge.
		timeParams.addRule(ALIGN_PARENT_RIGHT);
		addView(time, timeParams);
		time.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mState == 0) {
					if (UTILS.readSDCardAvailSize() > PictureNoteGlobalDef.MinSDCardSize) {
						notifyToStartRecording();
					} else {
						notifyToWarnStorage();
					}
				} else
					notifyToStopRecording();
			}
		});

		mini = new RotateImageView(context);
		// The icon reflects the minimize flag passed to the constructor.
		if(mMiniState){
			mini.setImageResource(R.drawable.e_more);
		}else{
			mini.setImageResource(R.drawable.e_mini);
		}
		LayoutParams miniParams = new LayoutParams(
				ScaleUtils.scale(80), ScaleUtils.scale(45));
		mini.setPadding(ScaleUtils.scale(30), ScaleUtils.scale(10),
				ScaleUtils.scale(25), ScaleUtils.scale(10));
		miniParams.addRule(CENTER_VERTICAL);
		miniParams.addRule(ALIGN_PARENT_RIGHT);
		mini.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mMiniState){
					goMax();
				}else{
					goMini();
				}
			}
			
		});
		
		// Runs last because setState changes the start and second images, which must already
		// exist.
		setState(initState);
	}

	public boolean isMinimized(){
		return mMiniState;
	}

	/**
	 * Sets both the local flag and the shared PictureNoteGlobalDef.bMinimized, so code reading the
	 * global sees the same value.
	 */
	public void goMini(){
		mMiniState = true;
		PictureNoteGlobalDef.bMinimized = mMiniState;
	}

	public void goMax() {
		mMiniState = false;
		PictureNoteGlobalDef.bMinimized = mMiniState;
	}

	public void setDegree(int degree) {
		// Only 0 and 180 are applied; any other angle, such as 90, is ignored.
		if (degree == 0 || degree == 180) {
			start.setDegree(degree);
			pause.setDegree(degree);
			time.setTextDirection(degree);
			mini.setDegree(degree);
		}
	}

	private void notifyToWarnStorage() {
		// Each notify method sends a message with both args set to 0, and sends nothing when no
		// handler was given.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(
					PictureNoteGlobalDef.MSG_NO_ENOUGH_STORAGE, 0, 0);
			mHandler.sendMessage(msg);
		}
	}

	private void notifyToStartRecording() {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(
					PictureNoteGlobalDef.MSG_START_RECORDING, 0, 0);
			mHandler.sendMessage(msg);
		}
	}

	private void notifyToPauseRecording() {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(
					PictureNoteGlobalDef.MSG_PAUSE_RECORDING, 0, 0);
			mHandler.sendMessage(msg);
		}
	}

	private void notifyToStopRecording() {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(
					PictureNoteGlobalDef.MSG_STOP_RECORDING, 0, 0);
			mHandler.sendMessage(msg);
		}
	}

	public void updateTime(String timeFormat) {
		if (time != null) {
			time.setText(timeFormat);
		}
	}

	// state: 0 initial, 1 recording, 2 paused
	public boolean setState(int state) {
		// When minimized, the switch is skipped, but mState is still updated and true is returned.
		if (!mMiniState) {
			switch (state) {
			case 0:
				// Returns false and keeps mState when the state is unchanged, so the caller can
				// tell nothing happened.
				if (mState != 0) {
					pause.setImageResource(R.drawable.e_band);
					start.setImageResource(R.drawable.e_record_button_normal);
				} else
					return false;
				break;
			case 1:
				if (mState != 1) {
					pause.setVisibility(View.VISIBLE);
					pause.setImageResource(R.drawable.playing_anim);
					// Posted so the animation starts after the new drawable is in place. A state
					// change before it runs leaves a plain image, which is skipped.
					pause.post(new Runnable() {

						public void run() {
							AnimationDrawable ad = pause.getDrawable() instanceof AnimationDrawable
									? (AnimationDrawable) pause.getDrawable() : null;
							if (ad != null && !ad.isRunning())
								ad.start();
						}
					});
					start.setImageResource(R.drawable.e_recording);

				} else
					return false;
				break;
			case 2:
				// Pause is accepted only from a started state: with mState 0, setState(2) returns
				// false and mState stays 0.
				if (mState != 2
						&& mState != 0) {
					pause.setImageResource(R.drawable.e_band);
					start.setImageResource(R.drawable.e_record_button_normal);
				} else
					return false;
				break;
			}
		}
		
		// A value with no case, such as 3, changes no image but is still stored.
		mState = state;
		return true;
	}
}
