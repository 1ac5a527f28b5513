/*
 * Builds one shared playback bar with a play/pause button, a seek bar and a "current / total" time
 * label, and turns taps and drags on it into messages sent to a caller-supplied Handler. A
 * background UpdateProgressTask thread advances the position by a fixed step per sleep while
 * playback runs and posts each value to mMyHandler, which updates the bar and label on the thread
 * that built the view. The caller reports the player's real state back through startted, paused,
 * resumed, seeked, stopped, setProgress and setMaxProgress. setMaxProgress should come first so
 * the step size and total time are known. mState, mProgress and mbSeeking are shared between the
 * listeners and the ticker thread.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;

/**
 * Only one instance is built, through getInstance, because the constructor is private.
 */
public class VerticalPlayerBar extends RelativeLayout {
    private static final String tag = "PlayerBar";
	private ImageView start = null;
	
	private SeekBar seekBar = null;
	private TextView playTime = null;
    private Handler mHandler = null;
    private static VerticalPlayerBar mInstance = null;
    private int mProgress = 0;
    /**
     * Read by the button's click handler to pick the next message, and written only through
     * setState.
     */
    private int mState = 0;
    /**
     * Set while the user drags the thumb. It is volatile because the ticker thread reads it to
     * stop advancing and posting, so its updates don't move the thumb under the finger.
     */
    private volatile boolean mbSeeking = false;
    private Context mContext = null;

