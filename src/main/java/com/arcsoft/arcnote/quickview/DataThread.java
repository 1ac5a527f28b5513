/*
 * Runs a background Looper thread that calls the native data step on the given handle, pausing 5
 * ms between steps, until stopThread flags it and waits for it to end.
 */
package com.arcsoft.arcnote.quickview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class DataThread extends Thread{
	private int mhAMPV = 0;
	private final static int DO_STEP_FOR_DATA = 1;
	private Handler mHandler = null;
	private volatile boolean mBeFinished = false;
	
	public DataThread(int hAMPV) {
		mhAMPV = hAMPV;
	}
	
	public void stopThread(){
		mhAMPV = 0;
		mBeFinished = true;
		try {
			// Returns once the next pending step message sees the flag and quits the Looper.
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		Looper.prepare();
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (mBeFinished) {
					mHandler.removeMessages(DO_STEP_FOR_DATA);
					Looper.myLooper().quit();
					return;
				}
				
				switch(msg.what){
				case DO_STEP_FOR_DATA:
					if(!mBeFinished){
						JNI_AMPV.ampv_doStepForData(mhAMPV);
						// Rescheduling itself keeps one pending step message.
						mHandler.sendEmptyMessageDelayed(DO_STEP_FOR_DATA, 5);
					}
					break;
				}
			}
		};
		mHandler.sendEmptyMessage(DO_STEP_FOR_DATA);
		Looper.loop();
	}
}
