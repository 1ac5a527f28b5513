/*
 * Keeps one process-wide push controller behind a lazily created singleton and forwards each call
 * to it. initPushToTV must run before the other calls do anything: until then, and again after
 * Destroy, the void methods do nothing and the selection methods return false. Destroy recycles
 * the controller and clears it, so a later initPushToTV builds a fresh one.
 */
package com.arcsoft.arcnote;

import android.app.Activity;

import com.arcsoft.arcnote.dlna.PushToCtrlApp;
import com.arcsoft.arcnote.dlna.VideoPlayServer;

import java.util.ArrayList;

public class DLNAManager {
	private PushToCtrlApp mDMCapp = null;
	private static DLNAManager mInstance = null;
	
	private DLNAManager(){
		
	}
	
	public static DLNAManager getInstance(){
		if(mInstance == null) {
    		mInstance = new DLNAManager();
    	}
		return mInstance;
	}
	
	public void initPushToTV(Activity activity){
		// A repeat call keeps the first controller and ignores the new activity.
		if(mDMCapp == null){
			mDMCapp = PushToCtrlApp.createPushToCtrlApp(activity);
		}
	}
	
	public void StartPushToCtrl(Activity activity, int listViewHeight , ArrayList<String> filePath,int intCorrectIndex){
		if((mDMCapp != null) && (activity != null)){
			mDMCapp.StartPushToCtrl(activity, listViewHeight, filePath, intCorrectIndex);
		}
	}
	
	public void adjustRenderDevListViewHeight(int height){
		if(mDMCapp != null){
			mDMCapp.adjustRenderDevListViewHeight(height);
		}
	}
	
	public void RemoveRenderSelector(Activity activity){
		if((mDMCapp != null) && (activity != null)){
			mDMCapp.removeRenderDevSelectorByActivity(activity);
		}
	}
	
	public boolean SelectItemToPush(int index){
		// False means either no controller exists yet or the controller refused the selection;
		// callers cannot tell which.
		return mDMCapp != null? mDMCapp.DMC_Select(index):false;
	}
	
	public boolean SelectNextItem(){
		return mDMCapp != null?mDMCapp.DMC_Next():false;
	}
	
	public boolean SelectPreviousItem(){
		return mDMCapp != null?mDMCapp.DMC_Previous():false;
	}
	
	public void RegisterListener(VideoPlayServer.PlayListener observer){
		if((mDMCapp != null) && (observer != null)){
			mDMCapp.registerListener(observer);
		}
	}
	
	public void SetMediaRender(int index){
		if(mDMCapp != null){
			mDMCapp.SetMediaRender(index);
		}
	}
	
	public void Destroy(){
		if(mDMCapp != null){
			mDMCapp.Recycle();
			mDMCapp = null;
		}
	}
}
