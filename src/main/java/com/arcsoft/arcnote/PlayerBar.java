/*
 * A single, shared playback bar made of a play/pause/resume button, a seek bar and a "current /
 * total" time label. Clicks and drags become messages sent to the handler given to getInstance,
 * and the owner reports playback events back through startted, paused, resumed, seeked, stopped,
 * setProgress and setMaxProgress. The bar does not read the player's position: the
 * UpdateProgressTask thread advances its own counter and posts each value to mMyHandler, which
 * writes it into the seek bar and label on the thread that built the bar. mState picks the button
 * image and what the next click does, and mbSeeking, written on the UI thread and read by the
 * counter thread, freezes the counter while the thumb is dragged. Until setMaxProgress is called,
 * step and mMaxProgress are 0, so the running counter never advances.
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

public class PlayerBar extends RelativeLayout
{
    private ImageView start = null;
    private SeekBar seekBar = null;
    private TextView playTime = null;
    
    private Handler mHandler = null;
    private boolean mIsSeeking = false;
    
    private static final String tag = "PlayerBar";
    /**
     * The one bar kept across getInstance calls, so its views, counter thread and current position
     * survive a change of owner.
     */
    private static PlayerBar mInstance = null;
    /**
     * Seek target: taken from the thumb when a drag starts, replaced by each accepted user change,
     * and sent as the seek position when the drag ends.
     */
    private int mProgress = 0;
    /**
     * 0 stopped, 3 playing, 4 paused; these are the only values setState is given in this class.
     */
    private int mState = 0;

    /**
     * Volatile because the seek callbacks write it on the UI thread while the counter thread polls
     * it in its loop.
     */
    private volatile boolean mbSeeking = false;

    private Context mContext = null;
    /**
     * Formatted total time from setMaxProgress; it is the right half of every label update.
     */
    private String duration = null;

    private RelativeLayout seekbarLayout = null;
    
    /**
     * Created and started once in the constructor and never replaced, so getInstance reuses the
     * same thread.
     */
    private UpdateProgressTask pgTask = null;
    
    
    // 更新进度条、播放时间
    private Handler mMyHandler = null;
    
    /**
     * Builds the children in order: button, seek bar container, seek bar, time label. It then
     * starts the counter thread, which stays paused at 0 until playback is reported.
     */
    private PlayerBar(Context context, Handler handler)
    {
        super(context);
        
        mContext = context;
        mHandler = handler;
        
        this.setId(R.id.playerbar);
        this.setBackgroundResource(R.drawable.playerbar_bg);
        
        // Bound to the looper of the constructing thread, so the counter thread never touches
        // views directly. Setting the progress from code reaches onProgressChanged with fromUser
        // false, so these updates are never mistaken for drags.
        mMyHandler = new Handler(){
            public void handleMessage(android.os.Message msg) 
            {
                switch (msg.what)
                {
                case PictureNoteGlobalDef.MSG_UPDATE_PLAYBAR_PROGRESS:
                    if (seekBar != null) seekBar.setProgress(msg.arg1); // 设置进度条播放时刻
                    if (playTime!= null) playTime.setText(UTILS.calTimeFormat(msg.arg1) +" / " + duration);
                    break;

                default:
                    ;
                }
                
            };
        };
        
        start= new ImageView(context);
        // The id is needed because the seek bar container is placed with RIGHT_OF start.getId().
        start.setId(1);
        start.setImageResource(R.drawable.play_start);
        LayoutParams param = new LayoutParams(ScaleUtils.scale(48),ScaleUtils.scale(48));
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        param.leftMargin = ScaleUtils.scaleY(15);
        addView(start,param);
        start.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
            	Log.d(tag, "Click Start!");
                // Each click moves 0 to 3 (start), 3 to 4 (pause) and 4 to 3 (resume). The state
                // and icon change before the message is sent, so the button flips without waiting
                // for the owner; any other state ignores the click.
                if(mState == 0) // Play
                {
                    setState(3);
                    notifyToStartPlayingRecord();
                }
                else
                if(mState == 3) // Pause
                {
                    setState(4);
                    notifyToPauseRecord();
                }
                else
                if(mState == 4) // Resume
                {
                    setState(3);
                    notifyToResumeRecord();
                }
            }
        });
        
        seekbarLayout = new RelativeLayout(context);
        // The container has a fixed scaled width; the seek bar fills it and the time label sits
        // over its bottom-right corner.
        param = new LayoutParams(ScaleUtils.scaleY(412),LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.RIGHT_OF,start.getId());
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        param.leftMargin = ScaleUtils.scaleY((8));
        addView(seekbarLayout,param);
        
        seekBar = new SeekBar(context);
        seekBar.setId(4);
        seekBar.setPadding(ScaleUtils.scaleY(18), 0, ScaleUtils.scaleY(18), 0);

        // Swaps in the app's own track and fill images while keeping the layer ids and current
        // fill level the seek bar relies on.
        setSeekbarProgressLayerDrawable(getResources().getDrawable(R.drawable.seekbar_bg), getResources().getDrawable(R.drawable.seekbar_progress_sel));

        Drawable thumbDrawable = context.getResources().getDrawable(R.drawable.seekbar_thumb);
        seekBar.setThumb(thumbDrawable);

        LayoutParams seekParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        seekParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        seekbarLayout.addView(seekBar,seekParams);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            	Log.d(tag, "onStopTrackingTouch!");
            	// Counting resumes from the dropped position before the seek is reported, so the
            	// label shows the new time right away. It uses the last value accepted by
            	// onProgressChanged; if the drag produced none, the position at touch is sent.
            	pgTask.toStart();
            	pgTask.setProgeress(mProgress);
            	notifyToSeekRecord(mProgress, 2);
            	// A drop always leaves the bar playing with the counter running, whatever the
            	// state before the drag.
            	setState(3);
            	notifyToStopSeekingRecord();
        		// Cleared last, after the counter holds the new position, so when the thread
        		// resumes counting it continues from the dropped value rather than from the old
        		// one.
        		mbSeeking = false;
            }

            @Override
			public void onStartTrackingTouch(SeekBar seekBar)
            {
            	Log.d(tag, "onStartTrackingTouch!");
            	mProgress = seekBar.getProgress();
            	// While true, the counter loop skips both its branches, so no progress message
            	// moves the thumb under the user's finger.
            	mbSeeking = true;
            	notifyToStartSeekingRecord();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            	// Only user drags in [0, max) are taken. With max 60000, dragging to the far end
            	// reports 60000, which is rejected, so mProgress keeps the last value below it.
            	if(fromUser && progress>=0 && progress < seekBar.getMax())
            	{
	                Log.d(tag, "onProgressChanged: progress=" + progress);
	                mProgress = progress;            	               
	                // Sent on every accepted change, so the owner can get many of these during one
	                // drag.
	                notifyProgressChange(mProgress);
            	}
            }
        });
        
        playTime = new TextView(context);
        playTime.setId(5);
        playTime.setText("00:00:00 / 00:00:00");
        int size = 10;
        // The size is 10 at scale 1.0, otherwise the scaled 8, capped at 12; if the scaled 8 came
        // out as 16, the label would use 12.
        if (ScaleUtils.getScale() == 1.0f)
        {
            size = 10;
        }
        else
        {
            size = ScaleUtils.scale(8);
        }
        if (size > 12)
        {
            size = 12;
        }
        playTime.setTextSize(size);
        playTime.setTextColor(0xffffffff);
        LayoutParams playtimeParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        playtimeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playtimeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        playtimeParams.bottomMargin = ScaleUtils.scaleX(3);
        playtimeParams.rightMargin = ScaleUtils.scaleY(17);
        
        seekbarLayout.addView(playTime,playtimeParams);
        
        // The counter starts at 0 and paused, so it only republishes 0 until one of the playback
        // callbacks starts it.
        pgTask = new UpdateProgressTask(0);
        pgTask.start();
        
    }
    
    /**
     * The first call creates the bar. Later calls reuse it: they drop control messages still
     * queued on the old handler, so a click made for the previous owner is not delivered, and then
     * switch the handler and the context used by setSeekbar. The views keep the context given on
     * the first call.
     */
    public static PlayerBar getInstance(Context context, Handler handler)
    {
        if(mInstance == null)
        {
            mInstance = new PlayerBar(context, handler);
        }
        else
        {
            if (mInstance != null && mInstance.mHandler != null)
            {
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
            mInstance.mHandler = handler;
        }

        return mInstance;
    }
    
    /**
     * Requires the seek bar's progress drawable to be a LayerDrawable, or the cast throws.
     * Background and secondary progress both get the background image, and the fill is wrapped in
     * a ClipDrawable that reveals it from the left in proportion to its level.
     */
    private void setSeekbarProgressLayerDrawable(Drawable background, Drawable progress)
    {
        LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable();

        Drawable[] outDrawables = new Drawable[progressDrawable.getNumberOfLayers()];
        for (int i = 0; i < progressDrawable.getNumberOfLayers(); i++) {
            switch (progressDrawable.getId(i)) {
                case android.R.id.background:
                    outDrawables[i] = background;
                    break;
                    
                case android.R.id.secondaryProgress:
                    outDrawables[i] = background;
                    break;
                    
                case android.R.id.progress:
                    ClipDrawable proDrawable = new ClipDrawable(progress,
                            Gravity.LEFT, ClipDrawable.HORIZONTAL);
                    // Keeps the current fill: a ClipDrawable at level 0 shows nothing and at 10000
                    // shows the whole image.
                    proDrawable.setLevel(progressDrawable.getDrawable(i)
                            .getLevel());
                    outDrawables[i] = proDrawable;
                    break;
            }
        }

        // The new layers start without ids, so the second pass restores them; the progress bar
        // finds its fill layer by android.R.id.progress, and without it the fill would not follow
        // the progress.
        LayerDrawable newProgressDrawable = new LayerDrawable(outDrawables);
        for (int i = 0; i < progressDrawable.getNumberOfLayers(); i++) {
            switch (progressDrawable.getId(i)) {
                case android.R.id.background:
                    newProgressDrawable.setId(i, android.R.id.background);
                    break;
                case android.R.id.secondaryProgress:
                    newProgressDrawable.setId(i, android.R.id.secondaryProgress);
                    break;
                case android.R.id.progress:
                    newProgressDrawable.setId(i, android.R.id.progress);
                    break;
            }
        }
        seekBar.setProgressDrawable(newProgressDrawable);
    }
    
    /**
     * Replaces the background and secondary-progress layers in place, leaving the fill layer, then
     * sets the drawable again so the seek bar picks up the change.
     */
    private void setSeekBarBackground(Drawable backgroundDrawable)
    {
        LayerDrawable progressDrawable = (LayerDrawable)seekBar.getProgressDrawable();
        for (int i = 0; i < progressDrawable.getNumberOfLayers(); i++) {
            switch (progressDrawable.getId(i)) {
                case android.R.id.background:
                    progressDrawable.setDrawableByLayerId(android.R.id.background , backgroundDrawable);
                    break;               
                case android.R.id.secondaryProgress:
                    progressDrawable.setDrawableByLayerId(android.R.id.secondaryProgress , backgroundDrawable);
                    break;
            }
        }
        seekBar.setProgressDrawable(progressDrawable);
    }
    
    /**
     * Width 0 restores the plain track. Otherwise x and width are in thousandths of the track, and
     * that span is painted with the fill image. For a 400-pixel track, x 900 and width 200 become
     * 360 and 80; 440 is more than 400, so the width is cut to 40.
     */
    public void setSeekbar(int x, int width)
    {
        if (width == 0)
        {
            // 初始化
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seekbar_bg);
            BitmapDrawable newDrawable = new BitmapDrawable(bmp);
            // The bounds are copied from the current drawable so the new one draws at the right
            // size without waiting for a layout pass.
            Rect rect = seekBar.getProgressDrawable().getBounds();
            newDrawable.setBounds(rect);
            setSeekBarBackground(newDrawable);
        }
        else
        {
            // 1.设置进度条背景图
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seekbar_bg);
            Bitmap bmpNewRes = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seekbar_progress);
            
            // 2.设置已播放的颜色
            int w = bmp.getWidth();
            int height = bmp.getHeight();
            int pixels[] = new int[w*height];
            // The fill image must be at least as large as the track image, because the read uses
            // the track's width and height.
            bmpNewRes.getPixels(pixels, 0, w, 0, 0, w, height);
            
            // A mutable ARGB_8888 copy is made because setPixels fails on an immutable bitmap.
            Bitmap newBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
            
            // 将时长换算到控件长度
            x = x*w/1000;
            width = width*w/1000;
            
            if (x+width > newBmp.getWidth())
            {
                width = newBmp.getWidth()-x;
            }
            
            // With offset x and stride w, each row is read from column x of the fill pixels, so
            // the same columns are copied from the fill image onto the track.
            newBmp.setPixels(pixels, x, w, x, 0, width, height);
            
            // 3.设置播放进度条
            if (newBmp != null)
            {
                BitmapDrawable newDrawable = new BitmapDrawable(newBmp);
                Rect rect = seekBar.getProgressDrawable().getBounds();
                newDrawable.setBounds(rect);
                setSeekBarBackground(newDrawable);
            }
        }
    }
    
    /**
     * The owner reports that playback began: the counter restarts at 0, runs, and the button shows
     * pause.
     */
    public void startted()
    {
        pgTask.toStart();
        pgTask.setProgeress(0);
        setState(3);
    }
    
    /**
     * The counter is zeroed and paused; its paused loop then republishes 0 within 50 ms, which
     * moves the seek bar back to the start.
     */
    public void stopped()
    {
        playTime.setText("00:00:00 / " + duration);
        pgTask.toStop();
        setState(0);
    }
    
    /**
     * The counter keeps its value and republishes it every 50 ms while paused.
     */
    public void paused()
    {
        pgTask.toPause();
        start.setImageResource(R.drawable.play_start);
        setState(4);
    }
    
    public void resumed()
    {
        pgTask.toStart();
        setState(3);
    }
    
    /**
     * The owner confirms a seek: counting resumes from the given position, which is posted at
     * once.
     */
    public void seeked(int progress)
    {
        pgTask.toStart();
        pgTask.setProgeress(progress);
        setState(3);
    }
    
    /**
     * The notify methods each send one message carrying their code, and send nothing while no
     * handler is set.
     */
    private void notifyToStartPlayingRecord()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_PLAYING_RECORD, 0, 0);

            mHandler.sendMessage(msg);
        }
    }

    private void notifyToPauseRecord()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_PAUSE_PLAYING_RECORD, 0, 0);

            mHandler.sendMessage(msg);
        }
    }

    private void notifyToResumeRecord()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_RESUME_PLAYING_RECORD, 0, 0);

            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * arg1 carries the position and arg2 the bar type; the drop handler passes 2.
     */
    private void notifyToSeekRecord(int curPos, int barType)
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_SEEK_TO_RECORD, curPos, barType);

            mHandler.sendMessage(msg);
        }
    }

    private void notifyToStopPlayingRecord()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_STOP_PLAYING_RECORD, 0, 0);

            mHandler.sendMessage(msg);
        }
    }

    private void notifyToStartSeekingRecord()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_SEEKING_RECORD, 0, 0);

            mHandler.sendMessage(msg);
        }
    }

    private void notifyToStopSeekingRecord()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_STOP_SEEKING_RECORD, 0, 0);

            mHandler.sendMessage(msg);
        }
    }

    private void notifyProgressChange(int progress)
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_RECORDING_SEEK_PROGRESS, progress, 0);
            
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The order matters: the seek bar max, the total time text and the counter step are set before
     * the label is redrawn from the counter's current value.
     */
    public void setMaxProgress(int maxProgress)
    {
        Log.d(tag,"setMaxProgress:"+maxProgress);
        if (seekBar != null) seekBar.setMax(maxProgress);
        duration = UTILS.calTimeFormat(maxProgress);
        pgTask.setMaxProgress(maxProgress);
        playTime.setText(UTILS.calTimeFormat(getCurProgress()) +" / " + duration);
    }

    /**
     * Returns the counter thread's position, which is the value last shown or about to be shown.
     */
    public int getCurProgress()
    {
        return pgTask.mCurProgress;
    }

    /**
     * Shows the play icon for 0 and 4 and the pause icon for 3.
     */
    private void setState(int state)
    {
        mState = state;
        if(mState == 4
                || mState == 0)
        {
            start.setImageResource(R.drawable.play_start);
        }
        else
        if(mState == 3)
            start.setImageResource(R.drawable.play_pause);
    }

    /**
     * Positions up to and including max are accepted; larger ones are ignored. The counter's run
     * or pause flag is not changed, so a paused counter stays paused and republishes this value.
     */
    public void setProgress(int msec)
    {
        if(seekBar != null)
        {
            int maxProgress = seekBar.getMax();
            if(msec <= maxProgress)
            {
                pgTask.setProgeress(msec);
                setState(3);
            }
        }
    }
    
    /**
     * Acts as the playback clock: while running it adds step every alternation milliseconds. It
     * stops at the last step that stays below the maximum; with max 4000 and step 20 it halts at
     * 3980.
     */
    private class UpdateProgressTask extends Thread
    {
        /**
         * The target number of updates per track, not a time in milliseconds.
         */
        private final int frequency = 200;
        private volatile boolean bPause = true;
        private int mCurProgress = 0;
        private int mMaxProgress = 0;
        private int step = 0;
        /**
         * Sleep between steps in milliseconds; 50 until setMaxProgress recomputes it.
         */
        private int alternation = 50;
        private boolean bStarted = false;
        
        public UpdateProgressTask(int curProgress)
        {
            mCurProgress = curProgress;
        }
        
        /**
         * Guarded so that a second call does nothing; Thread.start would otherwise throw on a
         * thread that has already started.
         */
        public synchronized void start()
        {
            if (!bStarted)
            {
                super.start();
                bStarted = true;
            }
        }
        
        /**
         * Aims for about 200 updates per track, never more than 50 ms apart. Example: max 60000
         * gives step 300, but alternation 50 fits (50*200 <= 60000), so step becomes 50 and one
         * update runs per 50 ms. Max 4000 gives step 20 and alternation 20. Each call recomputes
         * alternation, and step is at least 1.
         */
        public void setMaxProgress(int maxProgress)
        {
            if (maxProgress > 0)
            {
                mMaxProgress = maxProgress;
                step = Math.max(1, maxProgress/frequency);
                alternation = Math.min(50, step);
                if (alternation*frequency <= maxProgress) step = alternation;
                Log.d(tag,"setMaxProgress,set time:" + UTILS.calTimeFormat(mCurProgress));
            }
        }
        
        /**
         * Called on the UI thread; it posts the new value at once instead of waiting for the next
         * loop pass.
         */
        private void setProgeress(int progress)
        {
            mCurProgress = progress;
            Log.d(tag,"setProgeress,set time:" + UTILS.calTimeFormat(mCurProgress));
            mMyHandler.sendMessage(mMyHandler.obtainMessage(PictureNoteGlobalDef.MSG_UPDATE_PLAYBAR_PROGRESS, mCurProgress, 0));
        }

        public void toPause()
        {
            bPause = true;
        }

        public void toStart()
        {
            bPause = false;
        }
        
        /**
         * Only the value and the flag change here; the label and seek bar pick up 0 from the
         * paused loop.
         */
        public void toStop()
        {
        	Log.d(tag,"toStop,set time 00:00:00");
            mCurProgress = 0;
            bPause = true;
        }
 
        /**
         * The loop never exits. While paused it republishes the current value every 50 ms, so
         * changes made by setProgeress or toStop reach the view without a step. While running it
         * steps and then sleeps.
         */
        public void run()
        {
            while (true)
            {
            	if(!mbSeeking)
            	{
	                if (bPause)
	                {
	                    mMyHandler.sendMessage(mMyHandler.obtainMessage(PictureNoteGlobalDef.MSG_UPDATE_PLAYBAR_PROGRESS, mCurProgress, 0));
	                    try
	                    {
	                        sleep(50);
	                    }
	                    catch (InterruptedException e)
	                    {
	                        e.printStackTrace();
	                    }
	                }
	                else
	                {
	                    // A step is taken only if the result stays below the maximum; once none
	                    // fits, the value stays put and no further updates are posted.
	                    if (mCurProgress+step < mMaxProgress)
	                    {
	                        mCurProgress += step;
	                        mMyHandler.sendMessage(mMyHandler.obtainMessage(PictureNoteGlobalDef.MSG_UPDATE_PLAYBAR_PROGRESS, mCurProgress, 0));
	                        
	                        try
	                        {
	                            sleep(alternation);
	                        }
	                        catch (InterruptedException e)
	                        {
	                            e.printStackTrace();
	                        }
	                    }
	                }
            	}
            }
        }
    }

    /**
     * Touches on the bar's own area are consumed here so they do not reach views beneath it; the
     * button and seek bar still get their touches first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //返回true 以拦截触摸事件
        
        return true;
    }
}
