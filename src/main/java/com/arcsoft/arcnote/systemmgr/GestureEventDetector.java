/*
 * Forwards four GestureDetector events to one registered callback as a type code plus three ints.
 * setGestureCallBack has to be called before events arrive, because every handler calls the
 * callback directly.
 */
package com.arcsoft.arcnote.systemmgr;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureEventDetector extends GestureDetector.SimpleOnGestureListener {
	public final static int Double_Tap              = 0x1;
	public final static int Fling                   = 0x2;
	public final static int Long_Press              = 0x3;
	public final static int Single_Tap_Confirmed    = 0x4;
	
	private Gesture_NotifyCallback m_fnNotifyCallback = null;
	
	public interface Gesture_NotifyCallback {
		/**
		 * extData1 and extData2 carry x and y, or velocity x and y for a fling; extData3 is always
		 * 0.
		 */
		boolean onGestureCallback(int notifyType,int extData1, int extData2, int extData3);
	}
	
	
    public boolean onDoubleTap(MotionEvent e) {
    	
    	
    	return  m_fnNotifyCallback.onGestureCallback(Double_Tap, (int)e.getX(), (int)e.getY(), 0);

    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, 
                           float velocityX, float velocityY) {

    	// Velocities are truncated toward zero, so -350.7 becomes -350.
    	return m_fnNotifyCallback.onGestureCallback(Fling,(int)velocityX, (int)velocityY,0);

    } 

    public void onLongPress(MotionEvent e) {

    	// onLongPress returns nothing, so the callback's result is dropped.
    	m_fnNotifyCallback.onGestureCallback(Long_Press, (int)e.getX(), (int)e.getY(), 0);

    }

    public boolean onSingleTapConfirmed(MotionEvent e) {

    	return m_fnNotifyCallback.onGestureCallback(Single_Tap_Confirmed, (int)e.getX(), (int)e.getY(), 0);

    }
    
    public void setGestureCallBack(Gesture_NotifyCallback fnNotifyCallback)
    {
    	m_fnNotifyCallback = fnNotifyCallback;
    }
    
}
