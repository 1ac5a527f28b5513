/*
 * Shows a list of audio recordings, one row per AudioItem with an index, a play button, a date, a
 * duration and a delete button, and places a seek bar with a time label on the row that is
 * playing. Clicks in a row never play anything here: they post start, stop, delete or seek
 * messages to the Handler given at construction, and the public start, stop and update methods are
 * how playback state comes back in. Rows are found by view ID, because getView gives each row the
 * ID of its item. A single background thread moves the seek bar forward between updates, reports
 * each step through the same Handler, and is interrupted when the view leaves its window.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;

import java.util.List;

public class AudioListView extends ListView {
	
	private static final String tag = "AudioListView";	
	/**
	 * Backing list, read by position in getCount, getView and the click listeners. It can be
	 * replaced through updateAuidoList.
	 */
	private List<AudioItem> mAudioList = null;
	private AudioListAdapter mAdapter = null;
	
	private Context mContext = null;
	private Handler mHandler = null;
	/**
	 * IDs for the index and audio sub-layouts of each row. findViewById uses them to reach the
	 * children of recycled rows and the row that gets the player bar.
	 */
	private static final int INDEX_LAYOUT_ID = 4097;
	private static final int AUDIO_LAYOUT_ID = 4098;
	
	public AudioListView(Context context, List<AudioItem> audioList, Handler handler){
		super(context);		
		
		setCacheColorHint(Color.TRANSPARENT); //停止滑动时，避免背景变成黑色
		this.setSelector(R.drawable.list_icon);
		this.setDividerHeight(0);
		
		mAudioList = audioList;
		mAdapter = new AudioListAdapter();
		this.setAdapter(mAdapter);
		
		mContext = context;
		
		mHandler = handler;	
	}	 
	
	/**
	 * Interrupting ends the progress thread's loop, either through the isInterrupted check or
	 * through the InterruptedException thrown while it sleeps. The task object itself stays
	 * referenced afterwards.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAdapter != null && mAdapter.mUpdatePgTask != null) {
			mAdapter.mUpdatePgTask.interrupt();
		}
	}

	/**
	 * The following three methods delegate to the adapter, which holds all playback UI state.
	 */
	public void startPlayingAudio(int audioID, int duration){
		if(mAdapter != null){
			mAdapter.startPlayingAudio(audioID, duration);
		}
	}
	
	public void stopPlayingAudio(){
		if(mAdapter != null){
			mAdapter.stopPlayingAudio();
		}
	}
	
	public void updateAudioPlayingTime(int milliseconds){
		if(mAdapter != null){
			mAdapter.updateAudioPlayingTime(milliseconds);
		}
	}
	
	/**
	 * Only the reference is swapped before the refresh, so getView and the click listeners read
	 * the new list from then on.
	 */
	public void updateAuidoList(List<AudioItem> audioList){
		mAudioList = audioList;
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * arg1 is the clicked item's ID and arg2 is the ID playing at click time, which is 0 when
	 * nothing plays.
	 */
	private void notifyToStartPlayingAudioItem(int audioID, int curAudioId){
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_PLAYING_AUDIO_ITEM, audioID, curAudioId);
			mHandler.sendMessage(msg);
		}
	}
	
	private void notifyToStopPlayingAudioItem(int audioID){
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_STOP_PLAYING_AUDIO_ITEM, audioID, 0);
			mHandler.sendMessage(msg);
		}
	}
	
	private void notifyToDeleteAudioItem(int audioID){
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_DELETE_AUDIO_ITEM, audioID, 0);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * arg1 carries the position the user released the seek bar at, in the same units as the
	 * duration passed to startPlayingAudio.
	 */
	private void notifyToSeekRecord(int curPos){
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_SEEK_TO_RECORD, curPos, 0);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The seek bar, time label and progress thread are created once and then moved from row to
	 * row. Only one item at a time is marked as playing, through mPlayingAudioID, where 0 means
	 * none.
	 */
	public class AudioListAdapter extends BaseAdapter{ 
	
		private RelativeLayout seekbarLayout = null;
		private SeekBar seekBar = null;
		private TextView playTime = null;
		
		/**
		 * Compared against item IDs on each click to decide between a stop request and a start
		 * request.
		 */
		private int mPlayingAudioID = 0;
		private int mPlayingAudioDuration = 0;
		private String mjsDuration = null;
		/**
		 * True while the user drags the thumb. The progress thread skips all work while it is set,
		 * so it does not fight the drag.
		 */
		private volatile boolean mbSeeking = false;
		
		private UpdateProgressTask mUpdatePgTask = null;
		/**
		 * Last in-range position chosen by the user during a drag, sent as the seek target when
		 * the drag ends.
		 */
		private int mProgress = 0;
		
		/**
		 * Moves the seek bar forward on its own between external time updates. bPause,
		 * mCurProgress and the synchronized methods coordinate it with UI calls that reset or set
		 * the position.
		 */
		private class UpdateProgressTask extends Thread {
			private volatile boolean bPause = true;
			private final int frequency = 200;
			private volatile int mCurProgress = 0;
			private int mMaxProgress = 0;
			private int step = 0;
			/**
			 * Sleep time per pass in milliseconds. setMaxProgress recomputes it from the duration.
			 */
			private int alternation = 50;
			private boolean bStarted = false;
			
			public UpdateProgressTask(int curProgress) {
				super();
				mCurProgress = curProgress;
			}
		
			/**
			 * Thread.start throws if it is called twice, so the flag makes repeated calls
			 * harmless.
			 */
			public synchronized void start() {
				if (!bStarted) {
					super.start();
					bStarted = true;
				}
			}
			
			/**
			 * Picks step and sleep so that progress advances by as many units as milliseconds
			 * pass. For 60000, step starts at 300, is not below 50, and because 50*200 <= 60000
			 * the final values are step 50 and sleep 50. For 5000, step is 25, which is below 50,
			 * so alternation becomes 25 and step stays 25. Any maximum below 200 gives 0 for both.
			 * Zero or negative values change nothing.
			 */
			public void setMaxProgress(int maxProgress) {
				if (maxProgress > 0) {
					mMaxProgress = maxProgress;
					alternation = 50;
					step = maxProgress / frequency; //200 is the UpdateSeekBarTread's frequency.
					if (step < alternation) {
						alternation = maxProgress / frequency;
					}
					if (alternation * frequency <= maxProgress) {
						step = alternation;
					}
				}
			}
			
			/**
			 * Used for external time updates and at the end of a drag. It sets the position the
			 * thread continues from and refreshes the label and bar together.
			 */
			public synchronized void setProgeress(int progress) {
				mCurProgress = progress;
				playTime.setText(UTILS.calTimeFormat(mCurProgress)+" / "+mjsDuration);
				seekBar.setProgress(mCurProgress);
			}
			
			public void toPause() {
				bPause = true;
			}
			
			/**
			 * Resets to the start and unpauses. The run loop checks bPause again inside the same
			 * lock, so a step cannot land halfway through this reset.
			 */
			public synchronized void toStart() {
				bPause = false;
				mCurProgress = 0;
				if (seekBar != null) {
					seekBar.setProgress(mCurProgress);
				}
			}
			
			/**
			 * Label, position and pause are set under the lock, so the run loop cannot add a step
			 * to the old position after the reset to 0.
			 */
			public synchronized void toStop() {
				playTime.setText("00:00:00 / "+mjsDuration);
				mCurProgress = 0;
				if (seekBar != null) {
					seekBar.setProgress(mCurProgress);
				}
				bPause = true;
			}

			@Override
			public void run() {
				// This loop runs until the list leaves its window. While the user drags, it does
				// nothing. While paused, it re-applies mCurProgress every 50 ms. Otherwise it
				// advances one step per pass until the next step would reach mMaxProgress, and
				// then it stops advancing without pausing.
				while (!isInterrupted()) {
					// While the flag is set, each pass of the loop falls through without sleeping.
					if (!mbSeeking) {
						if (bPause) {							
							seekBar.setProgress(mCurProgress);
							try {
								sleep(50);
							} catch (InterruptedException e) {
								return;
							}
							continue;
						}
						
						// When the next step would reach the maximum, nothing advances and no
						// sleep happens, so the loop keeps checking until a new position or a stop
						// arrives.
						if ((mCurProgress+step) < mMaxProgress) {
							// bPause is checked again here because toStop or toPause may have run
							// since the check above.
							synchronized (this) {
								if (bPause) {
									continue;
								}
								mCurProgress += step;
							}
							seekBar.setProgress(mCurProgress);
							// report the advanced playing time to the owner
							Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_UPDATE_PLAYING_TIME_AT_AUDIOLISTVIEW);
							// Only arg2 is filled. The message's what identifies it, and arg1 is
							// left at its default.
							msg.arg2 = mCurProgress;
							mHandler.sendMessage(msg);
							
							try {
								sleep(alternation);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				}
			}
		}
		
	    @Override  
	    public int getCount(){  
	        return mAudioList.size();  
	    }
	    @Override  
		public Object getItem(int position){  
	        return null;
	    }
	    
	    @Override  
		public long getItemId(int position){  
	        return 0;
	    }
	    
	    /**
	     * Finds the row by item ID, which only works while that row is attached to the list. If it
	     * is not, nothing changes, not even mPlayingAudioID. Otherwise the row's play icon
	     * switches to stop, the player bar moves onto it and is reset to the new duration, and the
	     * date and size texts are hidden so the bar can take their place.
	     */
	    public void startPlayingAudio(int audioID, int duration){
	    	Log.d(tag,"startPlayingAudio:ID="+audioID+",Duration="+duration);
			View itemView = AudioListView.this.findViewById(audioID);
			if(itemView instanceof RelativeLayout){
				RelativeLayout itemAudioLayout = (RelativeLayout)((RelativeLayout)itemView).findViewById(AUDIO_LAYOUT_ID);
				ImageView start = (ImageView)itemAudioLayout.findViewById(R.id.audio_start_play);
				start.setImageResource(R.drawable.audio_stop);
				
				TextView audioDate = (TextView) itemAudioLayout.findViewById(R.id.audio_create_date);
				TextView audioSize = (TextView) itemAudioLayout.findViewById(R.id.audio_file_size);
				
				mPlayingAudioID = audioID;
				mPlayingAudioDuration = duration;
				
				// The bar layout, label and thread are built on the first play only. Later plays
				// move the existing layout onto the new row.
				if (seekbarLayout == null) {
					createPlayerBar(itemAudioLayout, start);
				} else {
					reLayoutPlayerBar(itemAudioLayout, start);
				}
				// Must come after the create or move step above, because it uses playTime and
				// mUpdatePgTask, which createPlayerBar makes.
				initPlayerBar();
				setPlayerBarVisible(true);
				setAudioTextInfoVisible(audioDate, audioSize, false);
			}
	    }
	    
	    /**
	     * Undoes startPlayingAudio for the row of mPlayingAudioID. If that row is not attached,
	     * the stored ID and duration are kept.
	     */
	    public void stopPlayingAudio(){
	    	Log.d(tag,"stopPlayingAudio:ID="+mPlayingAudioID);
	    	View itemView = AudioListView.this.findViewById(mPlayingAudioID);
			if(itemView instanceof RelativeLayout){
				RelativeLayout itemAudioLayout = (RelativeLayout)((RelativeLayout)itemView).findViewById(AUDIO_LAYOUT_ID);
				ImageView start = (ImageView)itemAudioLayout.findViewById(R.id.audio_start_play);
				start.setImageResource(R.drawable.audio_play);
				
				TextView audioDate = (TextView) itemAudioLayout.findViewById(R.id.audio_create_date);
				TextView audioSize = (TextView) itemAudioLayout.findViewById(R.id.audio_file_size);

				mPlayingAudioID = 0;
				mPlayingAudioDuration = 0;
				
				// Resets the thread before the bar is taken out, so the label shows zero and the
				// loop is paused when the bar next appears.
				if (mUpdatePgTask != null) {
					mUpdatePgTask.toStop();
				}
				
				removePlayerBarFromItem(itemAudioLayout);
								
				setPlayerBarVisible(false);
				setAudioTextInfoVisible(audioDate, audioSize, true);
			}
	    }
	    
	    /**
	     * Sets the thread's position straight to the reported time, overriding its own estimate,
	     * and refreshes the label.
	     */
	    public void updateAudioPlayingTime(int milliseconds){
	    	if(mUpdatePgTask != null){
	    		mUpdatePgTask.setProgeress(milliseconds);
	    	}
	    }
	     
	    /**
	     * Builds a new SeekBar inside seekbarLayout each time and removes the previous one, so
	     * seekbarLayout must already exist. The listener reads and writes the adapter's drag
	     * fields.
	     */
	    private void createSeekBar() {
			if (seekBar != null) {
				seekbarLayout.removeView(seekBar);
			}
			seekBar = new SeekBar(mContext);
			seekBar.setId(4);
			seekBar.setPadding(ScaleUtils.scaleY(18), ScaleUtils.scaleY(10), ScaleUtils.scaleY(18), ScaleUtils.scaleY(10));
			seekBar.setThumb(mContext.getResources().getDrawable(R.drawable.e_piont1));				
			setSeekbarDrawable(getResources().getDrawable(R.drawable.e_seekbar_progress_bg));

			RelativeLayout.LayoutParams playSeekbarLayParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			playSeekbarLayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			seekbarLayout.addView(seekBar, playSeekbarLayParams);
		    
			// A drag pauses the thread through mbSeeking, records positions while it moves, and
			// then seeks and restarts when it ends.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					Log.d(tag, "onStopTrackingTouch!");
					// toStart resets to 0 and unpauses, and setProgeress then moves to the chosen
					// spot. mbSeeking is cleared last, so the thread resumes from mProgress and
					// not from 0.
					mUpdatePgTask.toStart();
					mUpdatePgTask.setProgeress(mProgress);
					
					notifyToSeekRecord(mProgress);
					mbSeeking = false;
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					Log.d(tag, "onStartTrackingTouch!");
					mProgress = seekBar.getProgress();
					mbSeeking = true;
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						// Positions equal to the maximum are ignored, so dragging fully to the end
						// leaves the last smaller value as the seek target.
						if ((progress >= 0) && (progress < seekBar.getMax())) {
							Log.d(tag, "onProgressChanged: progress="+progress);
							mProgress = progress;
						}
					}
				}
			});
		}
		
		/**
		 * Places a fixed-width container to the right of the play icon and fills it with the seek
		 * bar and a time label aligned bottom-right. It also creates and starts the progress
		 * thread, once only.
		 */
		private void createPlayerBar(RelativeLayout item, ImageView anchor) {
			seekbarLayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams playSeekbarParams = new RelativeLayout.LayoutParams(ScaleUtils.scaleY(337), LayoutParams.WRAP_CONTENT);
			playSeekbarParams.addRule(RelativeLayout.RIGHT_OF, anchor.getId());
			playSeekbarParams.addRule(RelativeLayout.CENTER_VERTICAL);
			item.addView(seekbarLayout,playSeekbarParams);
			
			createSeekBar();

			playTime = new TextView(mContext);
			playTime.setId(5);
			playTime.setText("00:00:00 / 00:00:00");
			
			int size;
			// Font size is 10 when the scale is exactly 1. Otherwise it is the scaled 8, capped at
			// 13, so a scaled value of 16 becomes 13.
			if (ScaleUtils.getScale() == 1) {
				size = 10;
			} else {
				size = ScaleUtils.scale(8);
			}
			
			if (size > 13) {
				size = 13; //if font size too big , the time will squeeze left or right
			}
			
			playTime.setTextSize(size);
			playTime.setTextColor(Color.BLACK);	
			RelativeLayout.LayoutParams playTimeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);			
			playTimeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			playTimeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);			
			playTimeParams.bottomMargin = ScaleUtils.scaleX(5);
			playTimeParams.rightMargin = ScaleUtils.scaleY(17);
			seekbarLayout.addView(playTime,playTimeParams);
			
			if(mUpdatePgTask == null){
				mUpdatePgTask = new UpdateProgressTask(0);
				mUpdatePgTask.start();
			}
		}
		
		/**
		 * The seek bar maximum and the thread's step are both the duration, so the progress values
		 * the thread posts are in the same units. mjsDuration is cached here for later label
		 * refreshes.
		 */
		private void initPlayerBar() {
			if (seekBar != null) {
				seekBar.setMax(mPlayingAudioDuration);
			}
			
			mUpdatePgTask.setMaxProgress(mPlayingAudioDuration);
			
			mjsDuration = UTILS.calTimeFormat(mPlayingAudioDuration);
			playTime.setText("00:00:00 / "+mjsDuration);
			mUpdatePgTask.toStart();
		}
		
		/**
		 * INVISIBLE keeps the views' space in the layout, while GONE would give it up.
		 */
		private void setPlayerBarVisible(boolean bVisible) {
			if (bVisible) {
				if (seekBar != null) {
					seekBar.setVisibility(View.VISIBLE);
				}
				if (playTime != null) {
					playTime.setVisibility(View.VISIBLE);
				}
			} else {
				if (seekBar != null) {
					seekBar.setVisibility(View.INVISIBLE);
				}
				if (playTime != null) {
					playTime.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		/**
		 * The date and size texts are hidden while a row shows the player bar and shown again when
		 * it stops.
		 */
		private void setAudioTextInfoVisible(TextView audioDate, TextView audioSize, boolean bVisible) {
			if (bVisible) {
				if (audioDate != null) {
					audioDate.setVisibility(View.VISIBLE);
				}
				if (audioSize != null) {
					audioSize.setVisibility(View.VISIBLE);
				}
			} else {
				if (audioDate != null) {
					audioDate.setVisibility(View.INVISIBLE);
				}
				if (audioSize != null) {
					audioSize.setVisibility(View.INVISIBLE);
				}
			}			
		}
		
		/**
		 * seekbarLayout is normally detached from its previous row (removePlayerBarFromItem).
		 * A view that still has a parent cannot be added again, so any remaining parent drops it first.
		 */
		private void reLayoutPlayerBar(RelativeLayout item, ImageView anchor) {
			// The seek bar is rebuilt before the layout moves. The rebuilt bar gets its drawable
			// and listener, but its maximum is only set by the initPlayerBar call that follows.
			if ((item != null) && (anchor != null)) {
				RelativeLayout.LayoutParams playSeekbarLayoutParams = new RelativeLayout.LayoutParams(ScaleUtils.scaleY(337), LayoutParams.WRAP_CONTENT);
				playSeekbarLayoutParams.addRule(RelativeLayout.RIGHT_OF, anchor.getId());
				playSeekbarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				createSeekBar();
				if (seekbarLayout.getParent() instanceof ViewGroup) {
					((ViewGroup) seekbarLayout.getParent()).removeView(seekbarLayout);
				}
				item.addView(seekbarLayout,playSeekbarLayoutParams);
			}	
		}

		/**
		 * Only seekbarLayout is removed from the row. The layout object and its children stay in
		 * the adapter fields so they can be reused.
		 */
		private void removePlayerBarFromItem(RelativeLayout item) {
			if (item != null) {
				item.removeView(seekbarLayout);
			}
		}
	    
	    @SuppressWarnings("deprecation")
		@Override  
		public View getView(int position, View convertView, ViewGroup parent){  
	        // Builds a row when no view is given. Otherwise it reuses a RelativeLayout, updating
	        // its ID, tags, index, date and duration. The row ID is set to the item ID, which is
	        // how startPlayingAudio and stopPlayingAudio find rows. Any other kind of convertView
	        // gives null.
	        View result = null;
	        AudioItem audioItem = mAudioList.get(position);
	        
	        if(audioItem == null){
	        	return result;
	        }
	        
	        if(convertView == null){	        	
				RelativeLayout layout = new RelativeLayout(mContext);
				layout.setId(audioItem.getID());				
				AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,ScaleUtils.scale(78));
				layout.setLayoutParams(listParam);
				
				RelativeLayout indexLayout = new RelativeLayout(AudioListView.this.mContext);
				indexLayout.setId(INDEX_LAYOUT_ID);
				RelativeLayout.LayoutParams indexLayoutParams = new RelativeLayout.LayoutParams(ScaleUtils.scale(40),ScaleUtils.scale(66));
				indexLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);				
				layout.addView(indexLayout,indexLayoutParams);
				
				RelativeLayout audioLayout = new RelativeLayout(AudioListView.this.mContext);  
				audioLayout.setBackgroundResource(R.drawable.e_audio_bg);
				audioLayout.setId(AUDIO_LAYOUT_ID);
				RelativeLayout.LayoutParams audioLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,ScaleUtils.scale(66));
				audioLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				audioLayoutParams.addRule(RelativeLayout.RIGHT_OF,indexLayout.getId());
				audioLayoutParams.rightMargin = ScaleUtils.scaleY(10);
				layout.addView(audioLayout,audioLayoutParams);
				
				TextView itemIndex = new TextView(AudioListView.this.mContext);  
				itemIndex.setId(R.id.audio_index);
				// Positions are shown counting from 1 and padded to two digits, so position 4
				// shows "05" and position 12 shows "13".
				int itemNum = position + 1;
				if(itemNum < 10){
					itemIndex.setText("0"+String.valueOf(itemNum));
				}else{
					itemIndex.setText(String.valueOf(itemNum));
				}
				itemIndex.setTextColor(Color.rgb(122, 122, 122));
				itemIndex.setTextSize(15);
				itemIndex.setSingleLine();
				
				RelativeLayout.LayoutParams indexTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				indexTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				indexLayout.addView(itemIndex,indexTextParams);
				
				ImageView start = new ImageView(AudioListView.this.mContext);  
				start.setId(R.id.audio_start_play);
				// Click listeners read the position from the tag and not from a captured variable,
				// which is why recycled rows update every tag.
				start.setTag(position);
				start.setImageResource(R.drawable.audio_play);
				start.setPadding(ScaleUtils.scale(10),ScaleUtils.scale(10),ScaleUtils.scale(5),ScaleUtils.scale(10));
				
				RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(ScaleUtils.scale(50),ScaleUtils.scale(53));
				startParams.addRule(RelativeLayout.RIGHT_OF, itemIndex.getId());
				startParams.addRule(RelativeLayout.CENTER_VERTICAL);
				audioLayout.addView(start,startParams);
				
				start.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						int curPos = (Integer)v.getTag();
						
						// Clicking the playing item asks for a stop. Clicking any other item asks
						// for a start and passes the current ID, 0 when nothing plays.
						AudioItem audioStartClicked = mAudioList.get(curPos);
						if(audioStartClicked != null){
							if(mPlayingAudioID == audioStartClicked.getID()){
								Log.d(tag,"~~Stop Playing Audio Item!ID="+audioStartClicked.getID()+",mPlayingAudioID:"+mPlayingAudioID);
								notifyToStopPlayingAudioItem(audioStartClicked.getID());
							}else{
								Log.d(tag,"~~Start Playing Audio Item!ID="+audioStartClicked.getID()+",mPlayingAudioID:"+mPlayingAudioID);
								notifyToStartPlayingAudioItem(audioStartClicked.getID(), mPlayingAudioID);
							}
						}
					}
				});
						
				TextView audioDate = new TextView(AudioListView.this.mContext);  
				audioDate.setId(R.id.audio_create_date);
				audioDate.setTag(position);
				audioDate.setText(UTILS.getDateFormat(UTILS.getCurTimeFromGMT(audioItem.getCreateTime()),mContext));
				audioDate.setTextColor(Color.BLACK);
				audioDate.setTextSize(13);
				audioDate.setSingleLine();
				
				RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				dateParams.addRule(RelativeLayout.RIGHT_OF, start.getId());
				dateParams.addRule(RelativeLayout.CENTER_VERTICAL);
				audioLayout.addView(audioDate,dateParams);
				
				audioDate.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int curPos = (Integer)v.getTag();
						
						AudioItem audioStartClicked = mAudioList.get(curPos);
						if(audioStartClicked != null){
							if(mPlayingAudioID == audioStartClicked.getID()){
								Log.d(tag,"~~Stop Playing Audio Item!ID="+audioStartClicked.getID()+",mPlayingAudioID:"+mPlayingAudioID);
								notifyToStopPlayingAudioItem(audioStartClicked.getID());
							}else{
								Log.d(tag,"~~Start Playing Audio Item!ID="+audioStartClicked.getID()+",mPlayingAudioID:"+mPlayingAudioID);
								notifyToStartPlayingAudioItem(audioStartClicked.getID(), mPlayingAudioID);
							}
						}
					}
				});
				
				ImageView delete = new ImageView(AudioListView.this.mContext);  
				delete.setId(R.id.audio_delete);
				delete.setTag(position);
				delete.setImageResource(R.drawable.delete_audio);
				delete.setPadding(ScaleUtils.scale(18),ScaleUtils.scale(18),ScaleUtils.scale(18),ScaleUtils.scale(18));
				
				RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(ScaleUtils.scale(52),ScaleUtils.scale(52));
				deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				deleteParams.addRule(RelativeLayout.CENTER_VERTICAL);
				audioLayout.addView(delete,deleteParams);
				
				// The duration is split into hours, minutes and seconds, and zero parts are
				// dropped. 3725000 gives 1 hour, 2 minutes and 5 seconds. A duration under one
				// second gives an empty string.
				int audioHour = (int) (audioItem.getDuration() / (1000 * 60 * 60));
				int audioMinute = (int) ((audioItem.getDuration() % (1000 * 60 * 60)) / (1000 * 60));
				int audioSecond = (int) (((audioItem.getDuration() % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
				
				TextView audioFileSize = new TextView(AudioListView.this.mContext);  
				audioFileSize.setId(R.id.audio_file_size);
								
				String jsDurationFormat = (audioHour == 0 ? "" : String.valueOf(audioHour) + getResources().getString(R.string.hour) + " ") + 
											(audioMinute == 0 ? "" : String.valueOf(audioMinute) + getResources().getString(R.string.minute) + " ") +
											(audioSecond == 0 ? "" : String.valueOf(audioSecond) + getResources().getString(R.string.second) + " ");
				
				audioFileSize.setText(jsDurationFormat);
				audioFileSize.setTextColor(Color.rgb(147, 149, 148));
				audioFileSize.setTextSize(13);
				audioFileSize.setPadding(0, 0, 0, 0);
				audioFileSize.setSingleLine();
				
				RelativeLayout.LayoutParams fileSizeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				fileSizeParams.addRule(RelativeLayout.CENTER_VERTICAL);
				fileSizeParams.addRule(RelativeLayout.LEFT_OF, delete.getId());
				audioLayout.addView(audioFileSize,fileSizeParams);
				
				layout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
				
				delete.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int curPos = (Integer)v.getTag();
						
						// A stop is requested first whenever something is playing, not only when
						// the deleted item is the one playing. The delete request follows.
						AudioItem audioItemClicked = mAudioList.get(curPos);
						if(audioItemClicked != null){
							//stop the audio when to delete the item
							if(mPlayingAudioID > 0){
								notifyToStopPlayingAudioItem(mPlayingAudioID);
							}
							
							notifyToDeleteAudioItem(audioItemClicked.getID());								
						}						
					}
				});
				
				result = layout;
	        }else if(convertView instanceof RelativeLayout){
	        	RelativeLayout layout = (RelativeLayout) convertView;

	        	// A recycled row can have shown a different item, so its ID has to change to the
	        	// new item's. Otherwise lookups by item ID would find the wrong row.
	        	layout.setId(audioItem.getID());
	        	RelativeLayout indexLayout = (RelativeLayout) layout.findViewById(INDEX_LAYOUT_ID);
	        	RelativeLayout audioLayout = (RelativeLayout) layout.findViewById(AUDIO_LAYOUT_ID);
	          
				ImageView start = (ImageView)audioLayout.findViewById(R.id.audio_start_play);
				start.setTag(position);  
				 
				ImageView delete = (ImageView)audioLayout.findViewById(R.id.audio_delete);
				delete.setTag(position);
				
				TextView audioIndex = (TextView)indexLayout.findViewById(R.id.audio_index);
				int itemNum = position + 1;
				if(itemNum < 10){
					audioIndex.setText("0"+String.valueOf(itemNum));
				}else{
					audioIndex.setText(String.valueOf(itemNum));
				}
				audioIndex.setTextColor(Color.rgb(122, 122, 122));
				
				TextView audioDate = (TextView) audioLayout.findViewById(R.id.audio_create_date);  
				audioDate.setTag(position);
				audioDate.setTextSize(13);
				audioDate.setText(UTILS.getDateFormat(UTILS.getCurTimeFromGMT(audioItem.getCreateTime()),mContext));
				
				// Same split as for new rows, but the suffixes are fixed letters rather than
				// string resources.
				int audioHour = (int) (audioItem.getDuration() / (1000 * 60 * 60));
				int audioMinute = (int) ((audioItem.getDuration() % (1000 * 60 * 60)) / (1000 * 60));
				int audioSecond = (int) (((audioItem.getDuration() % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
				TextView audioFileSize = (TextView) audioLayout.findViewById(R.id.audio_file_size);  				
				audioFileSize.setTextSize(13);
				audioFileSize.setTextColor(Color.rgb(147, 149, 148));
				audioFileSize.setPadding(0, 0, 0, 0);
				audioFileSize.setText( 	(audioHour == 0 ? "" : String.valueOf(audioHour) + "h ") + 
						(audioMinute == 0 ? "" : String.valueOf(audioMinute) + "m ") +
						(audioSecond == 0 ? "" : String.valueOf(audioSecond) + "s"));
				
				result = layout;
	        }
	        
			return result;  
	    }
		
		/**
		 * Copies the SeekBar's layered progress drawable. Background and secondary layers use the
		 * given drawable, and the progress layer becomes a left-anchored horizontal clip of the
		 * bar image. The old level is copied so the visible fill does not jump.
		 */
		private void setSeekbarDrawable(Drawable backgroudDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
			Drawable outDrawables[] = new Drawable[layerDrawable.getNumberOfLayers()];
			for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
				switch (layerDrawable.getId(i)) {
				case android.R.id.background:
					outDrawables[i] = backgroudDrawable;
					break;
				case android.R.id.progress:
					Drawable progressBarDrawable = AudioListView.this.getResources().getDrawable(R.drawable.e_seekbarprogress_bar);
					ClipDrawable proDrawable = new ClipDrawable(progressBarDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
					proDrawable.setLevel(layerDrawable.getDrawable(i).getLevel());
					outDrawables[i] = proDrawable;
					break;
				case android.R.id.secondaryProgress:
					outDrawables[i] = backgroudDrawable;
					break;

				default:
					break;
				}
			}
			// A LayerDrawable built from an array has no layer IDs, so the second loop copies them
			// back. SeekBar finds its progress layer by android.R.id.progress.
			LayerDrawable newLayerDrawable = new LayerDrawable(outDrawables);
			for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
				switch (layerDrawable.getId(i)) {
				case android.R.id.background:
					newLayerDrawable.setId(i, android.R.id.background);
					break;
				case android.R.id.progress:
					newLayerDrawable.setId(i, android.R.id.progress);
					break;
				case android.R.id.secondaryProgress:
					newLayerDrawable.setId(i, android.R.id.secondaryProgress);
					break;

				default:
					break;
				}
			}
			seekBar.setProgressDrawable(newLayerDrawable);
		}   
	}
}
