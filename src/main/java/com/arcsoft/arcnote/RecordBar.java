/*
 * A compact recording control: a record button, a second button that shows an animated indicator
 * while recording, and an elapsed-time label. Clicks on the record button, the label or the second
 * button all go through the same decision: in state 0 start recording if free storage is above
 * PictureNoteGlobalDef.MinSDCardSize, otherwise warn, and in any other state stop. Each action is
 * sent as a message to the handler given to the constructor. The owner drives the look through
 * setState and updateTime; while minimized, setState stores the new state without changing any
 * image.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.widget.RotateImageView;

public class RecordBar extends RelativeLayout
{
    private static final String tag = "RecordBar";
    private RotateImageView start;
    private RotateImageView pause;
    private TextView time;

    private Handler mHandler = null;
    /**
     * Starts at -1 so that the constructor's setState(initState) is not refused as "no change" for
     * states 0 or 1.
     */
    private int mState = -1;
    /**
     * When true, setState only records the state; goMax clears it and mirrors the value into
     * PictureNoteGlobalDef.bMinimized.
     */
    private boolean mMiniState;
    private Context mContext;
    
    /**
     * jsTimeFormat is sample text that sets the label's size and initial text. initState is
     * applied last because setState changes the images of both buttons, which must exist by then.
     */
    public RecordBar(Context context, Handler handler, String jsTimeFormat, int initState, boolean minimize)
    {
        super(context);
        
        mContext = context;
        mHandler = handler;
        mMiniState = minimize;

        // Fixed scaled size of 171 by 56, aligned to the right edge of the parent.
        LayoutParams params = new LayoutParams(ScaleUtils.scale(171), ScaleUtils.scale(56));
        
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams(params);
        setBackgroundResource(R.drawable.e_voice_bg_left);
        
        start = new RotateImageView(context);
        start.setId(1);
        start.setImageResource(R.drawable.e_record_button_normal);
        start.setPadding(ScaleUtils.scale(10), ScaleUtils.scale(8), ScaleUtils.scale(4), ScaleUtils.scale(8));
        LayoutParams param = new LayoutParams(ScaleUtils.scale(49),ScaleUtils.scale(55));
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(start,param);
        start.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                controlPlayState();
            }
        });

        pause = new RotateImageView(context);
        pause.setImageResource(R.drawable.e_band);
        pause.setPadding(ScaleUtils.scale(0), ScaleUtils.scale(20), ScaleUtils.scale(0), ScaleUtils.scale(20));
        param = new LayoutParams(ScaleUtils.scale(40), ScaleUtils.scale(62));
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        param.addRule(RelativeLayout.RIGHT_OF, start.getId());
        addView(pause,param);
        pause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mState == 0) // Start recording
                {
                    // With too little free storage, a warning message is sent instead of the start
                    // message.
                    if(UTILS.readSDCardAvailSize() > PictureNoteGlobalDef.MinSDCardSize)
                        notifyToStartRecording();
                    else
                        notifyToWarnStorage();
                }
                else // Stop recording
                {
                    notifyToStopRecording();
                }
            }
        });
        
        time = new TextView(context);
        time.setText(jsTimeFormat);
        int textSize = 10;
        time.setTextSize(textSize);
        time.setTextColor(0xffffffff);
        time.setPadding(ScaleUtils.scaleY(10), 0, ScaleUtils.scaleY(8), 0);
        // The text size grows one step at a time from 10 until the sample text measures at least
        // the scaled 72 pixels; the paint is updated by each setTextSize, so each check uses the
        // new size.
        while((time.getPaint().measureText(jsTimeFormat) < ScaleUtils.scaleY(72)))
        {
            textSize++;
        	time.setTextSize(textSize);
        }
        param = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(time,param);
        time.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                controlPlayState();
            }
        });
        
        setState(initState);
    }

    public void goMax()
    {
        mMiniState = false;

        PictureNoteGlobalDef.bMinimized = mMiniState;
    }
    
    public void setDegree(int degree)
    {
    }

    private void notifyToWarnStorage()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_NO_ENOUGH_STORAGE, 0, 0);

            mHandler.sendMessage(msg);
        }
    }

    private void notifyToStartRecording()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_RECORDING, 0, 0);

            mHandler.sendMessage(msg);
        }
    }

    private void notifyToPauseRecording()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_PAUSE_RECORDING, 0, 0);

            mHandler.sendMessage(msg);
        }
    }
    
    private void notifyToStopRecording()
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_STOP_RECORDING, 0, 0);

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Only the text changes; the size stays as fixed in the constructor from the sample text.
     */
    public void updateTime(String timeFormat)
    {
        if (time != null)
        {
            time.setText(timeFormat);
        }
    }

    /**
     * Returns false and keeps the old state when the change is refused: a repeat of the current
     * state, or 2 while the state is already 2 or 0. For example, from state 0, setState(2)
     * returns false and mState stays 0. While minimized, every call returns true.
     */
    public boolean setState(int state)
    {
        if(!mMiniState)
        {
            switch(state)
            {
                case 0:
                    if(mState != 0)
                    {
                        pause.setImageResource(R.drawable.e_band);
                        start.setImageResource(R.drawable.e_record_button_normal);
                    }
                    else
                        return false;
                    break;
                    
                case 1:         
                    if(mState != 1)
                    {
                        pause.setVisibility(View.VISIBLE);        
                        pause.setImageResource(R.drawable.playing_anim);

                        // The animation is started in a posted task, after the new image is set.
                        // It starts only if the drawable is an AnimationDrawable that is not
                        // already running.
                        pause.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                Drawable drawable = pause.getDrawable();
                                if(drawable instanceof AnimationDrawable)
                                {
                                    AnimationDrawable ad = (AnimationDrawable) drawable;
                                    if(ad != null && !ad.isRunning())
                                    {
                                        ad.start();
                                    }
                                }

                            }
                            
                        });

                        start.setImageResource(R.drawable.e_recording);
                    }
                    else
                        return false;
                    break;
                    
                case 2:
                    // State 2 shows the same idle images as state 0, but is refused when coming
                    // from 0.
                    if(mState != 2 && mState != 0)
                    {
                        pause.setImageResource(R.drawable.e_band);
                        start.setImageResource(R.drawable.e_record_button_normal);
                    }
                    else
                        return false;
                    break;        
            }
        }
        
        mState = state;
        return true;
    }
    
    /**
     * Every state other than 0, including the initial -1, sends the stop message.
     */
    private void controlPlayState()
    {
        if(mState == 0) // Start recording
        {
            if(UTILS.readSDCardAvailSize() > PictureNoteGlobalDef.MinSDCardSize)
                notifyToStartRecording();
            else
                notifyToWarnStorage();
        }
        else // Stop recording
        {
            notifyToStopRecording();
        }
    }
}
