/*
 * Application object holding app-wide flags (first install, install time, SD card removal,
 * orientation, camera zoom, version alerts) and a registry of live activities keyed by class name.
 * Activities register with addActivity and mark themselves current with setCurrentActivity. A
 * call-state listener installed in onCreate forwards telephony states to the current activity when
 * it implements ArcNotePhoneStateListener. finishAll finishes every registered activity still
 * alive and then ends the process.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.arcsoft.gallery.app.ImageViewerApp;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.WeakHashMap;

public class ExitApplication extends ImageViewerApp {
	private final static String tag = "Application";
	/**
	 * Implemented by activities that want call-state callbacks. Only the activity named by
	 * setCurrentActivity receives them.
	 */
	public interface ArcNotePhoneStateListener {
		/**
		 * be called when phone call state is IDLE
		 */
		public void onCallStateIdle();

		/**
		 * be called when phone call state is RINGING
		 */
		public void onCallStateRing();

		/**
		 * be called when phone call state is OFFHOOK
		 */
		public void onCallStateOffhook();
	}

	private boolean mbFirstInstall = false;
	private long mlInstallTime = 0;
	/**
	 * Keyed by class name, so a newer instance of the same activity class replaces the older one.
	 * The class name keys are never collected, so the activities are held weakly.
	 */
	private WeakHashMap<String, WeakReference<Activity>> mainActivity= new WeakHashMap<String, WeakReference<Activity>>();
	private String currentActivityName = null;
	private boolean mbSDCardRemoved = false;
	/**
	 * -1 until setOrientation is first called.
	 */
	private int mOrientation = -1;
	private String mNotelistName = null;
	
	//camera zoom info
	private int cameraZoom = 0;
	private boolean needUpdateVersion = false;
	private boolean needShowForNewFeatue = false;
	
	/**
	 * Before update version ,need check wether can show the alert
	 */
	public boolean isShowVersionAlert(){
		// True when either the update flag or the new-feature flag is set.
		return needUpdateVersion || needShowForNewFeatue;
	}
	
	public void setNeedUpdateVersion(boolean needUpdate){
		needUpdateVersion = needUpdate;
	}
	
	public void setNeedShowForNewFeatue(boolean needShow){
		needShowForNewFeatue = needShow;
	}
	
	public int getCameraZoom() {
		return cameraZoom;
	}

	public void setCameraZoom(int cameraZoom) {
		this.cameraZoom = cameraZoom;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The workspace root comes from resources before any activity can run.
		UTILS.setWorkSpaceRootDir(getResources().getString(R.string.root_dir));
		initPhoneStateListener();
	}
	
	public void setCurrentActivity(Activity act){
		// Only the name is kept, so the callback reaches this activity only if addActivity has
		// registered it too.
		currentActivityName = act.getClass().getName();
	}
	
	public void addActivity(Activity act){
	        // A newer instance of the same class replaces the earlier entry.
	        mainActivity.put(act.getClass().getName(), new WeakReference<Activity>(act));
	    }
	public void setNotelistClassName(String listname){
		mNotelistName = listname;
	}
	public String getNotelistClassName(){
		return mNotelistName;
	}
	//关闭所有的activity及进程
	public void finishAll()
	    {
	        Set<String> keys = mainActivity.keySet();
	        try{
	           for(String key : keys){
	               Activity activity = mainActivity.get(key).get();
	               if(activity != null)
	            	   activity.finish();
	           }
	        }catch(Exception e){
	            e.printStackTrace();
	        }finally{
	            // The exit runs from finally, so the process ends even if finishing an activity
	            // throws.
	            System.exit(0);
	        }
	    }
	@Override
	public void onLowMemory() {
		Log.d(tag, "onLowMemory");
		super.onLowMemory();
	}
	
	public boolean isFirstInstall()
	{
		return this.mbFirstInstall;
	}
	
	public void setFirstInstall(boolean bFirst)
	{
		this.mbFirstInstall = bFirst;
	}
	
	public long getInstallTime()
	{
		return this.mlInstallTime;
	}
	
	public void setInstallTime(long lTime)
	{
		this.mlInstallTime = lTime;
	}
	
	public boolean isSDCardRemoved()
	{
		return this.mbSDCardRemoved;
	}
	
	public void setSDCardRemove(boolean bRemove)
	{
		this.mbSDCardRemoved = bRemove;
	}
	
	public void setOrientation(int degree)
	{
		this.mOrientation = degree;
	}
	
	public int getOrientation()
	{
		return this.mOrientation;
	}
	
	private void initPhoneStateListener(){
		PhoneStateListener phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// incomingNumber 这个就是来电的电话号码了哟

				if(currentActivityName != null && mainActivity.get(currentActivityName) != null){
					Activity curAct = mainActivity.get(currentActivityName).get();
					Log.d(tag,"onCallStateChanged, current activity:"+curAct);
					if (curAct instanceof ArcNotePhoneStateListener) {
						switch (state) {
						case TelephonyManager.CALL_STATE_IDLE:
							// 电话处于空闲状态
							((ArcNotePhoneStateListener) curAct)
									.onCallStateIdle();
							break;
						case TelephonyManager.CALL_STATE_RINGING:
							// 电话处于铃响状态
							((ArcNotePhoneStateListener) curAct)
									.onCallStateRing();
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
							// 电话处于摘机或者拨号状态
							((ArcNotePhoneStateListener) curAct)
									.onCallStateOffhook();
							break;
						}

						// The base handler is reached only when the state has been forwarded to an
						// activity.
						super.onCallStateChanged(state, incomingNumber);
					}
				}
				
			}
		};

		// 启动侦听器
		TelephonyManager mtm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		mtm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}
	public int getLatestVersionState(){
		// Always 0, whatever the stored flags.
		return 0;
	}
}
