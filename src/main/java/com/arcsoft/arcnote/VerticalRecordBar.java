/*
 * Builds a compact recording control with a record button, a status image and a time label,
 * rotated for a sideways layout. Tapping any of the three sends a start-recording message to the
 * supplied Handler when the bar is stopped and free SD-card space is above the minimum. It sends a
 * storage warning when space is short, and a stop message in any other state. The caller drives
 * the look through setState and updateTime. setState changes icons only on a real transition and
 * reports whether it did.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.widget.RelativeLayout;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.widget.RotateImageView;
import com.arcsoft.arcnote.widget.TextViewEx2;

public class VerticalRecordBar extends RelativeLayout {
    private static String tag = "VerticalRecordBar";
	private Handler mHandler = null;
	/**
	 * Holds -1 until the constructor's setState call, so an initial state of 0, 1 or 2 always
	 * passes setState's change check.
	 */
	private int mState = -1;
	
    private RotateImageView start;
    private RotateImageView pause;
    private TextViewEx2 time;
    
	public VerticalRecordBar(Context context, Handler handler, String jsTimeFormat, int initState) {
		super(context);
		mHandler = handler;
		setLayoutParams(new RelativeLayout.LayoutParams(ScaleUtils.scale(56), ScaleUtils.scale(171)));
    	setBackgroundResource(R.drawable.e_voice_bg_buttom);
		
    	//录音
    	start = new RotateImageView(context);
        start.setImageResource(R.drawable.e_record_button_normal);
        start.setPadding(ScaleUtils.scale(10), ScaleUtils.scale(10), 
        		ScaleUtils.scale(10), ScaleUtils.scale(4));
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ScaleUtils.scale(59), ScaleUtils.scale(49));
        start.setId(21);
        param.addRule(CENTER_HORIZONTAL);
        param.addRule(ALIGN_PARENT_TOP);
        addView(start, param);
        
        // All three click listeners share this rule: only state 0 can start, and any other state,
        // such as recording or paused, stops.
        start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mState == 0){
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
        
        pause = new RotateImageView(context);	
        pause.setImageResource(R.drawable.e_band);
        pause.setPadding(ScaleUtils.scale(20), ScaleUtils.scale(0), ScaleUtils.scale(20), ScaleUtils.scale(0));        
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
                ScaleUtils.scale(62), ScaleUtils.scale(40));
        param1.addRule(CENTER_HORIZONTAL);
        param1.addRule(RelativeLayout.BELOW, start.getId());
        addView(pause, param1);
        
        pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mState == 0) {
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

		//时间	
        time = new TextViewEx2(context);	
        time.setText(jsTimeFormat);
        time.setTextSize(ScaleUtils.scale(22));
        time.setTextColor(0xFFFFFFFF);
        time.setTextWidth(ScaleUtils.scale(120));
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param2.addRule(CENTER_HORIZONTAL);
        param2.addRule(ALIGN_PARENT_BOTTOM);
        param2.bottomMargin = ScaleUtils.scaleX(11);
        addView(time, param2);            
        time.setOnClickListener(new View.OnClickListener() {	
	  			public void onClick(View v) {	  				
	  	    	    if(mState == 0) {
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
        // Rotates the images by 90 and the text the opposite way before the first state is
        // applied.
        setDegree(90);
        setState(initState);
        // Clears a shared global flag each time a bar is built.
        PictureNoteGlobalDef.bMinimized = false;
	}

	private void updateStop(String text){
		Bitmap stopBmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.e_stop).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(stopBmp);
		
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		float scale = ScaleUtils.getScale();
		float textSize = scale > 1.125f ? 30.0f : 24.0f;
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xFFffffff);
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();   
		float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
		
		float textX = (canvas.getWidth() - textPaint.measureText(text))/2;
		float textY = (canvas.getHeight() - fontTotalHeight)/2 - fontMetrics.top;
		
		canvas.drawText(text, textX, textY, textPaint);
	}
	
	/**
	 * Only 90 and 270 are accepted, and any other value is ignored. The text direction is the
	 * complement, so 90 gives 270 and 270 gives 90.
	 */
	public void setDegree(int degree)
	{
		if(degree == 90 || degree == 270)
		{
			start.setDegree(degree);
			pause.setDegree(degree);
			time.setTextDirection(360 - degree);
		}
	}
    
    private void notifyToWarnStorage()
    {
    	if(mHandler != null)
    	{
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_NO_ENOUGH_STORAGE, 0, 0);
    		mHandler.sendMessage(msg);
    	}
    }
    
    private void notifyToStartRecording() {
    	if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_RECORDING, 0, 0);
    		mHandler.sendMessage(msg);
    	}
    }
    
    private void notifyToPauseRecording() {
    	if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_PAUSE_RECORDING, 0, 0);
    		mHandler.sendMessage(msg);
    	}
    }
        
    private void notifyToStopRecording() {
    	if (mHandler != null) {
    		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_STOP_RECORDING, 0, 0);
    		mHandler.sendMessage(msg);
    	}
    }
    
    /**
     * Shows the text exactly as given, so formatting is up to the caller.
     */
    public void updateTime(String timeFormat) {
		if (time != null)
			time.setText(timeFormat);
    }    

	// 0: 停止, 1: 录音中, 2: 暂停
	public boolean setState(int state) {
		// Returns false and changes nothing when the request would not change the shown state. On
		// success mState is updated and true is returned.
		switch(state) {
		case 0:
			if (mState != 0) {
				pause.setImageResource(R.drawable.e_band);
				start.setImageResource(R.drawable.e_record_button_normal);
			} else {
				return false;
			}
			break;
			
		case 1:
			if (mState != 1) {
                pause.setImageResource(R.drawable.playing_anim);
                // Starting the animation is deferred with post until after the current message,
                // once the new drawable is in place. The instanceof check skips drawables that are
                // not animations, and isRunning avoids restarting a running one.
                pause.post(new Runnable() {
                	@Override
                	public void run() {
                		AnimationDrawable ad = pause.getDrawable() instanceof AnimationDrawable
                				? (AnimationDrawable)pause.getDrawable() : null;
        				if (ad != null && !ad.isRunning())
        				{
        					ad.start();
        				}
                	}
                });
                start.setImageResource(R.drawable.e_recording);
			} else {
				return false;
			}
			break;
			
		case 2:
			// Pausing is refused when the bar is already stopped or paused. Otherwise the idle
			// icons are shown.
			if (mState != 2 && mState != 0) {
				pause.setImageResource(R.drawable.e_band);
				start.setImageResource(R.drawable.e_record_button_normal);
			} else {
				return false;
			}
			break;
			
		// Any other value is stored without touching the icons and still returns true.
		default:break;
		}
		
		mState = state;
		
		return true;
	}

}