    private VerticalPlayerBar(Context context, Handler handler)
	{
		super(context);
		mContext = context;
        mHandler = handler;
        setId(R.id.vertical_playerbar);
    	setBackgroundResource(R.drawable.playerbar_bg);
    	
    	//播放/暂停
        start = new ImageView(context);
        start.setId(1);
        start.setImageResource(R.drawable.play_start);
        start.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(10), ScaleUtils.scale(8), ScaleUtils.scale(10));
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ScaleUtils.scale(63), ScaleUtils.scale(60));
        param.addRule(ALIGN_PARENT_LEFT);
        param.addRule(CENTER_VERTICAL);
        addView(start, param);
        
        // The icon flips at once, before the player confirms, and the callbacks (startted, paused,
        // resumed) set it again when it does. From state 0 a tap starts, from 3 it pauses and from
        // 4 it resumes.
        start.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                Log.d(tag, "Click Start!");       
                if (mState == 0) {
                	setState(3);
                	notifyToStartPlayingRecord();
                } else if (mState == 3) {
                	setState(4);
                	notifyToPauseRecord();
                } else if (mState == 4) {
                	setState(3);
                	notifyToResumeRecord();
                } 
			}
        });
        
        // Created with no Looper argument, so it binds to the constructing thread's Looper. The
        // ticker thread posts here so the seek bar and label change only on that thread. It must
        // exist before pgTask starts.
        mMyHandler = new Handler()
        {
            public void handleMessage(Message msg) {
                if (seekBar != null) {
                    seekBar.setProgress(msg.arg1);
                }
                if (playTime != null) {
                	String curTime = UTILS.calTimeFormat(msg.arg1);	//当前播放时间
                	// duration holds the formatted total set by setMaxProgress.
                	playTime.setText(curTime + " / " + duration);
                }
            }
        };
         
        seekbarLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
        		ScaleUtils.scaleX(730), LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.RIGHT_OF, start.getId());
        param1.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(seekbarLayout, param1);
        
        //显示播放时间
        playTime = new TextView(context);
        playTime.setId(5);
        playTime.setText("00:00:00" + " / " + "00:00:00");
        // At scale 1.0 the size is 12. Otherwise the scaled 8 is used but capped at 12, so a
        // scaled value of 16 becomes 12.
        int textSize = (ScaleUtils.getScale() == 1.0f) ? 12 : ScaleUtils.scale(8); 
        textSize = (textSize > 12) ? 12 : textSize;
        playTime.setTextSize(textSize);
        playTime.setTextColor(0xFFFFFFFF);
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param2.addRule(RelativeLayout.CENTER_VERTICAL);
        param2.rightMargin = ScaleUtils.scaleY(17);
        seekbarLayout.addView(playTime, param2);
        
        //进度栏
        seekBar = new SeekBar(context);
        seekBar.setId(4);
        seekBar.setPadding(ScaleUtils.scaleX(18), 0, ScaleUtils.scaleX(18), 0);
        Drawable seekback = getResources().getDrawable(R.drawable.seekbar_bg);
        Drawable pregress_sel = getResources().getDrawable(R.drawable.seekbar_progress_sel);
        setSeekbarProgressLayerDrawable(seekback, pregress_sel);
        seekBar.setThumb(context.getResources().getDrawable(R.drawable.seekbar_thumb));
        RelativeLayout.LayoutParams param0 = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        param0.addRule(LEFT_OF, playTime.getId());
        param0.addRule(RIGHT_OF, start.getId());
        seekbarLayout.addView(seekBar, param0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// Restarts the ticker from the dropped position before clearing mbSeeking, so the
			// first tick after the drag counts from there. It then sends the seek (arg1 is the
			// position) and then the end-of-seek message, in that order.
			public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(tag, "onStopTrackingTouch!"); 
				pgTask.toStart();              
                pgTask.setProgeress(mProgress);                
                notifyToSeekRecord(mProgress, 3);//3代表是seekbar发出的消息
                setState(3);
                notifyToStopSeekingRecord();
                mbSeeking = false;
			}
			
			// Records where the drag began, so a touch without movement still seeks to that same
			// spot on release.
			public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(tag, "onStartTrackingTouch!"); 
                mProgress = seekBar.getProgress();
                mbSeeking = true;
                notifyToStartSeekingRecord();
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags are reported; progress set from mMyHandler also arrives here with
				// fromUser false. Positions at or past the maximum are dropped, so a drag to the
				// very end leaves mProgress at the last accepted value.
				if (fromUser) { 
					if (progress < 0 || progress >= seekBar.getMax()) {
		                return;
					} 
		                 
					Log.d(tag, "onProgressChanged: progress=" + progress);
					mProgress = progress; 
					notifyProgressChange(mProgress);
				}
			}
        });

        //设置播放条进度
        pgTask = new UpdateProgressTask(0); 
        pgTask.start();
    }
    
    /**
     * The first call builds the view. Later calls reuse it, drop this bar's messages still queued
     * on the previous handler, and send later messages to the new handler. The view tree keeps the
     * context it was first built with.
     */
    public static VerticalPlayerBar getInstance(Context context, Handler handle) {
    	if (mInstance == null) {
    		mInstance = new VerticalPlayerBar(context, handle);
    	} else {
    		if (mInstance.mHandler != null) {
	    		mInstance.mHandler.removeMessages(PictureNoteGlobalDef.MSG_START_PLAYING_RECORD);
	    		mInstance.mHandler.removeMessages(PictureNoteGlobalDef.MSG_PAUSE_PLAYING_RECORD);
	    		mInstance.mHandler.removeMessages(PictureNoteGlobalDef.MSG_RESUME_PLAYING_RECORD);
	    		mInstance.mHandler.removeMessages(PictureNoteGlobalDef.MSG_SEEK_TO_RECORD);
	    		mInstance.mHandler.removeMessages(PictureNoteGlobalDef.MSG_STOP_PLAYING_RECORD);
	    		mInstance.mHandler.removeMessages(PictureNoteGlobalDef.MSG_START_SEEKING_RECORD);
	    		mInstance.mHandler.removeMessages(PictureNoteGlobalDef.MSG_STOP_SEEKING_RECORD);
	    		mInstance.mHandler.removeMessages(PictureNoteGlobalDef.MSG_RECORDING_SEEK_PROGRESS);
    		}
    		
    		mInstance.mContext = null;
    		mInstance.mContext = context;
    		mInstance.mHandler = handle;
    		
    	}
    	
    	return mInstance;
    }
    
    /**
     * x and width are in thousandths of the background bitmap's width. Width 0 restores the plain
     * background. Otherwise the matching columns of seekbar_progress are copied over a mutable
     * copy of seekbar_bg to mark that span. Both images are read at the background's size, so they
     * are assumed to match.
     */
    public void setSeekbar(int x, int width){
    	if(width == 0){
    		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seekbar_bg);
    		BitmapDrawable newDrawable = new BitmapDrawable(bmp);
			Rect rect1 = seekBar.getProgressDrawable().getBounds();
			newDrawable.setBounds(rect1);
			setSeekBarBackground(newDrawable);
    	}else{
    		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seekbar_bg);
    		Bitmap bmpNewRes = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seekbar_progress);
    		int w = bmp.getWidth();
    		int h = bmp.getHeight();
    		int[] pixels = new int[w * h];  
    		bmpNewRes.getPixels(pixels, 0, w, 0, 0, w, h);  
    		Bitmap newBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
    		// 修改此图片中的像素值  
        	int localX = (x * w) / 1000;
        	int localWidth = (width * w) / 1000;
        	int Xalternation = 0;
        	// Trims a span that would run past the right edge: w=500, x=900, width=200 gives
        	// localX=450 and localWidth=100, which is cut to 50.
        	if(localX + localWidth > newBmp.getWidth())
        	{
        		Xalternation = newBmp.getWidth() - localX;
        		localWidth = Xalternation;
        	}
	  		// Using localX as both the array offset and the target x, with stride w, copies the
	  		// same columns from the progress image.
	  		newBmp.setPixels(pixels, localX, w, localX, 0, localWidth, h);
	  		if (newBmp != null) {
				BitmapDrawable drawable1 = new BitmapDrawable(newBmp);
				// Reusing the old bounds keeps the new layer the same size as the one it replaces.
				Rect rect1 = seekBar.getProgressDrawable().getBounds();
				drawable1.setBounds(rect1);
				setSeekBarBackground(drawable1);
			}
    	}
    }
    
    /**
     * Marks playback as running from curProgress: it jumps the ticker there, resumes ticking and
     * shows the pause icon.
     */
    public void startted(int curProgress) {
    	pgTask.toStart();
    	pgTask.setProgeress(curProgress);     
    	setState(3);
    }
    
    /**
     * Resets the label and the ticker to zero and pauses the ticker. The paused loop then posts 0,
     * which moves the thumb back to the start.
     */
    public void stopped() {
    	String curTime = "00:00:00";
    	playTime.setText(curTime + " / " + duration);

    	pgTask.toStop();   
    	setState(0);
    }
    
    public void paused() {
    	pgTask.toPause();
    	start.setImageResource(R.drawable.play_start);
    	setState(4);
    }
    
    public void resumed() {
    	pgTask.toStart();
    	setState(3);
    }
    
    /**
     * Same steps as startted: jump to progress and resume ticking.
     */
    public void seeked(int progress) {
    	pgTask.toStart();
        pgTask.setProgeress(progress);     
    	setState(3);
    }
    /**
     * Each notify helper sends one message to the current mHandler and does nothing when no
     * handler is set. arg1 and arg2 are 0 unless stated.
     */
    private void notifyToStartPlayingRecord() {
		if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_PLAYING_RECORD, 0, 0);
    		mHandler.sendMessage(msg);
		}
    }
    
    private void notifyToPauseRecord() {
		if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_PAUSE_PLAYING_RECORD, 0, 0);
    		mHandler.sendMessage(msg);
		}
    }
    
    private void notifyToResumeRecord() {
		if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_RESUME_PLAYING_RECORD, 0, 0);
    		mHandler.sendMessage(msg);
		}
    }
    
    /**
     * arg1 carries the target position and arg2 the source of the seek.
     */
    private void notifyToSeekRecord(int curPos, int barType) {
    	if(mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_SEEK_TO_RECORD, curPos, barType);
    		mHandler.sendMessage(msg);
    	}
    }
    
    private void notifyToStopPlayingRecord() {
    	if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_STOP_PLAYING_RECORD, 0, 0);
    		mHandler.sendMessage(msg);
    	}
    }

    private void notifyToStartSeekingRecord() {
    	if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_SEEKING_RECORD, 0, 0);
    		mHandler.sendMessage(msg);
    	}
    }
    
    private void notifyToStopSeekingRecord() {
    	if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_STOP_SEEKING_RECORD, 0, 0);
    		mHandler.sendMessage(msg);
    	}
    }
    
    private void notifyProgressChange(int progress) {
    	if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_RECORDING_SEEK_PROGRESS, progress, 0);
    		mHandler.sendMessage(msg);
    	}
    }
    
    /**
     * Updates the bar's range, the formatted total and the ticker's step, then redraws the label
     * with the ticker's current position.
     */
    public void setMaxProgress(int maxProgress) {
        Log.d(tag, "setMaxProgress:" + maxProgress); 
    	if (seekBar != null) {
    		seekBar.setMax(maxProgress);
    	}
        duration = UTILS.calTimeFormat(maxProgress);
        pgTask.setMaxProgress(maxProgress);      
    	playTime.setText(UTILS.calTimeFormat(pgTask.mCurProgress) + " / " + duration);
    }

    // 0: 准备播放, 3: 播放中, 4: 暂停
    private void setState(int state) {
    	mState = state;
    	if (mState == 4 || mState == 0) {
    		start.setImageResource(R.drawable.play_start);
    	} else if (mState == 3) {
    		start.setImageResource(R.drawable.play_pause);
    	}
    }
    
    /**
     * Values above the bar's maximum are ignored. A valid value is posted through the ticker and
     * the pause icon is shown, but the ticker's pause flag stays as it was.
     */
    public void setProgress(int milliseconds) {
    	if (seekBar != null) {
    		int maxProgress = seekBar.getMax();
    		if (milliseconds <= maxProgress) {
                pgTask.setProgeress(milliseconds);
            	setState(3);
    		}
    	}
    }
    
	/**
	 * Ticker thread. It adds step to mCurProgress every alternation milliseconds while running and
	 * posts each value to mMyHandler.
	 */
	private class UpdateProgressTask extends Thread {
		private final int frequency = 200;	//频率	
        private int mCurProgress = 0;		//当前进度
        private int mMaxProgress = 0;		//最大进度
        private int step = 0;          		//毫秒,每次的步长
        private int alternation = 50;     	//毫秒,每多长时间做一次
        /**
         * Starts true so nothing advances until toStart. It is volatile because the UI thread
         * flips it while run reads it.
         */
        private volatile boolean bPause = true;
        private boolean bStarted = false;
        
		public UpdateProgressTask(int curProgress) {
			mCurProgress = curProgress;
		}
		
		/**
		 * Guards against a second Thread.start, which would throw IllegalThreadStateException.
		 */
		public synchronized void start() {
			if (!bStarted) {
				super.start();
				bStarted = true;
			}
		}

		/**
		 * After any call with maxProgress > 0, step always ends up equal to alternation, so each
		 * tick adds as many milliseconds as it sleeps and the bar follows wall-clock time. For
		 * 60000, step = 300, alternation stays 50, and 50*200 <= 60000 gives step = 50. For 6000,
		 * step = 30 < 50, so alternation = 30 and step = 30. Each call recomputes alternation, and
		 * step is at least 1.
		 */
		public void setMaxProgress(int maxProgress) {
			if(maxProgress > 0) {
				mMaxProgress = maxProgress;								//设置最大进度
				step = Math.max(1, maxProgress / frequency);							//设置步长
				alternation = Math.min(50, step);
				if(alternation * frequency <= maxProgress) step = alternation;
			}
		}
		
		/**
		 * Sets the position and posts it at once, so the bar moves even while the ticker is
		 * paused.
		 */
		public void setProgeress(int progress) {
			mCurProgress = progress;
	            
			mMyHandler.sendMessage(mMyHandler.obtainMessage(PictureNoteGlobalDef.MSG_UPDATE_PLAYBAR_PROGRESS, mCurProgress, 0));
		}
		
		public void toPause() {
			bPause = true;
		}
		
		public void toStart() {
			bPause = false;
		}
		
		/**
		 * Resets to 0 and pauses, so the paused loop keeps posting 0.
		 */
		public void toStop() {
			mCurProgress = 0;
			bPause = true;
		}
		
		@Override
		public void run() {
			while (true) {
                // While the user drags, nothing is advanced or posted.
                if (mbSeeking) {
                	continue;
                }
                // While paused, reposts the current value every 50 ms so changes from setProgeress
                // or toStop reach the bar.
                if (bPause) {
	                mMyHandler.sendMessage(mMyHandler.obtainMessage(PictureNoteGlobalDef.MSG_UPDATE_PLAYBAR_PROGRESS, mCurProgress, 0));
	                try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	                continue;
                }
                
		        // Advances only while the next step stays below mMaxProgress, so the bar stops one
		        // step short of the end. With mMaxProgress 6000 and step 30, the last value posted
		        // is 5970. With step 0, before setMaxProgress, nothing advances.
		        if(mCurProgress + step < mMaxProgress) {
		        	mCurProgress += step;             			//当前时间+步长
	                mMyHandler.sendMessage(mMyHandler.obtainMessage(PictureNoteGlobalDef.MSG_UPDATE_PLAYBAR_PROGRESS, mCurProgress, 0));
					try {
		        		sleep(alternation);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}				
		}
	}

	private UpdateProgressTask pgTask = null;
	private RelativeLayout seekbarLayout = null;
    private String duration = null;

	private Handler mMyHandler = null;

	// 拦截所有触摸事件
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Consumes every touch that reaches the bar itself, so taps on its empty areas don't fall
	    // through to views behind it. The children still handle their own touches first.
	    return true;
	}

	/**
	 * Replaces the seek bar's layered progress drawable with one using the given images. The
	 * background and secondary-progress layers get background, and the progress layer gets
	 * progress wrapped in a ClipDrawable that reveals it from the left. The current progress
	 * drawable must be a LayerDrawable, or the cast throws.
	 */
	private void setSeekbarProgressLayerDrawable(Drawable background, Drawable progress){
		LayerDrawable progressDrawable = (LayerDrawable)seekBar.getProgressDrawable();

		Drawable[] outDrawables = new Drawable[progressDrawable.getNumberOfLayers()];
		Drawable srcDrawable = null;
		Drawable backroundDrawable = null;
		for(int i = 0; i < progressDrawable.getNumberOfLayers(); i++)
		{
			switch(progressDrawable.getId(i)){
			case android.R.id.background:
				backroundDrawable = background;
				outDrawables[i] = backroundDrawable;
				break;
			case android.R.id.secondaryProgress:
				backroundDrawable = background;
				outDrawables[i] = backroundDrawable;
				break;
			case android.R.id.progress:
				srcDrawable = progress;
				Drawable proDrawable = new ClipDrawable(srcDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
				// Copying the old level keeps the current fill amount, since a ClipDrawable shows
				// level/10000 of its width.
				proDrawable.setLevel(progressDrawable.getDrawable(i).getLevel());
				outDrawables[i] = proDrawable;
				break;
			}
		}

		LayerDrawable newProgressDrawable = new LayerDrawable(outDrawables);
		// The new LayerDrawable starts without layer ids, so they are copied back for SeekBar and
		// setSeekBarBackground to find the layers by id.
		for(int i = 0; i < progressDrawable.getNumberOfLayers(); i++)
		{
			switch(progressDrawable.getId(i)){
			case android.R.id.background:
				newProgressDrawable.setId(i, android.R.id.background);
				break;
			case android.R.id.progress:
				newProgressDrawable.setId(i, android.R.id.progress);
				break;
			case android.R.id.secondaryProgress:
				newProgressDrawable.setId(i, android.R.id.secondaryProgress);
				break;
			}
		}
		seekBar.setProgressDrawable(newProgressDrawable);
	}
	
    /**
     * Swaps the image of the background and secondary-progress layers in place, found by id, then
     * sets the drawable again so the seek bar uses it.
     */
    private void setSeekBarBackground(Drawable backgroundDrawable) {
    	LayerDrawable progressDrawable = (LayerDrawable)seekBar.getProgressDrawable();
		for(int i = 0; i < progressDrawable.getNumberOfLayers(); i++)
		{
			switch(progressDrawable.getId(i)){
			case android.R.id.background:
				progressDrawable.setDrawableByLayerId(android.R.id.background, backgroundDrawable);
				break;
			case android.R.id.secondaryProgress:
				progressDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, backgroundDrawable);
				break;
			}
		}
		seekBar.setProgressDrawable(progressDrawable);
    }
}
